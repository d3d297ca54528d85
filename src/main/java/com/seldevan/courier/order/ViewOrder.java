/*
 * Shows one list of orders without goods, with the view itself serving as the pull-to-refresh
 * list. rqGetOrderList fetches the orders of division _cldid and, on success, replaces all rows.
 * initData calls it only until one load has succeeded. A pull calls it again only when this view
 * has made itself its own refresh listener.
 */
package com.seldevan.courier.order;

import android.content.Context;

import com.seldevan.common.util.NetBbg;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.app.MyUtils;
import com.vellerix.courier.app.NetUrlBbg;
import com.vellerix.courier.utils.BbgJSONUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.view.PullToRefreshBase;
import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

final class ViewOrder extends PullToRefreshListView implements PullToRefreshBase.OnRefreshListener, IView {

  private AdapterOrderNoGoods _adapterOrder;
  private List<OrderBean> _listOrder = new ArrayList<OrderBean>();
  private Long _cldid;
  private boolean _unInit = true;
  private long _day;
  private int _tabPosi;
  private boolean _hasMore;
  private Context _context;
  private FgBase _owner;


  /**
   * Builds the list with an adapter that carries the operation string resources and the event bus.
   * No refresh listener is set and _day stays 0, so no day is ever sent.
   */
  ViewOrder(FgBase owner, int tabPosi, Long cldidCur, Long cldidNext, int statusEnd, int resOpt,
      int toastOptSuc, EventBus eventBus) {
    super(owner.getContext());
    _context = owner.getContext();
    _owner = owner;

    _tabPosi = tabPosi;
    _cldid = cldidCur;
    _adapterOrder =
        new AdapterOrderNoGoods(owner.getContext(), _listOrder, cldidCur, cldidNext, statusEnd,
            resOpt, toastOptSuc, eventBus);

    getRefreshableView().setAdapter(_adapterOrder);
  }

  /**
   * The mode passed to the parent is 2 with showStatus and 4 without it. Only with showStatus is
   * _day set to the current time and pulling handled here.
   */
  ViewOrder(FgBase owner, int tabPosi, Long cldid, boolean showStatus) {
    super(owner.getContext(), showStatus ? 2 : 4);
    _context = owner.getContext();
    _owner = owner;
    _tabPosi = tabPosi;
    _cldid = cldid;
    _adapterOrder = new AdapterOrderNoGoods(owner.getContext(), _listOrder, showStatus);
    getRefreshableView().setAdapter(_adapterOrder);
    if (showStatus) {
      Calendar cld = Calendar.getInstance();
      _day = cld.getTimeInMillis();
      setOnRefreshListener(this);
    }
  }

  @Override
  public void initData() {
    // A failed load leaves _unInit true, so the next initData tries again.
    if (_unInit) {
      rqGetOrderList();
    }
  }

  private void rqGetOrderList() {
    NetBbg.getBbgUi(new NetBbg.GetBbg() {
      @Override
      public void response(JSONObject jo) {
        if (NetBbg.isSuc(jo)) {
          JSONArray array = BbgJSONUtil.getJSONArray(jo, "data");
          int len = array.length();
          List<OrderBean> listOrder = new ArrayList<OrderBean>(len);
          for (int i = 0; i < len; i++) {
            listOrder.add(new OrderBean(BbgJSONUtil.getJSONObjectAt(array, i)));
          }

          // The loaded list replaces the rows, also those that an event moved in.
          _listOrder.clear();
          _listOrder.addAll(listOrder);
          _adapterOrder.notifyDataSetChanged();
          _unInit = false;
        }
        // The spinner is ended whether or not the load succeeded.
        if (isRefreshing()) {
          onRefreshComplete();
        }
      }

      @Override
      public StringBuilder urlPathAndData() {
        StringBuilder sbUrl =
            new StringBuilder(NetUrlBbg.ORDER_GET_LIST_DIVISION).append("?id=").append(_cldid)
                .append("&here=").append(1 == _tabPosi);
        // Tabs after the first limit the list to the current user's uid and, when _day is set, to
        // that day. For example, tab 2 built with showStatus sends id, here=false, cwid and day,
        // while tab 0 sends only id and here=false.
        if (0 < _tabPosi) {
          sbUrl.append("&cwid=").append(MainDO.getIns().getUid());
          if (0 < _day) {
            Calendar cld = Calendar.getInstance();
            cld.setTimeInMillis(_day);
            sbUrl.append("&day=").append(MyUtils.getDay(cld));
          }
        }
        return sbUrl;
      }
    });
  }

  public void notifyDataSetChanged() {
    _adapterOrder.notifyDataSetChanged();
  }

  public List<OrderBean> getListOrder() {
    return _listOrder;
  }

  @Override
  public void onRefresh(int pullDirection) {
    // Reloads on every pull, with no time limit.
    rqGetOrderList();
  }
}
