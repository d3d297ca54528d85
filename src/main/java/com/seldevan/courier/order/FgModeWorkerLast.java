/*
 * Shows the last worker mode's order screen as a tab strip over three pager pages: a
 * ViewLeftWorker page, a to-deliver list and a delivered list. After injection the pages are built
 * and all three load their data at once. The fragment listens on the order-status channel from
 * activity creation until its view is destroyed, and subscribes again whenever it is shown. A
 * status event moves the matching order one page to the right, from page 0 to 1 or from 1 to 2.
 */
package com.seldevan.courier.order;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellerix.courier.R;
import com.vellerix.courier.app.MainDO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.duohuo.dhroid.eventbus.Event;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.eventbus.OnEventListener;
import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 站点首页，承载tab和viewpager
 */
public final class FgModeWorkerLast extends FgBase implements OrderStatus {
    public static final String EVENT_BUS_NAME_ORDER = "a";
    private final String EVENT_BUS_LISTENER_NAME = "b";
    @Inject
    private EventBus eventBus;
    @InjectView(id = R.id.dfc_tabs)
    private TabLayout mOrderTab;
    @InjectView(id = R.id.dfc_viewpager)
    private ViewPager mViewPager;
    /**
     * The status listener reads indexes 0 to 2 as its source and target lists, so the page order
     * below must hold.
     */
    private List<View> _listView = new ArrayList<>();
    private AdapterPage _adapterPage;
    private MainDO _main = MainDO.getIns();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.division_fg_child, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Injection fills the bus and view fields that initView and the registration below rely
        // on.
        InjectUtil.inject(this);
        initView();
        eventBus.registerListener(EVENT_BUS_NAME_ORDER,
                EVENT_BUS_LISTENER_NAME, mOnEventListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribing here keeps later status events from editing the pages of a destroyed view.
        eventBus.unregisterListener(EVENT_BUS_NAME_ORDER, mOnEventListener);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // FgDivision shows a kept mode again: it takes back the order events.
        if (!hidden) {
            eventBus.registerListener(EVENT_BUS_NAME_ORDER, EVENT_BUS_LISTENER_NAME, mOnEventListener);
        }
    }

    /**
     * {@link EventBus#fireEvent(String, Object...)}
     * data
     * [0]是改变状态的订单
     * [1]是改变后的状态
     */
    private OnEventListener mOnEventListener = new OnEventListener() {

        @Override
        public Boolean doInUI(Event event) {
            super.doInUI(event);

            Object data[] = event.getParams();
            OrderBean orderCur = (OrderBean) data[0];
            // The boxed status is decoded the same way as in the first mode: an Integer's or
            // Byte's hashCode is its value, narrowed to a byte.
            byte statusEnd = (byte) data[1].hashCode();
            IView vBegin;
            IView vEnd;
            // Status 60 or 65 moves an order from tab 1 to tab 2. Any other status moves it from
            // tab 0 to tab 1.
            if (statusEnd == ORDER_STATUS_COUR_ARRIVE || statusEnd == ORDER_STATUS_COUR_FINISH) {
                vBegin = (IView) _listView.get(1);
                vEnd = (IView) _listView.get(2);
            } else {
                vBegin = (IView) _listView.get(0);
                vEnd = (IView) _listView.get(1);
            }

            // Matching is by id, so the list's own instance is updated and moved. If no id
            // matches, neither page changes or is redrawn.
            long orderIdCur = orderCur.getId();
            List<OrderBean> listOrder = vBegin.getListOrder();
            OrderBean order;
            Iterator<OrderBean> iterator = listOrder.iterator();
            // An explicit iterator allows removing the match during the scan without a
            // ConcurrentModificationException.
            while (iterator.hasNext()) {
                order = iterator.next();
                if (order.getId().longValue() != orderIdCur) {
                    continue;
                }

                order.setStatus(statusEnd);
                if (vBegin != vEnd) {
                    iterator.remove();
                    // Inserting at index 0 puts the moved order first on the target page.
                    vEnd.getListOrder().add(0, order);
                    vEnd.notifyDataSetChanged();
                }
                vBegin.notifyDataSetChanged();
                break;
            }

            return false;
        }
    };

    private void initView() {
        Resources recs = this.getResources();
        Long cldid = _main.getCldidCur();
        List<View> listView = _listView;
        // A view made again (detach, back stack) gets new pages in place of the old ones.
        listView.clear();

        // Page 0 gets both the previous and the current cldid, the last-worker status and the bus.
        // The to-deliver page gets the current cldid, the arrive status, two string resources and
        // the bus. The delivered page uses the shorter constructor.
        listView.add(new ViewLeftWorker(this, 0, _main.getCldidPre(),
                _main.getCldidCur(), ORDER_STATUS_COUR_LAST_WORKER, eventBus));

        // 待送
        listView.add(new ViewOrder(this, 1, cldid, null, ORDER_STATUS_COUR_ARRIVE, R.string.order_opt_arrive_buyer,
                R.string.t_operate_cour_arrive, eventBus));

        // 已送
        listView.add(new ViewOrder(this, 2, cldid, true));

        // Titles come straight from the last-mode array, since this mode never adds a fourth page.
        String tabs[] = recs.getStringArray(R.array.tab_mode_worker_last);
        _adapterPage = new AdapterPage(listView, tabs);
        mOrderTab.setTabsFromPagerAdapter(_adapterPage);
        mViewPager.setAdapter(_adapterPage);
        mOrderTab.setTabGravity(TabLayout.GRAVITY_FILL);
        mOrderTab.setupWithViewPager(mViewPager);
        // 默认显示第一页
        getDataView(0);
        // Pages 1 and 2 are loaded now as well, because this mode registers no page-change
        // listener to load them on selection.
        getDataView(1);
        getDataView(2);
    }

    /**
     * Guards the index, so an index past the last page is ignored, e.g. getDataView(3) does
     * nothing with three pages.
     */
    void getDataView(int tabPosi) {
        if (tabPosi < _listView.size()) {
            ((IView) _listView.get(tabPosi)).initData();
        }
    }
}
