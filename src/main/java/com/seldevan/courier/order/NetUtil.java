/*
 * Sends order status changes to the server and turns the reply into callback calls and an
 * order-status bus event. setOrderStatus posts the change. On success, or on result code 927, it
 * stores the new status on the order, calls onSuc and then fires the event with the order and that
 * status. Other codes go to onFail, with the order serial prefixed to the server message.
 * setOrderStatusDivision also sends a previous and a target cldid, and skips the request with a
 * toast when the order already has the target status. Neither method does anything while the user
 * id is 0.
 */
package com.seldevan.courier.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.widget.Toast;

import com.vellerix.courier.R;
import com.seldevan.common.util.NetBbg;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.app.MyUtils;
import com.vellerix.courier.app.NetUrlBbg;
import com.vellerix.courier.utils.BbgJSONUtil;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.eventbus.EventBus;

import org.json.JSONObject;

final class NetUtil {
    /**
     * Shared MainDO whose uid gates every request and is sent as the editor.
     */
    private MainDO mCour = MainDO.getIns();
    private static NetUtil _netUtil;

    private NetUtil() {
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static NetUtil getInstance() {
        if (_netUtil == null) {
            _netUtil = new NetUtil();
        }
        return _netUtil;
    }

    /**
     * 提交订单状态变更
     */
    public void setOrderStatus(final Context context,
                               final OrderBean orderBean, final byte statusEnd,
                               final EventBus eventBus, int resourcId, final OnSetStatusCallback callback) {
        // With a uid of 0 no request is sent and no callback runs, so the caller gets neither
        // onSuc nor onFail.
        if (mCour.getUid() != 0) {
            NetBbg.postBbgUi(new NetBbg.PostBbg() {

                @Override
                public String urlPath() {
                    return NetUrlBbg.CT_ORDER_SET_STATUS;
                }

                @Override
                public Map<String, Object> request() {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("id", orderBean.getId());
                    params.put("rqT", orderBean.getType());
                    // statusPre is the order's status at the time the request is built; only the
                    // reply handlers overwrite it later.
                    params.put("statusPre", orderBean.getStatus());
                    params.put("status", statusEnd);
                    params.put("editor", mCour.getUid());
                    return params;
                }

                @Override
                public void response(JSONObject resp) {
                    if (NetBbg.isSuc(resp)) {
                        // The status returned by the server is stored on the order, not statusEnd.
                        // The callback runs before the event fires. Listeners get the status as
                        // the second event parameter, as from setOrderStatusDivision.
                        int statusFinal = BbgJSONUtil.getInt(resp, "data");
                        orderBean.setStatus(statusFinal);
                        callback.onSuc();
                        eventBus.fireEvent(FgBase.EVENT_BUS_NAME_ORDER, orderBean, statusFinal);
                    } else {
                        int code = BbgJSONUtil.getInt(resp, "code", 0);
                        switch (code) {
                            // Code 927 is handled like success. The difference is that the order
                            // takes the requested statusEnd, not a server value, and the event
                            // carries that byte.
                            case 927:
                                orderBean.setStatus(statusEnd);
                                callback.onSuc();
                                eventBus.fireEvent(FgBase.EVENT_BUS_NAME_ORDER,
                                        orderBean, statusEnd);
                                break;
                            default:
                                // onFail gets the serial prefix followed by the server's msg text,
                                // and the code as returned.
                                callback.onFail(orderBean, code,
                                        getOrderSn(context.getResources()).append(
                                                BbgJSONUtil.getString(resp, "msg")));
                        }
                    }
                }

                // Builds the prefix as order label, colon, sn and comma, so the appended server
                // message reads after the comma.
                private StringBuilder getOrderSn(Resources res) {
                    StringBuilder msg = new StringBuilder();
                    msg.append(res.getString(R.string.order_sn)).append(
                            res.getString(R.string.colon)).append(
                            orderBean.getSn()).append(
                            res.getString(com.seldevan.common.R.string.comma));
                    return msg;
                }

            });
        }
    }

    /**
     * Builds a warning from resource parts around a phrase chosen by statusEnd, followed by the
     * order's sName, sn, name and tel. It then shows the warning with a call button and an
     * acknowledge button.
     */
    private void showDialogCourOrderError(final Context context, final Handler netHandler,
                                          final OrderBean orderBean, int statusEnd, final EventBus eventBus) {
        final Resources mRes = context.getResources();
        StringBuilder sbMsg = new StringBuilder(mRes
                .getString(R.string.order_cour_error1));
        // Finish and cancel-success each get their own phrase; any other status takes the generic
        // one.
        switch (statusEnd) {
            case OrderStatus.ORDER_STATUS_COUR_FINISH:
                sbMsg.append(mRes.getString(R.string.tab_order_4));
                break;
            case OrderStatus.ORDER_STATUS_CANCEL_SECCESS:
                sbMsg.append(mRes.getString(R.string.order_status_cancel));
                break;
            default:
                sbMsg.append(mRes.getString(R.string.order_cour_error2));
                break;
        }
        sbMsg.append(mRes.getString(R.string.order_cour_error3)).append(
                orderBean.getsName()).append(orderBean.getSn()).append(
                orderBean.getName()).append(orderBean.getTel());

        new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_alert)
                .setMessage(sbMsg)
                .setNegativeButton(R.string.call_bbg,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                MyUtils.call(context,
                                        "00000000000");
                            }
                        })
                .setPositiveButton(R.string.known,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // On acknowledge, the optional handler gets message 0 and the
                                // order is reset to the send status. The bus event then fires with
                                // -1, so listeners see -1 rather than the status stored on the
                                // order.
                                if (netHandler != null) {
                                    netHandler.sendEmptyMessage(0);
                                }
                                orderBean.setStatus(OrderStatus.ORDER_STATUS_SEND);
                                eventBus.fireEvent(
                                        FgBase.EVENT_BUS_NAME_ORDER,
                                        orderBean, -1);
                            }
                        }).create().show();
    }

    /**
     * Unlike setOrderStatus, success here does not update the order object; the event carries the
     * requested statusEnd as an Integer.
     */
    public void setOrderStatusDivision(final Context context,
                                       final OrderBean orderBean, final int statusEnd,
                                       final EventBus eventBus, int resourcId, final Long cldidPre,
                                       final Long cldidEnd, final OnSetStatusCallback callback) {
        if (MainDO.getIns().getUid() != 0) {
            // When the statuses are already equal, only a toast is shown, and neither the request
            // nor any callback runs.
            if (orderBean.getStatus() == statusEnd) {
                Toast.makeText(context, "发生了订单状态一致的情况，清反馈给示例商城，id = " +
                        orderBean.getId(), Toast.LENGTH_SHORT).show();
            } else {
                NetBbg.postBbgUi(new NetBbg.PostBbg() {

                    @Override
                    public String urlPath() {
                        return NetUrlBbg.CT_ORDER_SET_STATUS_DIVISION;
                    }

                    @Override
                    public Map<String, Object> request() {
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("id", orderBean.getId());
                        params.put("rqT", orderBean.getType());
                        params.put("cldidPre", cldidPre);
                        params.put("cldidEnd", cldidEnd);
                        params.put("statusPre", orderBean.getStatus());
                        params.put("statusEnd", statusEnd);
                        params.put("editor", MainDO.getIns().getUid());
                        return params;
                    }

                    @Override
                    public void response(JSONObject resp) {
                        if (NetBbg.isSuc(resp)) {
                            callback.onSuc();
                            eventBus.fireEvent(FgBase.EVENT_BUS_NAME_ORDER,
                                    orderBean, statusEnd);
                        } else {
                            // On failure the server message is shown as a toast, and the same text
                            // goes to onFail along with the code.
                            Toast.makeText(context,
                                    BbgJSONUtil.getString(resp, "msg"),
                                    Toast.LENGTH_SHORT).show();
                            callback.onFail(orderBean,
                                    BbgJSONUtil.getInt(resp, "code", 0),
                                    BbgJSONUtil.getString(resp, "msg"));
                        }
                    }
                });
            }
        }
    }

    /**
     * In both methods onSuc runs before the status event fires. onFail receives the order, the
     * server code and a message text.
     */
    interface OnSetStatusCallback {
        void onNoNet(String urlPath, Map<String, Object> urlParam);

        void onSuc();

        void onFail(OrderBean orderBean, int code, CharSequence msg);
    }
}
