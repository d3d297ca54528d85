/*
 * Shows one tab's pull-to-refresh list of orders, loaded page by page from the server using id,
 * status and offset. initData does the first load, and that response tells the owner to load the
 * next tab. onRefresh handles pull-down (reset and reload, throttled to once per five seconds) and
 * pull-up (next page while more exist). Each response parses orders using the tax ratio and this
 * tab's status, attaches partner info through the owner, appends them to the list the adapter
 * shares, and advances offset. The enable flag ignores pulls until the first response has arrived.
 */
package com.seldevan.courier.order;

import android.app.Activity;
import android.widget.Toast;

import com.seldevan.common.util.NetBbg;
import com.seldevan.common.util.RsOrderLong;
import com.vellerix.courier.R;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.app.NetUrlBbg;
import com.vellerix.courier.utils.BbgJSONUtil;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.view.PullToRefreshBase;
import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

final class RefreshView extends PullToRefreshListView implements PullToRefreshBase.OnRefreshListener, IView {

    /**
     * A page holding exactly this many orders is taken to mean another page may follow.
     */
    private final int PAGE_SIZE = 10;
    private AdapterOrder _adapter;
    /**
     * Time of the last successful response; it drives the five-second pull-down throttle.
     */
    private long _refreshTime;
    private List<OrderBean> _listOrder;
    private Activity _activty;
    private FgModeAll _owner;
    /**
     * 标志当前tab所对应的item
     */
    private int _tabPosi;
	private Long _rqId;

    /**
     * Sent as the server's status filter, and also used as the fallback status for each parsed
     * order.
     */
    private byte _status;
    /**
     * Number of orders loaded so far. It is sent as the paging offset and used as the scroll
     * target for a new page.
     */
    private int offset;
    private boolean _hasMore = true;
    private boolean enable;
	private MainDO _main = MainDO.getIns();

    RefreshView(
            FgModeAll owner,
            int mode,
            Long rqId,
            int tabPosi,
            byte rqStatus,
            byte statusEnd,
            int resOpt,
            int resOptSuc,
            EventBus eventBus) {

        super(owner.getContext(), mode);

        _rqId = rqId;
        _owner = owner;
        _status = rqStatus;

        _activty = owner.getActivity();

        _listOrder = new ArrayList<>();

        _tabPosi = tabPosi;

        // The adapter holds this same list object, so changes to _listOrder appear after
        // notifyDataSetChanged.
        _adapter = new AdapterOrder(_activty, _listOrder, statusEnd, resOpt, resOptSuc, eventBus);

        getRefreshableView().setAdapter(_adapter);

        setOnRefreshListener(this);

    }

    @Override
    public void onRefresh(int pullDirection) {
        // enable turns true once the first load has answered, so a pull meanwhile only closes the
        // spinner.
        if (!enable) {
            onRefreshComplete();
            return;
        }
        switch (pullDirection) {
            case 1: // 下拉刷新
                if (System.currentTimeMillis() - _refreshTime > 5000) {
                    // Clears the list and offset before the request so the reload starts from the
                    // first page. The adapter is notified only when the response arrives.
                    _listOrder.clear();
                    offset = 0;
                    rqGetOrderList(false);
                } else {
                    onRefreshComplete();
                }
                break;
            case 2: // 上拉加载更多
                if (_hasMore) {
                    rqGetOrderList(false);
                } else {
                    toast(R.string.mb01_t_all_data);
                    onRefreshComplete();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void initData() {
        rqGetOrderList(true);
    }

    /**
     * 获取订单列表
     */
    private void rqGetOrderList(final boolean isInit) {
        NetBbg.getBbgUi(new NetBbg.GetBbg() {
            @Override
            public StringBuilder urlPathAndData() {
                return new StringBuilder(NetUrlBbg.ORDER_GET_LIST)
                        .append("?id=").append(_rqId)
                        .append("&status=").append(_status)
                        .append("&offset=").append(offset);
            }

            @Override
            public void response(JSONObject jo) {
                if (NetBbg.isSuc(jo)) {
                    JSONArray array = BbgJSONUtil.getJSONArray(jo, "data");
                    // Assumes the response always carries a "data" array.
                    if (array.length() > 0) {
                        List<OrderBean> orders = new ArrayList<>(array.length());
                        for (int i = 0; i < array.length(); i++) {
                            OrderBean order = new OrderBean(
                                    BbgJSONUtil.getJSONObjectAt(array, i), _main.getTaxRadio(), _status);
                            // Sorting happens within this page only, and the page is then
                            // appended, so pages keep their arrival order.
                            RsOrderLong.addByDesc(orders, order);
                            _owner.setPartner(order);
                        }
						_listOrder.addAll(orders);
                        // Called before offset advances, so the list scrolls to the first order of
                        // the new page.
                        getRefreshableView().setSelection(offset);
                        // Example: a page of 7 orders sets this to false, so the next pull-up only
                        // shows the "all data" toast.
                        _hasMore = orders.size() == PAGE_SIZE;
                        offset += array.length();
                    } else {
                        if (!isInit) {
                            toast(R.string.mb01_t_all_data);
                        }
                        _hasMore = false;
                    }
                    _refreshTime = System.currentTimeMillis();
                    _adapter.notifyDataSetChanged();
                    // The first load has no spinner to close. Partner lookup runs here only for
                    // pulls.
                    if (!isInit) {
                        onRefreshComplete();
                        _owner.rqGetPartnerForOrder();
                    }
                } else if (!isInit) {
                    onRefreshComplete();
                }
                // Also after a failed first load, so that a pull can load the list again.
                enable = true;
                if (isInit) {
                    // Loads the next tab only after this tab's first response, so tabs load one
                    // after another.
                    _owner.getDataView(_tabPosi + 1);
                }
            }

        });

    }

    @Override
    public List<OrderBean> getListOrder() {
        return _listOrder;
    }

    @Override
    public void notifyDataSetChanged() {
        _adapter.notifyDataSetChanged();
    }

    /**
	 * 看看买家订单中是否有新的订单，如果有，则显示
	 */
	public void addOrderNew(OrderBean order) {
        // getId is unboxed, so the order's id must be non-null.
        long idNew = order.getId();
        for (OrderBean orderExist : _listOrder) {
            // Matches on id and type, the same rule as OrderBean.equals. A duplicate is ignored
            // without any update.
            if (orderExist.getId() == idNew && orderExist.getType() == order.getType()) {
                return;
            }
        }
        _owner.setPartner(order);
        _owner.rqGetPartnerForOrder();
        // Appended at the end, not sorted by time like paged results.
        _listOrder.add(order);
        _adapter.notifyDataSetChanged();
    }

    private void toast(int resId) {
        Toast.makeText(_activty, resId, Toast.LENGTH_SHORT).show();
    }

}
