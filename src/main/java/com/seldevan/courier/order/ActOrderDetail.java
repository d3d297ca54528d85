/*
 * Shows one courier order in full and lets the courier advance its status or switch it to self
 * pickup. The order comes in through the static setOrder before the activity starts. onCreate
 * calls initData, which either draws at once or first fetches the details with rqGetDetail, stores
 * them on the bean, draws, and saves the bean to the local DBOrder table. drawDetails fills the
 * views and labels the operate button for the current status. A tap goes to setStatus, which picks
 * the next status, and setStatusRq sends it and closes the activity on success. The self button
 * asks for confirmation, then rqChangeCourMethod posts the change, hides both buttons, fires an
 * event bus event and deletes the order from the local table.
 */
package com.seldevan.courier.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.NetBbg;
import com.vellerix.courier.R;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.app.MyUtils;
import com.vellerix.courier.app.NetUrlBbg;
import com.vellerix.courier.bean.BeanPartner;
import com.vellerix.courier.utils.BbgJSONUtil;
import com.vellerix.courier.widget.WdTel;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.JSONUtil;

import org.json.JSONObject;

/**
 * Implementing OrderStatus lets the status constants be used unqualified in the switches below.
 */
public final class ActOrderDetail extends BaseAct implements OrderStatus {

	@InjectView(id = R.id.od_lv_goods)
	private ListView lvGoods;
	@InjectView(id = R.id.id_order_details_total)
	private TextView tvTotal;
	@InjectView(id = R.id.aod_tv_freight)
	private TextView tvFreight;
	@InjectView(id = R.id.aod_v_shop)
	private View vShop;
	@InjectView(id = R.id.id_order_details_send_name)
	private TextView tvSendName;
	@InjectView(id = R.id.id_order_details_get_addr)
	private TextView tvGetAddr;
	@InjectView(id = R.id.aod_wt_buyer)
	private WdTel wtBuyer;
	@InjectView(id = R.id.aod_wt_shop)
	private WdTel wtShop;

	/** 商家联系人 */
	@InjectView(id = R.id.oad_tv_name)
	private TextView tvGetName;

	/** 买家 */
	@InjectView(id = R.id.id_order_details_send_addr)
	private TextView tvSendAddr;

	@InjectView(id = R.id.aod_tv_sn)
	private TextView tvOrderNo;
	@InjectView(id = R.id.aod_tv_time)
	private TextView tvTime;
	@InjectView(id = R.id.aod_tv_time_range)
	private TextView tvTimeRange;
	@InjectView(id = R.id.aod_tv_time_new)
	private TextView tvTimeNew;
	@InjectView(id = R.id.aod_tv_status)
	private TextView tvStatus;
	@InjectView(id = R.id.id_order_details_remark)
	private TextView tvRemark;
	/**
	 * The click attribute names onClickCallBack, so taps on this button and on btSelf both arrive
	 * there and are told apart by view id.
	 */
	@InjectView(id = R.id.od_bt_opt, click = "onClickCallBack")
	private Button btOpt;

	@InjectView(id = R.id.od_bt_self, click = "onClickCallBack")
	private Button btSelf;

	@Inject
	private EventBus eventBus;

	private DBOrder _dbOrder;
	/**
	 * Static so a caller can hand the order over with setOrder before starting the activity, and
	 * every instance reads and writes this same bean; it must be set before onCreate, because
	 * initData reads it without a check.
	 */
	private static OrderBean _orderBean;
	private MainDO _main = MainDO.getIns();

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.order_act_detail);
		_dbOrder = DBOrder.getIns(this);

		initData();
	}

	static void setOrder(OrderBean orderBean) {
		_orderBean = orderBean;
	}

	private void initData() {
		// An order that already carries its details is drawn at once; otherwise drawing waits for
		// the server reply in rqGetDetail.
		if (_orderBean.hasDetail()) {
			drawDetails();
		} else {
			rqGetDetail();
		}
	}

	/**
	 * Several views use append, which adds to the text the layout already gives them, so this must
	 * run only once per activity; each path through initData calls it once.
	 */
	private void drawDetails() {
		final OrderBean order = _orderBean;
		final Resources res = getResources();
		// 商品列表
		lvGoods.setAdapter(new AdapterOrderGoods(this, order.getGoodsList()));

		// 合计
		tvTotal.append(MyUtils.getRealValue(order.getTotal()));

		// 配送费
		if (_main.getPosiMode() == 0) {
			// Freight text is the shop type label, then the currency sign, then the fee from
			// MyUtils.getRealValue, the same format the order list rows use; in any other position
			// mode the view keeps its layout text.
			tvFreight.setText(new StringBuilder(
					res.getString(order.getShopTypeResid())).append(
					res.getString(R.string.currency)).append(
					MyUtils.getRealValue(order.getCourFee())));
		}

		showShop();

		// 配送时间
		String timeRange = order.getTimeExpe();
		// Null means no expected time, and the view is only made visible when there is one;
		// otherwise it keeps the visibility the layout gives it.
		if (timeRange != null) {
			tvTimeRange.setText(new StringBuilder(order.getTimeExpe()).append(
					res.getString(R.string.order_detail_time_range)));
			tvTimeRange.setVisibility(View.VISIBLE);
		}

		// 买家
		tvSendName.setText(order.getName());
		wtBuyer.setText(order.getTel());
		tvSendAddr.setText(order.getAddr());

		// 订单号
		tvOrderNo.append(Integer.toString(order.getSn()));

		// 时间
		tvTime.append(MyUtils.formatDate(order.getOrderTime()));
		tvTimeNew.append(MyUtils.formatDate(order.getTimeLast()));

		// 状态
		if (order.getStatus() == ORDER_STATUS_SEND
				&& MyUtils.and(order.getTag(), 2)) {
			// For a SEND order where MyUtils.and(tag, 2) holds, a fixed hint replaces the buyer's
			// remark.
			tvRemark.setText(R.string.od_tv_remark_hint);
		} else {
			tvRemark.setText(order.getRemark());
		}

		// Picks the status label and the operate button text, and each text names the status that
		// setStatus sends next. Only COUR_ORDER reveals btSelf, the switch to self pickup, and
		// statuses with no next step hide btOpt.
		int residStatus;
		switch (order.getStatus()) {
		case ORDER_STATUS_NEW:
			btOpt.setText(R.string.order_opt_cour_order);
			residStatus = R.string.tab_order_0;
			break;
		case ORDER_STATUS_COUR_ORDER:
			btSelf.setVisibility(View.VISIBLE);
			btOpt.setText(R.string.order_opt_get_goods);
			residStatus = R.string.tab_order_1;
			break;
		case ORDER_STATUS_COUR_GOODS:
			btOpt.setText(R.string.order_opt_arrive);
			residStatus = R.string.tab_order_2;
			break;
		case ORDER_STATUS_COUR_ARRIVE:
			btOpt.setText(R.string.order_opt_cour_finish);
			residStatus = R.string.tab_order_cour_finish;
			break;
		case ORDER_STATUS_COUR_FINISH:
			btOpt.setVisibility(View.GONE);
			residStatus = R.string.tab_order_cour_finish;
			break;
		case ORDER_STATUS_SEND:
			btOpt.setText(R.string.order_opt_cour_order);
			residStatus = R.string.tab_order_send;
			break;
		case ORDER_STATUS_SAW:
			btOpt.setText(R.string.order_opt_cour_order);
			residStatus = R.string.tab_order_saw;
			break;
		case ORDER_STATUS_GOT_GOODS:
			residStatus = R.string.tab_order_4;
			btOpt.setVisibility(View.GONE);
			break;
		case ORDER_STATUS_FINISH:
			residStatus = R.string.tab_order_5;
			btOpt.setVisibility(View.GONE);
			break;
		case ORDER_STATUS_COUR_FIRST_STATION:
			btOpt.setText(R.string.order_opt_arrive);
			residStatus = R.string.station_first;
			break;
		case ORDER_STATUS_COUR_MIDDLE_WORKER:
			btOpt.setText(R.string.order_opt_arrive);
			residStatus = R.string.worker_middle;
			break;
		case ORDER_STATUS_COUR_LAST_STATION:
			btOpt.setText(R.string.order_opt_arrive);
			residStatus = R.string.station_last;
			break;
		case ORDER_STATUS_COUR_LAST_WORKER:
			btOpt.setText(R.string.order_opt_arrive);
			residStatus = R.string.worker_last;
			break;
		default:
			// Unknown statuses append the common empty string, so the status line keeps just its
			// layout text.
			residStatus = com.seldevan.common.R.string.empty;
			btOpt.setVisibility(View.GONE);
		}
		tvStatus.append(res.getString(residStatus));
	}

	/** 判断是否有商家信息， 有显示，没有隐藏 */
	private void showShop() {
		final OrderBean order = _orderBean;
		boolean hasShop;
		// A shop phone means the shop details came with the order. Without one, getFk is looked up
		// among the partners held by MainDO, and a match is set on the order before the shop
		// fields are read below. With no phone and no match, the whole shop block is hidden.
		if (MyUtils.isEmpty(order.getsTel())) {
			hasShop = false;
			if (order.getFk() != null) {
				BeanPartner bp = _main.getPartner(order.getFk());
				if (bp != null) {
					hasShop = true;
					order.setPartner(bp);
				}
			}
		} else {
			hasShop = true;
		}
		if (hasShop) {
			tvGetName.setText(order.getsName());
			tvGetAddr.setText(order.getsAddr());
			wtShop.setText(order.getsTel());
		} else {
			vShop.setVisibility(View.GONE);
		}
	}

	/**
	 * This is the handler named in the InjectView click attributes, and it dispatches on the id of
	 * the tapped view.
	 */
	public void onClickCallBack(View v) {
		switch (v.getId()) {
		case R.id.od_bt_opt:
			setStatus();
			break;
		case R.id.od_bt_got_goods:
			setStatusRq(ORDER_STATUS_COUR_FINISH, R.string.t_operate_finish);
			break;
		case R.id.od_bt_self:
			showDialogChangeCourMethodSelf();
			break;
		}
	}

	/** 根据当前的订单状态来设置对应的下一个状态 */
	private void setStatus() {
		// Each status that drawDetails gives a button label sends the status that label names:
		// accept (4, 6, 17) 19, got goods 21, arrived (21, 43-49) 60, finish (60) 65.
		switch (_orderBean.getStatus()) {
		case ORDER_STATUS_NEW:
		case ORDER_STATUS_SAW:
		case ORDER_STATUS_SEND:
			setStatusRq(ORDER_STATUS_COUR_ORDER, R.string.t_operate_cour_order);
			break;
		case ORDER_STATUS_COUR_ORDER:
			setStatusRq(ORDER_STATUS_COUR_GOODS, R.string.t_operate_cour_goods);
			break;
		case ORDER_STATUS_COUR_GOODS:
		case ORDER_STATUS_COUR_FIRST_STATION:
		case ORDER_STATUS_COUR_MIDDLE_WORKER:
		case ORDER_STATUS_COUR_LAST_STATION:
		case ORDER_STATUS_COUR_LAST_WORKER:
			setStatusRq(ORDER_STATUS_COUR_ARRIVE, R.string.t_operate_cour_arrive);
			break;
		// Any status without a case sends no request; these are the statuses for which drawDetails
		// hides btOpt, such as COUR_FINISH, GOT_GOODS, FINISH and SHOP_ACCEPT.
		case ORDER_STATUS_COUR_ARRIVE:
			setStatusRq(ORDER_STATUS_COUR_FINISH, R.string.t_operate_finish);
			break;
		}
	}

	/**
	 * Sends the new status through NetUtil together with the event bus and the id of the success
	 * message. On success the activity closes, a failure shows the error text as a toast, and the
	 * no-network callback does nothing here.
	 */
	private void setStatusRq(byte status, int resTSuc) {
		NetUtil.getInstance().setOrderStatus(this, _orderBean, status,
				eventBus, resTSuc, new NetUtil.OnSetStatusCallback() {

					@Override
					public void onSuc() {
						finish();
					}

					@Override
					public void onNoNet(String url, Map<String, Object> rqMap) {
					}

					@Override
					public void onFail(OrderBean orderBean, int status,
							CharSequence err) {
						Toast.makeText(ActOrderDetail.this, err,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/** 请求 获取订单详情 */
	private void rqGetDetail() {
		NetBbg.getBbgUi(new NetBbg.GetBbg() {

			@Override
			public StringBuilder urlPathAndData() {
				// Builds a query such as ORDER_GET_DETAIL?id=42&type=1&needOg=true, where needOg
				// is true only when the bean has no goods list yet, so the goods are requested
				// only when missing.
				return new StringBuilder(NetUrlBbg.ORDER_GET_DETAIL).append(
						"?id=").append(_orderBean.getId()).append("&type=")
						.append(_orderBean.getType()).append("&needOg=")
						.append(_orderBean.getGoodsList() == null);
			}

			@Override
			public void response(JSONObject re) {
				// A failed reply returns silently and leaves the detail views unfilled.
				if (!NetBbg.isSuc(re)) {
					return;
				}
				// The details go onto the shared bean before drawing, since drawDetails reads only
				// from the bean. The enriched bean is then saved to the local order table.
				_orderBean.setDetail(JSONUtil.getJSONObject(re, "data"));
				drawDetails();
				_dbOrder.insertOrUpdate(_orderBean);
			}

		});
	}

	/** 改为自取 */
	private void showDialogChangeCourMethodSelf() {
		// Only the positive button starts the request; cancel just closes the dialog.
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
				.setMessage(R.string.od_dm_change_cour_method_self)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						rqChangeCourMethod();
					}
				}).create().show();
	}

	/** 请求 改为自取 */
	private void rqChangeCourMethod() {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {

			@Override
			public void response(JSONObject re) {
				// On success the bean is marked SHOP_ACCEPT and both buttons are hidden, so the
				// order can't be advanced again. The bean is announced on the event bus under the
				// self-pickup name and removed from the local table.
				if (NetBbg.isSuc(re)) {
					toast(R.string.od_t_change_cour_method);
					_orderBean.setStatus(ORDER_STATUS_SHOP_ACCEPT);
					btOpt.setVisibility(View.GONE);
					btSelf.setVisibility(View.GONE);
					eventBus.fireEvent(FgBase.EVENT_BUS_NAME_COUR_SELF, _orderBean);
					_dbOrder.del(_orderBean);
				} else {
					Toast.makeText(ActOrderDetail.this,
							BbgJSONUtil.getString(re, "msg"),
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public String urlPath() {
				return NetUrlBbg.CT_SET_AS_TAKEN;
			}

			@Override
			public Map<String, Object> request() {
				// Sends the order id, the current user's uid as editor and the order type as rqT.
				Map<String, Object> rqMap = new HashMap<String, Object>(3);
				rqMap.put("id", _orderBean.getId());
				rqMap.put("editor", MainDO.getIns().getUid());
				rqMap.put("rqT", _orderBean.getType());
				return rqMap;
			}
		});
	}

}
