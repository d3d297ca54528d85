/*
 * Shows a two-pane screen: a list of workers on the left and, on the right, the orders with goods
 * of the selected worker. initData fetches the worker list, and a successful answer calls
 * initView, which sets both adapters, selects the first worker and fetches that worker's orders.
 * _listOrder is the single list the right adapter shows, while each worker keeps its own loaded
 * copy. selectLeftPosi therefore either refills _listOrder from that copy or fetches again. An
 * order answer reaches the view only while its worker is still the selected one.
 */
package com.seldevan.courier.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.seldevan.common.util.NetBbg;
import com.vellerix.courier.R;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.app.NetUrlBbg;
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

final class ViewLeftWorker extends ViewBase implements IView {

  private AdapterWorkerLeft _adapterWorker;
  private AdapterOrderWithGoods _adapterOrderWithGoods;
  private List<BeanWorker> _listWorker;
  private BeanWorker _worker;
  private List<OrderBean> _listOrder = new ArrayList<OrderBean>();
  private MainDO _cour = MainDO.getIns();
  private Long _rqCldid, _cldidNext;
  private int _tabPosi, _statusEnd;
  private EventBus _eventBus;
  private Context _context;
  private FgBase _owner;

  private ListView lvLeft;
  private PullToRefreshListView prlvRight;

  ViewLeftWorker(FgBase owner, int tabPosi, Long cldidCur, Long cldidNext, int statusEnd,
      EventBus eventBus) {
    super(owner.getContext());
    _context = owner.getContext();
    _owner = owner;

    // Inflated with attach set to true, so the layout becomes this view's child and both lists are
    // looked up inside it.
    View v =
        LayoutInflater.from(owner.getContext()).inflate(R.layout.division_v2, ViewLeftWorker.this,
            true);
    lvLeft = (ListView) v.findViewById(R.id.dv2_lv_left);
    prlvRight = (PullToRefreshListView) v.findViewById(R.id.dv2_lv_right);

    _tabPosi = tabPosi;
    _rqCldid = cldidCur;
    _cldidNext = cldidNext;
    _statusEnd = statusEnd;
    _eventBus = eventBus;
  }

  @Override
  public void initData() {
    rqGetWorkerList();
  }

  private void initView() {
    // Runs only from a successful worker-list answer, so the adapters and _worker stay null until
    // one arrives.
    _adapterWorker = new AdapterWorkerLeft(this, _listWorker);
    lvLeft.setAdapter(_adapterWorker);

    _adapterOrderWithGoods =
        new AdapterOrderWithGoods(getContext(), _listOrder, _rqCldid, _cldidNext, _statusEnd,
            R.string.order_opt_get_goods, R.string.t_operate_cour_goods, _eventBus);
    // Only the first tab gets pull-to-refresh; other tabs never reload the right list by pulling.
    if (0 == _tabPosi) {
      prlvRight.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

        // Starts at 0, so the first pull always reloads. After a reload at time T, a pull at T+20
        // s only ends the spinner, and one at T+31 s reloads again.
        long timeRefresh = 0;

        @Override
        public void onRefresh(int pullDirection) {
          if (System.currentTimeMillis() - timeRefresh > 30000) {
            // Cleared first because the answer appends to _listOrder instead of replacing it.
            _listOrder.clear();
            rqGetOrderWorker();
            timeRefresh = System.currentTimeMillis();
          } else {
            prlvRight.onRefreshComplete();
          }
        }

      });
    }
    prlvRight.getRefreshableView().setAdapter(_adapterOrderWithGoods);

    // Index 0 always exists here, because an empty answer still yields the self entry.
    _worker = _listWorker.get(0);
    rqGetOrderWorker();
  }

  public void notifyDataSetChanged() {
    _adapterOrderWithGoods.notifyDataSetChanged();
    // Writes the shown list back onto the worker, so selecting the worker again shows it.
    _worker.setListOrder(new ArrayList<OrderBean>(_listOrder));
  }

  public List<OrderBean> getListOrder() {
    return _listOrder;
  }

  private void rqGetWorkerList() {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("cid", _cour.getId());
    map.put("cldid", _rqCldid);

    String url = MyProperUtil.getUrl(_context, "get_work_list_job");
    new DhNet(url, map).doGet(new NetTask(_context) {
      @Override
      public void doInUI(Response response, Integer transfer) {
        if (BbgJSONUtil.isSuc(response)) {

          JSONArray array = JSONUtil.getJSONArray(response.jSON(), "data");
          int len = array.length();
          // Assigned to the field at once, since initView and selectLeftPosi read the workers from
          // it later.
          List<BeanWorker> listWorker = _listWorker = new ArrayList<BeanWorker>(len);

          if (len > 0) {
            BeanWorker beanWorker;
            long uidSelf = MainDO.getIns().getUid();
            boolean unExistSelf = true;
            for (int i = 0; i < array.length(); i++) {
              beanWorker = new BeanWorker(JSONUtil.getJSONObjectAt(array, i), null);
              listWorker.add(beanWorker);
              if (beanWorker.getUid() == uidSelf) {
                unExistSelf = false;
              }
            }
            // When the current user is not among the workers, an entry named by R.string.self is
            // appended last; for example, three workers without the user give four entries.
            if (unExistSelf) {
              listWorker.add(new BeanWorker(MainDO.getIns().getUid(), getResources().getString(
                  R.string.self)));
            }

            // Only a non-empty answer is stored on MainDO; the self-only list from an empty answer
            // stays local to this view.
            _cour.setListWorker(listWorker);
          } else {
            listWorker.add(new BeanWorker(MainDO.getIns().getUid(), getResources().getString(
                R.string.self)));
          }

          initView();
        }
      }
    });
  }

  private void rqGetOrderWorker() {
    // The worker asked for; another may be selected by the time the answer comes.
    final BeanWorker worker = _worker;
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
          // Stored on the worker so selectLeftPosi can show it again from cache; shown only while
          // that worker is still selected.
          worker.setListOrder(listOrder);
          // Compared by reference with the worker selected now, which selectLeftPosi may have
          // changed while the request ran.
          if (worker == _worker) {
            _listOrder.addAll(listOrder);
            _adapterOrderWithGoods.notifyDataSetChanged();
          }
        }
        if (prlvRight.isRefreshing()) {
          prlvRight.onRefreshComplete();
        }
      }

      @Override
      public StringBuilder urlPathAndData() {
        // The query carries _rqCldid as id, and as cwid the uid of whichever worker is in _worker
        // when the URL is built.
        return new StringBuilder(NetUrlBbg.ORDER_GET_LIST_DIVISION).append("?needOg=true&here=true&id=")
            .append(_rqCldid).append("&cwid=").append(_worker.getUid());
      }
    });
  }

  void selectLeftPosi(int posi) {
    // Cleared before switching, so the old worker's rows never mix with the new one's.
    _listOrder.clear();
    _worker = _listWorker.get(posi);
    // A null list means this worker's orders were never loaded; an empty list is a stored result
    // and is shown without a request.
    if (null == _worker.getListOrder()) {
      rqGetOrderWorker();
    } else {
      _listOrder.addAll(_worker.getListOrder());
    }
    _adapterOrderWithGoods.notifyDataSetChanged();
  }
}
