/*
 * Shows per-goods statistics for the orders in one status, read from the local order tables, and
 * reconciles those tables with the server when the local order count differs from the count passed
 * in the intent. onCreate builds the list from the database, then checkData compares the counts
 * and, on a mismatch, getOrderList fetches the server's orders for that status. Local orders the
 * server did not return are set to status 70, and server orders missing locally are counted in
 * numRq. The list is then rebuilt either at once or after mHandler has received that many detail
 * messages. A no-network result retries through handler after a delay, up to
 * AppContext.NET_REQUEST_MAX_COUNT times in a row.
 */
package com.vellerix.courier.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.courier.order.DBOrder;
import com.seldevan.courier.order.DBOrderGoods;
import com.seldevan.courier.order.OrderBean;
import com.seldevan.courier.order.OrderStatus;
import com.vellerix.courier.R;
import com.vellerix.courier.adapter.AdapterStat;
import com.vellerix.courier.app.AppContext;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.utils.MyProperUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单统计列表
 */
public final class ActStat extends BaseAct {
    /**
     * Intent key for the order status to show; onCreate falls back to
     * OrderStatus.ORDER_STATUS_COUR_ORDER when it is absent.
     */
    public static final String INTENT_NAME_STATUS = "a";
    /**
     * Intent key for the order count the caller expects; it defaults to 0, so omitting it triggers
     * a server check whenever any local order has the status.
     */
    public static final String INTENT_NAME_ACCEPT = "b";
    public static final String INTENT_NAME_COUR_GOT_GOODS = "c";

    public static final int HANDLER_WHAT_ACCEPT = 1;
    /**
     * Message what that mHandler counts as one finished order detail load.
     */
    private final int HANDLER_WHAT_DETAIL = 4;


    private int status;
    private int numAccept;
    private DBOrder dbOrder;
    private DBOrderGoods dbOrderGoods;
    /**
     * The same list instance the adapter holds; refreshes clear and refill it rather than reassign
     * it, otherwise the adapter would keep showing the old rows.
     */
    private List<DBOrderGoods.BeanStatGoodsItem> listGoods;
    //Adapter
    private AdapterStat adapterStat;

    @Inject
    private EventBus eventBus;
    //控件
    @InjectView(id = R.id.as_wtb)
    private WdTopBar wtb;

    @InjectView(id = R.id.stat_lv)
    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_stat);
        status = getIntent().getIntExtra(INTENT_NAME_STATUS, OrderStatus.ORDER_STATUS_COUR_ORDER);
        numAccept = getIntent().getIntExtra(INTENT_NAME_ACCEPT, 0);
        dbOrder = DBOrder.getIns(this);
        dbOrderGoods = DBOrderGoods.getIns(this);
        // initView must run before checkData, because the server callback and mHandler refill
        // listGoods and notify adapterStat, which initView creates.
        initView();
        checkData();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        wtb.setTextRight(OrderBean.getStatusName(status), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        listGoods = dbOrderGoods.statGoodsList(status);
        // The adapter receives mHandler, the handler that counts HANDLER_WHAT_DETAIL messages.
        adapterStat = new AdapterStat(this, listGoods, mHandler);
        lv.setAdapter(adapterStat);
    }

    /**
     * 检查数据是不是一致
     */
    private void checkData() {
        // Only the counts are compared, so a local set of the same size but with different ids is
        // not reconciled.
        int numOrderCurStatus = dbOrder.count(status);
        if (numOrderCurStatus != numAccept) {
            getOrderList();
        }
    }

    /**
     * 获取订单列表list
     */
    private void getOrderList() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", MainDO.getIns().getUid());
        map.put("status", status);
        String url = MyProperUtil.getUrl(this, "get_order_list_cour");
        new DhNet(url, map).doGet(new NetTask(this) {// get 请求
            @Override
            public void doInUI(Response response, Integer action) {
                JSONObject oriJson = response.jSON();
                int code = JSONUtil.getInt(oriJson, "code");
                // Any other response code ends the callback without touching the database or the
                // list.
                if (754 != code) {
                    return;
                }
                JSONArray ja = JSONUtil.getJSONArray(oriJson, "data");
                boolean isSame = true;  // 一致时直接刷新列表，否则等待订单详情加载
                // isExist overwrites each id the server also returned with -1, so whatever stays
                // above -1 afterwards exists only locally.
                long[] idsLoc = dbOrder.getOrderIdList(status);
                // Example: local ids {5, 8} and server ids {5, 9}; 5 matches and becomes -1, 9 is
                // missing so numRq grows by 1 and isSame turns false, and 8 is left over and gets
                // status 70 below.
                for (int i = 0; i < ja.length(); i++) {
                    long orderId = JSONUtil.getLong(JSONUtil.getJSONObjectAt(ja, i), "orderId");
                    if (!isExist(idsLoc, orderId)) {
                        numRq++;
                        isSame = false;
                    }
                }
                //判断数据库中的多余的订单
                for (int j = 0; j < idsLoc.length; j++) {
                    // Relies on order ids being non-negative, since -1 marks a match.
                    if (idsLoc[j] > -1) {
                        dbOrder.update(idsLoc[j], 70);
                    }
                }
                // isSame stays true only when every server id was found locally; local extras
                // alone still take this immediate refresh.
                if (isSame) {
                    listGoods.clear();
                    listGoods.addAll(dbOrderGoods.statGoodsList(status));
                    adapterStat.notifyDataSetChanged();
                } else {
                    // mHandler refreshes once numRqAlready equals numRq; until then the list keeps
                    // its earlier rows.
                    checkFinished = true;
                    Log.i("ActStat", "numRq = " + numRq);
                }
                Log.i("ActStat", "加载完成");
            }

            @Override
            public void transfer(Response response, Integer action) {
                super.transfer(response, action);
                // Only a no-network result schedules a retry; any other outcome resets
                // netRequestCount so the next run of failures starts from zero.
                if (action == AppContext.CODE_NO_NET) {
                    Message msg = new Message();
                    msg.what = HANDLER_WHAT_NET_ORDER_LIST;
                    Bundle data = new Bundle();
                    data.putInt("status", status);
                    msg.setData(data);
                    handler.sendMessageDelayed(msg, AppContext.NET_REQUEST_DELAY);
                } else {
                    netRequestCount = 0;
                }
            }

            /**
             * 获取订单列表回调 - 判断订单是否存在
             */
            private boolean isExist(long[] ids, long id) {
                // The scan stops at the first match, and a server id repeated after its match no
                // longer finds it and counts as missing.
                boolean result = false;
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] == id) {
                        ids[i] = -1;
                        result = true;
                        break;
                    }
                }
                return result;
            }
        });
    }

    /**
     * Server orders found missing locally, summed over every getOrderList call.
     */
    private int numRq = 0;


    private MainDO _main = MainDO.getIns();

    /**
     * 数据监听
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        // The list is rebuilt only when this count equals numRq exactly and checkFinished is set,
        // so messages past that point do not refresh again.
        private int numRqAlready = 0;

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case HANDLER_WHAT_ACCEPT:
                    break;
                case HANDLER_WHAT_DETAIL:
                    numRqAlready++;
                    if (numRq == numRqAlready && checkFinished) {
                        listGoods.clear();
                        listGoods.addAll(dbOrderGoods.statGoodsList(status));
                        adapterStat.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private boolean checkFinished;
    private final int HANDLER_WHAT_NET_ORDER_LIST = 2;
    private int netRequestCount = 0;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Example with a maximum of 3: three delayed messages each raise the count and call
            // getOrderList, and a fourth finds the count at 3, shows t_no_net and resets it to 0
            // instead of retrying.
            if (netRequestCount < AppContext.NET_REQUEST_MAX_COUNT) {  // 请求次数小于最大请求次数，可以继续请求net
                netRequestCount++;
                switch (msg.what) {
                    case HANDLER_WHAT_NET_ORDER_LIST:
                        //请求订单列表
                        getOrderList();
                        break;
                    default:
                        break;
                }
            } else {
                Toast.makeText(ActStat.this,
                        R.string.t_no_net, Toast.LENGTH_LONG).show();
                netRequestCount = 0;
            }
        }
    };

}
