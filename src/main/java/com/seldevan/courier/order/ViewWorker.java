/*
 * Shows the workers of the current line as a pull-to-refresh list, and dials a worker's phone on a
 * long press. Worker rows are built with the zone list kept on MainDO. When MainDO has no zones,
 * initData first fetches and stores them and then fetches the workers; otherwise it fetches the
 * workers directly. Each successful worker load replaces all rows and restarts the refresh timer.
 */
package com.seldevan.courier.order;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.seldevan.courier.addr.BeanZone;
import com.vellerix.courier.app.BeanLineDetail;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.app.MyUtils;
import com.vellerix.courier.utils.BbgJSONUtil;
import com.vellerix.courier.utils.MyProperUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.view.PullToRefreshBase;
import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONArray;

final class ViewWorker extends PullToRefreshListView implements PullToRefreshBase.OnRefreshListener, IView {

  private AdapterWorker _adapterWorker;
  private List<BeanWorker> _listWorker = new ArrayList<BeanWorker>();
  private long timeRefresh;
  private MainDO _main = MainDO.getIns();
  private int _tabPosi;
  private Context _context;
  private FgBase _owner;

  ViewWorker(FgBase owner, int tabPosi) {
    super(owner.getContext(), 1);

    InjectUtil.inject(this);
    _context = owner.getContext();
    _owner = owner;
    _tabPosi = tabPosi;

    _adapterWorker = new AdapterWorker(_context, _listWorker);
    getRefreshableView().setAdapter(_adapterWorker);
    getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes _listWorker directly, so the list must stay in step with the adapter
        // rows; returning true consumes the long press.
        MyUtils.call(_context, _listWorker.get(position).getTel());
        return true;
      }
    });
    setOnRefreshListener(this);
  }

  @Override
  public void initData() {
    if (null == _main.getListZone()) {
      rqGetAddrList();
    } else {
      rqGetWorkerList(true);
    }
  }

  private void rqGetAddrList() {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("cid", _main.getId());

    String url = MyProperUtil.getUrl(_context, "get_addr_list");
    new DhNet(url, map).doGet(new NetTask(_context) {
      @Override
      public void doInUI(Response response, Integer transfer) {
        if (BbgJSONUtil.isSuc(response)) {
          JSONArray ja = BbgJSONUtil.getJSONArray(response.jSON(), "data");
          // Zones are stored on MainDO even when the answer holds none, and the worker load
          // follows only a successful answer.
          List<BeanZone> listZone = new ArrayList<BeanZone>();
          for (int i = 0; i < ja.length(); i++) {
            listZone.add(new BeanZone(JSONUtil.getJSONObjectAt(ja, i), null));
          }
          _main.setListZone(listZone);

          rqGetWorkerList(true);
        }
      }
    });
  }

  private void rqGetWorkerList(final boolean isInit) {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("cid", _main.getId());
    List<BeanLineDetail> listLine = _main.getListLineDetail();
    // Needs a non-empty line-detail list on MainDO, because cldid is taken from its last entry.
    map.put("cldid", listLine.get(listLine.size() - 1).getId());
    map.put("job", 5);

    String url = MyProperUtil.getUrl(_context, "get_work_list_job");
    new DhNet(url, map).doGet(new NetTask(_context) {
      @Override
      public void doInUI(Response response, Integer transfer) {
        if (BbgJSONUtil.isSuc(response)) {
          JSONArray array = BbgJSONUtil.getJSONArray(response.jSON(), "data");
          // A missing data array keeps the current rows.
          if (null != array) {
            _listWorker.clear();

            // Set only on a successful load, so the refresh window counts from the last load, not
            // from the last pull.
            timeRefresh = System.currentTimeMillis();
            int len = array.length();
            List<BeanWorker> listWorker = new ArrayList<BeanWorker>(len);
            List<BeanZone> listZone = _main.getListZone();
            for (int i = 0; i < len; i++) {
              listWorker.add(new BeanWorker(BbgJSONUtil.getJSONObjectAt(array, i), listZone));
            }

            _listWorker.addAll(listWorker);
            // Filled through the shared _listWorker, which the adapter and the long-press handler
            // both read.
            _adapterWorker.notifyDataSetChanged();
          }
        }
        if (isRefreshing()) {
          onRefreshComplete();
        }
      }
    });
  }

  public void notifyDataSetChanged() {
    _adapterWorker.notifyDataSetChanged();
  }

  public List<OrderBean> getListOrder() {
    // The worker list holds no orders, so callers get null from this view.
    return null;
  }

  @Override
  public void onRefresh(int pullDirection) {
    // After a load at time t, a pull at t+5 s only ends the spinner, and a pull at t+12 s reloads.
    // timeRefresh is 0 until the first load, so pulls before it always send a request.
    if (System.currentTimeMillis() - timeRefresh > 10000) {
      rqGetWorkerList(false);
    } else {
      onRefreshComplete();
    }
  }
}
