/*
 * Shows one worker mode's order screen as a tab strip over a pager. The pages are a shop page and
 * two order lists, plus a fourth worker page when the current line detail list holds exactly two
 * entries. After the activity is created, fields are injected, the pages are built, and the
 * fragment subscribes to order-status bus events and to new-order pushes. Both subscriptions are
 * dropped when the view is destroyed and taken back when the fragment is shown again. A status
 * event moves the matching order from one page's list to the next, and each pushed courier order
 * id is handed once to the shop page.
 */
package com.seldevan.courier.order;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellerix.courier.R;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.receiver.PushMessageReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.duohuo.dhroid.eventbus.Event;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.eventbus.OnEventListener;
import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 站点首页，承载tab和viewpager
 */
public final class FgModeWorkerFirst extends FgBase
        implements OrderStatus, PushMessageReceiver.HandlerNewOrder {
    public static final String EVENT_BUS_NAME_ORDER = "a";
    private final String EVENT_BUS_LISTENER_NAME = "b";
    @Inject
    private EventBus eventBus;
    @InjectView(id = R.id.dfc_tabs)
    private TabLayout mOrderTab;
    @InjectView(id = R.id.dfc_viewpager)
    private ViewPager mViewPager;
    /**
     * Page order is relied on elsewhere: handlerNewOrder casts index 0 to ViewShop, and the status
     * listener uses indexes 0 to 2 as source and target lists.
     */
    private List<View> _listView = new ArrayList<View>();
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
        // Injection must come first, because initView reads the injected tab strip and pager, and
        // the registration below uses the injected bus.
        InjectUtil.inject(this);
        initView();
        eventBus.registerListener(EVENT_BUS_NAME_ORDER,
                EVENT_BUS_LISTENER_NAME, mOnEventListener);
        // The push receiver gets this fragment as its new-order handler; onDestroyView sets the
        // handler back to null.
        PushMessageReceiver.setHandlerNewOrder(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        eventBus.unregisterListener(EVENT_BUS_NAME_ORDER, mOnEventListener);
        PushMessageReceiver.setHandlerNewOrder(null);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // FgDivision shows a kept mode again: it takes back the order events and the push.
        if (!hidden) {
            eventBus.registerListener(EVENT_BUS_NAME_ORDER, EVENT_BUS_LISTENER_NAME, mOnEventListener);
            PushMessageReceiver.setHandlerNewOrder(this);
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
            // The status arrives boxed as an Integer or Byte, whose hashCode is its own value. The
            // cast therefore yields the number, e.g. Integer 12 gives byte 12, though a value past
            // 127 wraps, e.g. 300 gives 44.
            byte statusEnd = (byte) data[1].hashCode();
            IView vBegin;
            IView vEnd;
            // Only the arrive status moves an order from page 1 to page 2; every other status
            // moves it from page 0 to page 1.
            if (statusEnd == ORDER_STATUS_COUR_ARRIVE) {
                vBegin = (IView) _listView.get(1);
                vEnd = (IView) _listView.get(2);
            } else {
                vBegin = (IView) _listView.get(0);
                vEnd = (IView) _listView.get(1);
            }

            // Orders are matched by id, so the list's own instance is updated and moved even when
            // the event carries a different OrderBean object. A missing id leaves both pages
            // unchanged.
            long orderIdCur = orderCur.getId();
            List<OrderBean> listOrder = vBegin.getListOrder();
            OrderBean order;
            // An explicit iterator lets the match be removed mid-scan without a
            // ConcurrentModificationException.
            Iterator<OrderBean> iterator = listOrder.iterator();
            while (iterator.hasNext()) {
                order = iterator.next();
                if (order.getId().longValue() != orderIdCur) {
                    continue;
                }

                // The moved order goes to the top of the target page, and both pages are redrawn.
                order.setStatus(statusEnd);
                if (vBegin != vEnd) {
                    iterator.remove();
                    vEnd.getListOrder().add(0, order);
                    vEnd.notifyDataSetChanged();
                }
                vBegin.notifyDataSetChanged();
                // The scan stops at the first match, so a second order with the same id would be
                // left alone.
                break;
            }

            return false;
        }
    };

    private void initView() {
        Resources recs = this.getResources();
        Long cldid = _main.getCldidCur();
        // A view made again (detach, back stack) gets new pages in place of the old ones.
        _listView.clear();
        final ViewShop viewShop = new ViewShop(this, cldid, eventBus);
        _listView.add(viewShop);
        //待送
        _listView.add(new ViewOrder(this, 1, cldid, false));
        //已送
        _listView.add(new ViewOrder(this, 2, cldid, true));
        // When a fourth page is added, Arrays.copyOf sizes the titles to four slots. For example,
        // a three-title array becomes [t0, t1, t2, null], and slot 3 then gets the worker title.
        String tabs[] = recs.getStringArray(R.array.tab_mode_worker_first);
        if (_main.getListLineDetail().size() == 2) {
            _listView.add(new ViewWorker(this, 3));
            tabs = Arrays.copyOf(tabs, 4);
            tabs[3] = recs.getString(R.string.worker_last);
        }
        _adapterPage = new AdapterPage(_listView, tabs);
        mOrderTab.setTabsFromPagerAdapter(_adapterPage);
        mViewPager.setAdapter(_adapterPage);
        mOrderTab.setTabGravity(TabLayout.GRAVITY_FILL);
        mOrderTab.setupWithViewPager(mViewPager);
        // Pages load their data when selected. The shop page is loaded directly below instead,
        // since it is the first page shown.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                ((IView) _listView.get(position)).initData();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        //默认显示店铺

        viewShop.initData();
    }

    private void log(String msg) {
        Log.i("FgModeWorker", msg);
    }

    /**
     * The set lives as long as this fragment object and is never cleared, so an id pushed again is
     * ignored even after the view is rebuilt.
     */
    private Set<Long> _setIdNew = new HashSet<Long>();

    @Override
    public void handlerNewOrder(Long orderId, int orderType, Long orderCourId) {
        if (!_setIdNew.contains(orderCourId)) {
            _setIdNew.add(orderCourId);
            ((ViewShop) _listView.get(0)).addOrderNew(orderCourId);
        }
    }
}
