/*
 * Runs the courier's phone screen. It loads orders into a list backed by a local database, and
 * lets the courier call or text a contact from a custom keypad. Typing in the phone field filters
 * the list by contact. Searching by waybill or box number lets the courier take over orders.
 * Control runs from onCreate through initView and initData to a server refresh, and from the
 * search button through rqSearchOrder, a confirmation dialog, and then rqSetStatus or rqCourBox.
 * orderList, orderListAll and numError are shared state that these callbacks change on the UI
 * thread.
 */
package com.vellerix.courier.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.seldevan.common.activity.AppManager;
import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.UpdateManager;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.courier.order.DBOrder;
import com.vellerix.courier.R;
import com.vellerix.courier.adapter.AdapterOrderCourPhoneDialog;
import com.vellerix.courier.adapter.AdapterOrderPhone;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.app.MyUtils;
import com.vellerix.courier.bean.OrderBeanCourPhone;
import com.vellerix.courier.utils.KeyboardBuilder;
import com.vellerix.courier.utils.MyProperUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 业务功能：电话派单
 */
public final class ActPhone extends BaseAct
{
	/**
	 * Static, so it is shared by every instance. The first back press sets it, and handler message
	 * 0 clears it 2000 ms later.
	 */
	private static boolean isExit = false;
	
	/************ 组件 ***********/
	@InjectView(id = R.id.ap_wtb)
	private WdTopBar wtb;// 标题栏
	@InjectView(id = R.id.ap_et_num)
	private EditText etNum;// 运单号/箱子编号输入控件
	@InjectView(id = R.id.id_p_et)
	private EditText etPhone;// 拨打电话控件
	@InjectView(id = R.id.ap_v_phone)
	private View vPhone;// 拨打电话控件布局文件
	@InjectView(id = R.id.ap_bt_search, click = "onClickCallBack")
	private Button btSearch;// 搜索按钮
	@InjectView(id = R.id.ap_iv_delete, click = "onClickCallBack")
	private ImageView ivDelete;// 删除多输入的字符
	@InjectView(id = R.id.ap_iv_phone, click = "onClickCallBack")
	private ImageView ivPhone;// 电话、短信按钮集合
	@InjectView(id = R.id.ap_rb_order)
	private RadioButton rbOrder;// 按运单号搜索
	@InjectView(id = R.id.ap_rb_box)
	private RadioButton rbBox;// 按箱子编号搜索
	@InjectView(id = R.id.ap_lv)
	private ListView lvOrders;// 订单数据列表
	/********** 辅助变量 ***********/
	private Resources mResources;// 资源句柄
	private DBOrder dbOrder;// 数据库操作
	private AdapterOrderPhone adapterOrder;// 订单浏览列表适配器
	/**
	 * Passed to the adapter in initData. After that it is only changed in place (clear, add,
	 * addAll) and then followed by notifyDataSetChanged, so the shown list keeps reflecting it.
	 */
	private List<OrderBeanCourPhone> orderList;// 订单数据信息
	/**
	 * Snapshot taken in beforeTextChanged when the phone field is about to leave the empty state.
	 * It is copied back into orderList when the field becomes empty again.
	 */
	private List<OrderBeanCourPhone> orderListAll;// 搜索时用,orderList的备份
	/**
	 * Kept only in memory and keyed by the search text. Wrong entries count 1, 2, 3. At 3, a
	 * fourth wrong entry closes the dialogs, and rqSearchOrder refuses any further search with
	 * that text.
	 */
	public Map<String, Integer> numError = new HashMap<String, Integer>();// 统计搜索某箱子时错误输入的次数,当达到3次时不在允许搜索,key为boxSn,value为输入错误的次数.
	private UpdateManager updateManager;// apk更新管理类
	public MainDO mCour = MainDO.getIns();// 用户信息
	/********** 消息处理 ***********/
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 comes from exit(). The call and SMS codes come from the keypad built in
			// initView with this handler.
			switch (msg.what) {
			case 0:// 退出确认超时，恢复状态
				isExit = false;
				break;
			case KeyboardBuilder.KEYCODE_CALL: {// 拨打电话
				// With at least one order shown, the first row's number is dialled, whether the
				// list is full or filtered by contact. Otherwise the typed number is used, but
				// only if MyUtils accepts it as a phone number.
				if (orderList.size() > 0) {// 已搜索到运单号
					MyUtils.call(ActPhone.this, orderList.get(0).getTel());// 拨打电话
				} else {
					String tel = etPhone.getText().toString();
					if (MyUtils.isPhonenum(tel)) {
						MyUtils.call(ActPhone.this, tel);// 拨打电话
					} else {
						// Marks the field as selected so it can show its error state, alongside
						// the toast.
						etPhone.setSelected(true);
						Toast.makeText(ActPhone.this, R.string.phone_num_illegal, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
			case KeyboardBuilder.KEYCODE_SMS: {// 发送短信
				// Same choice as the call case: the first listed order's number, else the typed
				// number if it is valid.
				if (orderList.size() > 0) {// 已搜索到运单号
					MyUtils.sendSms(ActPhone.this, orderList.get(0).getTel());// 发送短信
				} else {
					String tel = etPhone.getText().toString();
					if (MyUtils.isPhonenum(tel)) {
						MyUtils.sendSms(ActPhone.this, tel);
					} else {
						etPhone.setSelected(true);
						Toast.makeText(ActPhone.this, R.string.phone_num_illegal, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_phone);
		// A missing extra counts as true, so by default the update check runs here; the views are
		// set up either way.
		if (getIntent().getBooleanExtra("isAutoLogin", true)) {
			updateManager = new UpdateManager(this);
			updateManager.checkNewVersion(false);
		}
		initView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		exit();
	}

	/**
	 * 退出应用程序
	 */
	private void exit() {
		// A double-press guard. A second back press within the 2000 ms window finishes all
		// activities, then kills the process.
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
			// 利用handler延迟发送更改状态信息
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			AppManager.getAppManager().finishAllActivity();
	        android.os.Process.killProcess(android.os.Process.myPid());
	        System.exit(0);
		}
	}
	
	private void initView() {
		mResources = getResources();
		// 标题栏
		wtb.setTextRight(R.string.title_user_center, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActPhone.this, ActPersonalCenter.class));
			}
		});
		// 数字键盘
		new KeyboardBuilder(this, mHandler, R.xml.keyboard_phone, R.id.id_p_keyboardview);
		// Keeps the system keyboard from opening on this field, so digits come only from the
		// custom keypad.
		etPhone.setShowSoftInputOnFocus(false);
		etPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// s is the text after the change. Any non-empty text replaces the list with the
				// database contact search, and empty text restores the snapshot. Example: 10
				// orders shown, type "1" → beforeTextChanged saves the 10, the search fills the
				// list. Delete the "1" → the 10 come back.
				if (s.length() > 0) {
					orderList.clear();
					orderList.addAll(dbOrder.searchOrderByContact(s.toString()));
				} else { // 返回原数据
					orderList.clear();
					orderList.addAll(orderListAll);
				}
				adapterOrder.notifyDataSetChanged();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Only when the text is still empty is the current list saved. This way the
				// snapshot holds the unfiltered list, not an earlier search result.
				if (s.length() == 0) {
					orderListAll.clear();
					orderListAll.addAll(orderList);
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		etNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the number field hides the dial pad, so the two inputs are never both
				// open.
				if (hasFocus) { // 不显示拨号键盘
					setShowPhone(false);
				}
			}
		});
		// 单选按钮
		rbBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
		rbOrder.setOnCheckedChangeListener(mOnCheckedChangeListener);
		// 滚动监听器
		lvOrders.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				setShowPhone(false);// 不显示拨号键盘
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
		initData();
	}
	
	private void setShowPhone(boolean isShow) {
		// Showing the pad swaps out the phone icon and focuses the phone field. It also hides any
		// open system keyboard; etNum's window token works because both fields are in this window.
		if (isShow) {
			etPhone.requestFocus();
			vPhone.setVisibility(View.VISIBLE);
			ivPhone.setVisibility(View.GONE);
			// 隐藏软键盘
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etNum.getWindowToken(), 0);
		} else {
			vPhone.setVisibility(View.GONE);
			ivPhone.setVisibility(View.VISIBLE);
		}
	}
	
	private void initData() {
		// Cached database orders are shown first. orderList and the adapter must exist before
		// rqGetOrderList's callback or the text watcher touch them.
		dbOrder = DBOrder.getIns(this);
		orderList = dbOrder.get();
		adapterOrder = new AdapterOrderPhone(this, orderList);
		orderListAll = new ArrayList<OrderBeanCourPhone>();
		lvOrders.setAdapter(adapterOrder);
		rqGetOrderList();
	}
	
	public void onClickCallBack(View view) {
		switch (view.getId()) {
		case R.id.ap_iv_delete: {
			// Removes the last character of the trimmed text and puts the cursor at the end.
			// Example: "1380" becomes "138" with the cursor at 3. One character or less leaves the
			// field empty.
			String old = etPhone.getText().toString().trim();
			if (old.length() > 1) {
				etPhone.setText(old.subSequence(0, old.length() - 1));
				etPhone.setSelection(old.length() - 1);
			} else {
				etPhone.setText("");
			}
			break;
		}
		case R.id.ap_bt_search: {// 搜索运单
			rqSearchOrder();
			break;
		}
		case R.id.ap_iv_phone: {// 拨打电话
			setShowPhone(true);
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * 获取订单列表，并写入本地数据库
	 */
	private void rqGetOrderList() {
		// The request carries only the user id.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("uid", MainDO.getIns().getUid());
		String url = MyProperUtil.getUrl(this, "get_order_list_cour_phone");
		DhNet dhNet = new DhNet(url, map);
		dhNet.doGet(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// Only code 1041 is handled: the list is replaced by the returned data, and each
				// order is inserted or updated in the database. Any other code leaves the list as
				// it was, with no message.
				if (1041 == JSONUtil.getInt(response.jSON(), "code")) {// 获取订单列表成功
					orderList.clear();// 清空所有数据
					JSONArray array = JSONUtil.getJSONArray(response.jSON(), "data");
					for (int i = 0; i < array.length(); i++) {
						OrderBeanCourPhone order = new OrderBeanCourPhone(JSONUtil.getJSONObjectAt(array, i));
						orderList.add(order);
						dbOrder.insertOrUpdate(order);
					}
					adapterOrder.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * 搜索运单信息
	 */
	private void rqSearchOrder() {
		final String num = etNum.getText().toString();
		// The empty-input toast wording follows the selected radio button.
		if (MyUtils.isEmpty(num)) {
			Toast.makeText(this, rbBox.isChecked() ? R.string.ap_t_box_num_null : R.string.ap_t_order_num_null, Toast.LENGTH_SHORT).show();
		} else if (numError.containsKey(num) && numError.get(num) >= 3) {
			Toast.makeText(this, R.string.ap_t_input_sn_error_too_much, Toast.LENGTH_SHORT).show();
		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			// The same text goes out as boxSn or orderSn, depending on the radio button.
			if (rbBox.isChecked()) {
				params.put("boxSn", num);
			} else {
				params.put("orderSn", num);
			}
			String url = MyProperUtil.getUrl(this, "search_order_list_cour_phone");
			net.duohuo.dhroid.net.DhNet dhNet = new net.duohuo.dhroid.net.DhNet(url, params);
			dhNet.doGet(new net.duohuo.dhroid.net.NetTask(this) {
				@Override
				public void doInUI(net.duohuo.dhroid.net.Response response, Integer transfer) {
					// Code 1040 with data opens a dialog. Code 1030 means the order belongs to
					// another courier, whose name and number are shown. Any other code shows the
					// server message.
					if (1040 == JSONUtil.getInt(response.jSON(), "code")) { // 搜素成功
						JSONArray array = JSONUtil.getJSONArray(response.jSON(), "data");
						if (array.length() > 0) {
							final List<OrderBeanCourPhone> listOrder = new ArrayList<OrderBeanCourPhone>();
							for (int i = 0; i < array.length(); i++) {
								OrderBeanCourPhone order = new OrderBeanCourPhone(JSONUtil.getJSONObjectAt(array, i));
								listOrder.add(order);
							}
							if (rbBox.isChecked()) {// 箱子搜索
								showDialogSearchOrderBox(listOrder, num);
							} else {// 运单搜索
								// Pre-checking the first result means the confirm button always
								// has a checked order to act on.
								listOrder.get(0).setChecked(true);
								showDialogSearchOrderOrder(listOrder);
							}
						} else {
							Toast.makeText(ActPhone.this, R.string.ap_t_order_search_null, Toast.LENGTH_SHORT).show();
						}
					} else if (1030 == JSONUtil.getInt(response.jSON(), "code")) {// 其他配送员配送
						JSONObject jo = JSONUtil.getJSONObject(response.jSON(), "data");
						showDialogOtherCour(JSONUtil.getString(jo, "name"), JSONUtil.getString(jo, "phonenum"));
					} else {
						Toast.makeText(ActPhone.this, JSONUtil.getString(response.jSON(), "message"), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
	
	/**
	 * 运单已有其他配送员配送
	 * @param name 配送员姓名
	 * @param phone 配送员电话
	 */
	private void showDialogOtherCour(String name, final String phone) {
		StringBuilder sbMsg = new StringBuilder();
		// The message is the courier's name placed between two string resources.
		sbMsg.append(mResources.getString(R.string.ap_d_other_cour_msg1)).append(name).append(mResources.getString(R.string.ap_d_other_cour_msg2));
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_alert)
		.setMessage(sbMsg.toString())
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.ap_d_other_cour_post, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
	    		MyUtils.call(ActPhone.this, phone);// 拨打联系人电话
			}
		})
		.create().show();
	}
	
	/**
	 * 对于订单搜索
	 * 展示搜索到的运单，使其可单选，确认后接手选中的运单
	 * @param listOrder
	 */
	private void showDialogSearchOrderOrder(final List<OrderBeanCourPhone> listOrder) {
		ListView listView = new ListView(this);
		// 订单数据列表
		final AdapterOrderCourPhoneDialog adapterOrderPhone = new AdapterOrderCourPhoneDialog(this, listOrder, true);
		listView.setAdapter(adapterOrderPhone);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping an unchecked row clears every flag, then checks that row. Tapping the
				// checked row does nothing. One row therefore stays checked, starting from the
				// pre-checked first one.
				if (!listOrder.get(position).isChecked()) {// 设置选中的运单为选中状态，其余的运单为未选中状态
					for (OrderBeanCourPhone orderLp : listOrder) {
						orderLp.setChecked(false);
					}
					listOrder.get(position).setChecked(true);
					adapterOrderPhone.notifyDataSetChanged();
				}
			}
		});
		new AlertDialog.Builder(this)
		.setTitle(R.string.ap_d_t_order_search)
		.setView(listView)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.ap_d_t_order_search_pos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The loop stops at the checked order, which is then sent for takeover with status
				// 21.
				OrderBeanCourPhone order = null;
				for (int i = 0; i < listOrder.size(); i++) {
					order = listOrder.get(i);
					if (order.isChecked()) {
						break;
					}
				}
    			rqSetStatus(order, 21, R.string.t_operate_cour_goods);// 接手成功
			}
		})
		.create().show();
	}
	
	/**
	 * 对于箱子搜索
	 * 展示箱子中的运单列表，确认后要求输入运单的数字编号
	 * @param listOrder
	 * @param boxSn 箱子编号
	 */
	private void showDialogSearchOrderBox(final List<OrderBeanCourPhone> listOrder, final String boxSn) {
		ListView listView = new ListView(this);
		// 订单数据列表
		final AdapterOrderCourPhoneDialog adapterOrderPhone = new AdapterOrderCourPhoneDialog(this, listOrder, false);
		listView.setAdapter(adapterOrderPhone);
		// The positive button's listener is attached after show(), because getButton returns null
		// before the dialog is shown.
		final AlertDialog dialogSearchOrder = new AlertDialog.Builder(this)
		.setTitle(R.string.ap_d_t_box_search)
		.setView(listView)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.ap_d_t_order_search_pos, null)
		.create();
		dialogSearchOrder.show();
		dialogSearchOrder.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The box list is dismissed rather than cancelled, so the serial dialog's cancel
				// button can show it again.
				showDialogInputSn(listOrder, dialogSearchOrder, boxSn);
				dialogSearchOrder.dismiss();
			}
		});
	}
	
	/**
	 * 输入订单的数字编号sn
	 * @param listOrder 箱子中的运单
	 * @param dialogSearchOrder 箱子运单列表对话框
	 * @param boxSn 箱子编号
	 */
	private void showDialogInputSn(final List<OrderBeanCourPhone> listOrder, final AlertDialog dialogSearchOrder, final String boxSn) {
		// Asks the courier to type a serial number from the box before the whole box is taken
		// over. The positive listener is attached after show(), so a wrong entry keeps this dialog
		// open.
		final EditText et = new EditText(this);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.ap_d_t_input_sn)
				.setView(et)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, null)
				.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// 开启输入法面板
		        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		        inputMethodManager.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);// 立即显示输入法
			}
		});
		dialog.show();
		// Cancelling here brings back the box list dialog instead of ending the flow.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				dialogSearchOrder.show();
			}
		});
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String snum = et.getText().toString().trim();
				if (!MyUtils.isEmpty(snum)) {
					// Strips leading zeros but keeps at least one character, so it matches
					// Integer.toString of getSn. Example: "007" becomes "7", and "000" becomes
					// "0".
					String sn = snum.replaceFirst("^0+(?=.)", "");
					int i = 0;
					// A match with any single order in the box is enough to accept the entire box.
					for (; i < listOrder.size(); i++) if (Integer.toString(listOrder.get(i).getSn()).equals(sn)) break;
					if (i < listOrder.size()) {// 输入正确
						rqCourBox(listOrder);
						dialogSearchOrder.cancel();
						dialog.cancel();
					} else {
						// First wrong entry stores 1. Later wrong entries add 1 while the count is
						// below 3. Once it reaches 3, the dialogs close and the number field is
						// cleared.
						if (numError.containsKey(boxSn)) {
							if (numError.get(boxSn) < 3) {
								Toast.makeText(ActPhone.this, R.string.ap_t_input_sn_error, Toast.LENGTH_SHORT).show();
								numError.put(boxSn, numError.get(boxSn) + 1);
							} else {
								Toast.makeText(ActPhone.this, R.string.ap_t_input_sn_error_too_much, Toast.LENGTH_SHORT).show();
								dialogSearchOrder.cancel();
								dialog.cancel();
								etNum.setText("");
							}
						} else {
							Toast.makeText(ActPhone.this, R.string.ap_t_input_sn_error, Toast.LENGTH_SHORT).show();
							numError.put(boxSn, 1);
						}
					}
				} else {
					Toast.makeText(ActPhone.this, R.string.ap_t_input_sn_null, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * 接手箱子中的所有运单
	 */
	private void rqCourBox(final List<OrderBeanCourPhone> listOrder) {
		// listOrder must be non-empty; rqSearchOrder only opens the box dialog when the result
		// array has items. The first order's bid identifies the box.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("editor", MainDO.getIns().getUid());
		map.put("id", listOrder.get(0).getBid());
		map.put("status", 2);
		map.put("isAcceptOrder", 1);// 接手
		String url = MyProperUtil.getUrl(this, "set_box_status");
		// Unlike rqSetStatus, the map is packed by MyUtils.packPostData before posting.
		final DhNet dhNet = new DhNet(url, MyUtils.packPostData(map));
		dhNet.doPost(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// On code 1025, each order in the box is marked 21, inserted locally and added to
				// the top of the list. Other codes are ignored.
				if (1025 == JSONUtil.getInt(response.jSON(), "code")) {// 操作成功
					for (OrderBeanCourPhone order : listOrder) {
						order.setStatus(21);
						dbOrder.insert(order);
					}
					etNum.setText("");
					orderList.addAll(0, listOrder);
					adapterOrder.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * 设置运单的新状态
	 * @param order 运单
	 * @param statusChanged 新状态
	 * @param resId 成功时的提示
	 */
	private void rqSetStatus(final OrderBeanCourPhone order, final int statusChanged, final int resId) {
		// The order id, old and new status, and editor are sent as one JSON string under the
		// "data" parameter.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("orderId",   order.getId());
		map.put("statusPre", order.getStatus());
		map.put("statusEnd", statusChanged);
		map.put("editor",    MainDO.getIns().getUid());
		JSONObject jo = new JSONObject(map);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("data", jo.toString());
		String url = MyProperUtil.getUrl(context, "set_status");
		final DhNet dhNet = new DhNet(url, params);
		dhNet.doPost(new NetTask(context) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// Code 110 is success. Only a change to 21 updates the local database and list,
				// but the resId toast is shown for any successful status change. On failure, the
				// server message is shown instead.
				if (110 == JSONUtil.getInt(response.jSON(), "code")) { // 设置成功
					if (statusChanged == 21) {// 接手成功
						order.setStatus(21);
						dbOrder.insert(order);
						orderList.add(0, order);
						etNum.setText("");// 清空已输入的编号
						adapterOrder.notifyDataSetChanged();
					}
		    		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, JSONUtil.getString(response.jSON(), "message"), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * 订单类型切换
	 */
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Both radio buttons share this listener. Reacting only to the checked one sets the
			// hint once per switch, not again for the button being unchecked.
			if (isChecked) {
				switch (buttonView.getId()) {
				case R.id.ap_rb_order:
					etNum.setHint(R.string.ap_et_hint_order);
					break;
				case R.id.ap_rb_box:
					etNum.setHint(R.string.ap_et_hint_box);
					break;
				}
			}
		}
	};
	
	/**
	 * Short toast of a string resource on this activity.
	 */
	@Override
	protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Writes to the info log under the tag "ActPhone".
	 */
	@Override
	protected void log(String msg) {
		Log.i("ActPhone", msg);
	}
}
