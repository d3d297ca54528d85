/*
 * Shows partners on the left and, on the right, the orders to send for the selected partner.
 * initData loads the partner list, and showShop then sets the partner adapter and fetches the
 * first partner's orders. Each BeanPartner caches its own order list, while _listOrder is a
 * separate copy shown by the right adapter, so changes are written to both. _posiPartner marks the
 * selected partner. Order answers and new orders are shown only when they belong to that partner;
 * otherwise they only go into their partner's cache.
 */
package com.seldevan.courier.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.seldevan.common.util.NetBbg;
import com.seldevan.common.util.RsOrderLong;
import com.vellerix.courier.R;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.app.NetUrlBbg;
import com.vellerix.courier.bean.BeanPartner;
import com.vellerix.courier.utils.BbgJSONUtil;
import com.vellerix.courier.utils.MyProperUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.view.PullToRefreshBase;
import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

final class ViewShop extends ViewBase implements IView {

  private AdapterShop _adapterPartner;
  private AdapterOrderWithGoods _adapterOrderWithGoods;
  private List<BeanPartner> _listParther;
  private List<OrderBean> _listOrder = new ArrayList<OrderBean>();
  private MainDO _cour = MainDO.getIns();
  private int _posiPartner;
  private Context _context;

  private ListView lvLeft;
  private PullToRefreshListView prlvRight;

  ViewShop(FgBase owner, Long cldidNext, EventBus eventBus) {

    super(owner.getContext());
    _context = owner.getContext();

    View v =
        LayoutInflater.from(owner.getContext()).inflate(R.layout.division_v2, ViewShop.this, true);
    lvLeft = (ListView) v.findViewById(R.id.dv2_lv_left);
    prlvRight = (PullToRefreshListView) v.findViewById(R.id.dv2_lv_right);

    // The current division id is null here, and every row is given ORDER_STATUS_COUR_GOODS as its
    // status.
    _adapterOrderWithGoods =
        new AdapterOrderWithGoods(owner.getContext(), _listOrder, null, cldidNext,
            OrderStatus.ORDER_STATUS_COUR_GOODS, R.string.order_opt_get_goods, R.string.t_operate_cour_goods,
            eventBus);
    prlvRight.getRefreshableView().setAdapter(_adapterOrderWithGoods);

    prlvRight.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
      // 0 at first, so the first pull reloads; after that, at most one pull in each 30000 ms
      // reaches the server. The visible list is not cleared before the request, since showOrder
      // replaces it.
      long timeRefresh = 0;

      @Override
      public void onRefresh(int pullDirection) {
        // Before the partner list has loaded there is no partner to refresh.
        if (null == _listParther) {
          prlvRight.onRefreshComplete();
        } else if (System.currentTimeMillis() - timeRefresh > 30000) {
          rqGetOrder(_listParther.get(_posiPartner));
          timeRefresh = System.currentTimeMillis();
        } else {
          prlvRight.onRefreshComplete();
        }
      }
    });
  }

  @Override
  public void initData() {
    // A failed or empty answer leaves _listParther null, so a later initData asks again.
    if (null == _listParther) {
      rqGetPartnerList();
    }
  }

  private void showShop() {
    List<BeanPartner> listPartner = _listParther;
    // Only reached with a non-empty list, so the first partner exists, and _posiPartner starts at
    // 0 to match it.
    _adapterPartner = new AdapterShop(this, _listParther, 0);
    lvLeft.setAdapter(_adapterPartner);

    rqGetOrder(listPartner.get(0));
  }

  private void showOrder(List<OrderBean> listOrder) {
    // Copies the given list rather than keeping it, so the visible rows and the partner's cache
    // remain separate lists.
    _listOrder.clear();
    _listOrder.addAll(listOrder);
    _adapterOrderWithGoods.notifyDataSetChanged();
  }

  public List<OrderBean> getListOrder() {
    return _listOrder;
  }

  public void notifyDataSetChanged() {
    _adapterOrderWithGoods.notifyDataSetChanged();

    // 更新Shop角标
    BeanPartner partner = _adapterPartner.getChecked();
    // Stored as a copy, so later edits to the visible list reach the partner only on the next
    // call.
    partner.setListOrderSend(new ArrayList<OrderBean>(_listOrder));
    _adapterPartner.notifyDataSetChanged();
  }

  private void addOrderNew(OrderBean orderNew) {
    // The order's getFk value is matched against each partner's pid. Only the first match is used,
    // and an order with no matching partner is dropped.
    long sid = orderNew.getFk();
    // Tracks the position of the partner being checked, for comparison with _posiPartner.
    int i = 0;
    for (BeanPartner partner : _listParther) {
      if (partner.getPid() == sid) {
        // For the selected partner, the order is put at the top of both the partner's list and the
        // visible list. Otherwise the partner handles it through its own addOrder.
        if (i == _posiPartner) {
          partner.getListOrderSend().add(0, orderNew);
          _listOrder.add(0, orderNew);
          _adapterOrderWithGoods.notifyDataSetChanged();
        } else {
          partner.addOrder(orderNew);
        }
        _adapterPartner.notifyDataSetChanged();

        break;
      }
      i++;
    }
  }

  private void rqGetPartnerList() {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("cid", _cour.getId());

    String url = MyProperUtil.getUrl(_context, "get_partner_list");
    new DhNet(url, map).doGet(new NetTask(_context) {
      @Override
      public void doInUI(Response response, Integer transfer) {
        // Success is read here by matching the code field against 1067, not through
        // BbgJSONUtil.isSuc as in the other requests.
        if (1067 == (JSONUtil.getInt(response.jSON(), "code"))) {
          JSONArray array = JSONUtil.getJSONArray(response.jSON(), "data");
          int len = array.length();
          if (len > 0) {
            List<BeanPartner> listPartner = _listParther = new ArrayList<BeanPartner>(len);

            for (int i = 0; i < len; i++) {
              listPartner.add(new BeanPartner(BbgJSONUtil.getJSONObjectAt(array, i)));
            }

            _cour.setListPartner(listPartner);

            showShop();
          }
        }
      }
    });
  }

  void selectLeftPosi(int posi) {
    // Set before any request, so a late answer for an earlier partner fails the check in
    // rqGetOrder and is not shown.
    _posiPartner = posi;
    BeanPartner partner = _listParther.get(posi);
    // A cached list, even an empty one, is shown without a request.
    if (null != partner.getListOrderSend()) {
      showOrder(partner.getListOrderSend());
    } else {
      rqGetOrder(partner);
    }
  }

  private void rqGetOrder(final BeanPartner partner) {

    NetBbg.getBbgUi(new NetBbg.GetBbg() {
      @Override
      public void response(JSONObject jo) {
        if (NetBbg.isSuc(jo)) {
          JSONArray array = BbgJSONUtil.getJSONArray(jo, "data");
          int len = array.length();
          List<OrderBean> orders = new ArrayList<OrderBean>(len);
          if (len > 0) {
            OrderBean orderBean;
            // Walks the answer from its last element to its first, builds each order with
            // ORDER_STATUS_SEND and inserts it through RsOrderLong.addByDesc.
            for (int i = len - 1; i > -1; i--) {
              orderBean = new OrderBean(BbgJSONUtil.getJSONObjectAt(array, i), 1, OrderStatus.ORDER_STATUS_SEND);
              RsOrderLong.addByDesc(orders, orderBean);
            }
          }
          // Cached before display so selectLeftPosi can reuse it. Shown only while the partner is
          // still the selected one.
          partner.setListOrderSend(orders);
          if (partner == _listParther.get(_posiPartner)) {
            showOrder(orders);
          }
        }
        // Ends the spinner even when the answer failed.
        if (prlvRight.isRefreshing()) {
          prlvRight.onRefreshComplete();
        }
      }

      @Override
      public StringBuilder urlPathAndData() {
        // The query names the partner by pid, along with its stag and mode.
        return new StringBuilder(NetUrlBbg.ORDER_GET_LIST_SHOP).append("?id=").append(partner.getPid())
            .append("&tag=").append(partner.getStag()).append("&mode=").append(partner.getMode());
      }
    });
  }

  /**
   * Fetches one order by id together with its goods, then routes it to its partner through the
   * OrderBean overload. A failed answer changes nothing.
   */
  void addOrderNew(Long orderCourId) {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("id", orderCourId);
    map.put("needGoods", true);
    String url = MyProperUtil.getUrl(_context, "get_order_item_cour");
    new DhNet(url, map).doGet(new NetTask(_context) {
      @Override
      public void doInUI(Response response, Integer transfer) {
        if (BbgJSONUtil.isSuc(response)) {
          addOrderNew(new OrderBean(BbgJSONUtil.getJSONObject(response.jSON(), "data"), 1,
              OrderStatus.ORDER_STATUS_SEND));
        }
      }
    });
  }
}
