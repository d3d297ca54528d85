/*
 * Runs the finance tab: total income, withdrawable amount, the default payout card, and either a
 * pending-withdrawal notice or a bill waiting for confirmation. onActivityCreated injects the
 * views, hides the withdrawal controls when the config is not normal, and then fires get_income
 * and get_parse. The get_parse reply stores parseId, can and the bill time range before it calls
 * getCardDef, which sends parseId. Taps lead to card selection, whose choice comes back through
 * onActivityResult, to the bill detail screen, or to a password dialog. In normal config the
 * dialog submits a withdrawal, otherwise it marks the pending bill as checked. The callbacks share
 * parseId, cardId, card, can, pdid and isApplied.
 */
package com.vellerix.courier.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.courier.R;
import com.vellerix.courier.app.AppContext;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.app.MyUtils;
import com.vellerix.courier.finance.ActFinanceBill;
import com.vellerix.courier.finance.ActFinanceCard;
import com.vellerix.courier.utils.BbgJSONUtil;
import com.vellerix.courier.utils.MyProperUtil;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 财务
 */
public final class MainTab02Finance extends Fragment {
	
	/**
	 * These fields stay null until InjectUtil.inject runs; taps on views declared with a click
	 * value go to the method named there.
	 */
	@InjectView(id = R.id.af_wtb)
	private WdTopBar wtb;
	
	/* 收益 */
	@InjectView(id = R.id.af_tv_total)
	private TextView tvTotal;
	
	/* 账单 */
	@InjectView(id = R.id.af_v_bill_info)
	private View vBill;
    @InjectView(click = "onClickCallBack", id = R.id.af_tv_bi_detail)
	private TextView tvBillDetail;
	@InjectView(id = R.id.af_tv_bi_time_begin)
	private TextView tvBillTimeBegin;
	@InjectView(id = R.id.af_tv_bi_time_end)
	private TextView tvBillTimeEnd;
	@InjectView(id = R.id.af_tv_bi_total)
	private TextView tvBillTotal;

    @InjectView(click = "onClickCallBack", id = R.id.af_tv_bi_confirm)
	private TextView tvBillConfirm;
	
	/* 金额/密码 */
	@InjectView(id = R.id.ap_v_descr)
	private View vDescr;
	@InjectView(id = R.id.af_tv_can)
	private TextView tvCan;
	
	@InjectView(id = R.id.af_v_can)
	private View vCan;
	
	@InjectView(id = R.id.af_v_draw)
	private View vDraw;
	
	@InjectView(id = R.id.af_tv_apply)
	private TextView tvDrawApply;
	@InjectView(id = R.id.af_tv_draw)
	private EditText etDraw;
	
	/* 银行卡 */
	@InjectView(id = R.id.af_v_account)
	private View vAccount;

	@InjectView(click = "onClickCallBack", id = R.id.af_tv_card)
	private TextView btAccount;

    @InjectView(click = "onClickCallBack", id = R.id.af_bt_confirm)
	private Button btConfirm;
	
	/**
	 * Compared with the draw status from get_parse: a status below SUC shows pending UI, and below
	 * CHECKED also shows the confirm button. rqSetDrawStatus sends CHECKED.
	 */
	private final int DRAW_STATUS_CHECKED = 1;
	private final int DRAW_STATUS_SUC = 8;
	
	private final int CODE_REQUEST_CARD = 1;
	
	private long parseId;	// 账户 ID
	private long timeBegin;
	private long timeEnd;
	/**
	 * -1 means no card is known yet; the confirm tap checks for it before asking for the password.
	 */
	private long cardId = -1;	// itemId: 默认card
	private String card;
	/**
	 * drawApply compares the entered amount with this value directly, so both must be in the same
	 * integer unit.
	 */
	private int can;
	
	/**
	 * Set only on the non-normal pending path and sent by rqSetDrawStatus; it stays null until
	 * get_parse provides it.
	 */
	private Long pdid;	// 提现记录 id
	
	/**
	 * Set once a withdrawal is pending or accepted; it makes a later confirm tap show the
	 * duplicate notice instead of the password dialog.
	 */
	private boolean isApplied = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.act_finance, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Injection must come before initView, which touches the injected views.
		InjectUtil.inject(this);
		initView();
		// Both requests are asynchronous and their replies may arrive in either order; each one
		// updates only its own views.
		getIncome();
		getParse();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The card is replaced only on RESULT_OK; a missing extra falls back to -1, which counts
		// as no card.
		if (requestCode == CODE_REQUEST_CARD && resultCode == Activity.RESULT_OK) {
			cardId = data.getLongExtra("cardId", -1);
			card = data.getStringExtra("card");
			btAccount.setText(card);
		}
	}
	
	private void initView() {
		/* 设置标题 */
		wtb.setText(R.string.title_tab_02);
		wtb.setGoneBack();
		
		// With a non-normal config the amount, withdrawal and account views are hidden for good;
		// that mode uses the bill panel shown from get_parse instead.
		if (!AppContext.config.isNormal()) {
			vDescr.setVisibility(View.GONE);
			btConfirm.setVisibility(View.GONE);

			vCan.setVisibility(View.GONE);
			vDraw.setVisibility(View.GONE);
			vAccount.setVisibility(View.GONE);
		}
	}
	
	public void onClickCallBack(View v) {
		switch (v.getId()) {
		case R.id.af_tv_card:
			Intent intent = new Intent(getContext(), ActFinanceCard.class);
			intent.putExtra("parseId", parseId);
			startActivityForResult(intent, CODE_REQUEST_CARD);
			break;
			
		case R.id.af_bt_confirm:
			// The duplicate check comes first, so a user who has already applied sees the notice
			// even when a card is set.
			if (isApplied) {
				showDialogApplyDuplicate();
			} else if (cardId != -1) {
				showDialogPasswd();
			} else {
				showDialogNoCard();
			}
			break;
			
		case R.id.af_tv_bi_detail:
			goToBill(true);
			break;
			
		// No card check here: with a non-normal config the password dialog leads to
		// rqSetDrawStatus, not to a withdrawal.
		case R.id.af_tv_bi_confirm:
			showDialogPasswd();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * 重复申请提示
	 */
	private void showDialogApplyDuplicate() {
		new AlertDialog.Builder(getContext())
			.setTitle(R.string.dialog_alert)
			.setMessage(R.string.af_t_draw_duplicate)
			.setPositiveButton(R.string.confirm, null)
			.create().show();
	}
	
	/**
	 * 没有默认卡
	 */
	private void showDialogNoCard() {
		new AlertDialog.Builder(getContext())
			.setTitle(R.string.dialog_alert)
			.setMessage(R.string.af_dm_no_card)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					/* 编辑银行卡 */
					Intent intent = new Intent(getContext(), ActFinanceCard.class);
					intent.putExtra("parseId", parseId);
					startActivityForResult(intent, CODE_REQUEST_CARD);
				}
			})
			.create().show();
	}
	
	/**
	 * 查询账单
	 * 
	 * @param isDetail 是否是详细账单
	 */
	private void goToBill(boolean isDetail) {
		Intent intentBill = new Intent(getContext(), ActFinanceBill.class);
		intentBill.putExtra(ActFinanceBill.INTENT_EXTRA_PID, parseId);
		intentBill.putExtra(ActFinanceBill.INTENT_EXTRA_TIME_BEGIN, timeBegin);
		intentBill.putExtra(ActFinanceBill.INTENT_EXTRA_TIME_END, timeEnd);
		intentBill.putExtra(ActFinanceBill.INTENT_EXTRA_IS_DETAIL, isDetail);
		startActivity(intentBill);
	}
	
	/**
	 * 获得可体现金额
	 */
	private void getIncome() {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", MainDO.getIns().getUid());
		map.put("type", 0);
		
		String url = MyProperUtil.getUrl(getContext(), "get_income");
		new DhNet(url, map).doGet(new NetTask(getContext()) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (BbgJSONUtil.isSuc(response)) {
					JSONArray array = BbgJSONUtil.getJSONArray(response.jSON(), "data");
					// The total is shown only when the array has exactly one element; an empty or
					// longer array leaves tvTotal unchanged.
					if (array.length() == 1) {
						JSONObject joWx = BbgJSONUtil.getJSONObjectAt(array, 0);
						tvTotal.setText(MyUtils.getRealValue(BbgJSONUtil.getInt(joWx, "num")));
					}
				}
				
			}
			
		});
	}
	
	/**
	 * 获取账户信息: 账户 ID、可提现金额、账目时间与待处理的提现
	 */
	private void getParse() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("uid", MainDO.getIns().getUid());
		map.put("type", 0);
		
		String url = MyProperUtil.getUrl(getContext(), "get_parse");
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(getContext()) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				JSONObject json = response.jSON();
				// Only code 36 is handled; any other reply leaves parseId, can and the times at
				// their initial values and never fetches the card.
				if (JSONUtil.getInt(json, "code") == 36) {
					JSONObject jo = JSONUtil.getJSONObject(json, "data");
					parseId = JSONUtil.getLong(jo, "parseId");
					can = BbgJSONUtil.getInt(jo, "can", 0);
					tvCan.setText(MyUtils.getRealValue(can));
					timeBegin = BbgJSONUtil.getLong(jo, "timeBegin", 0);
					timeEnd = BbgJSONUtil.getLong(jo, "timeEnd", 0);
					// Called here and not from onActivityCreated because it needs the parseId that
					// was just stored.
					getCardDef();
					
					// 未到账: 正常配置下显示申请信息, 否则显示待确认的账目
					int status = BbgJSONUtil.getInt(jo, "status", DRAW_STATUS_SUC);
					// A missing status defaults to DRAW_STATUS_SUC and shows nothing pending.
					// Example: status 0 shows the pending UI and, in non-normal config, the
					// confirm button; status 1 shows the bill without the button; 8 or more shows
					// neither.
					if (status < DRAW_STATUS_SUC) {
						tvBillDetail.setVisibility(View.VISIBLE);
						int drawNum = BbgJSONUtil.getInt(jo, "drawNum", 0);
						if (AppContext.config.isNormal()) {
							tvDrawApply.setText(getDrawApplyInfo(MyUtils.formatDate(timeEnd),
																BbgJSONUtil.getString(jo, "drawCard"),
																drawNum,
																BbgJSONUtil.getInt(jo, "fee", 0)));
							tvDrawApply.setVisibility(View.VISIBLE);
							isApplied = true;
						} else {
							vBill.setVisibility(View.VISIBLE);
							pdid = BbgJSONUtil.getLong(jo, "pdid");
							// A timeBegin of 0 shows the af_begin label instead of a formatted
							// date.
							if (timeBegin > 0) {
								tvBillTimeBegin.setText(MyUtils.formatDate(timeBegin));
							} else {
								tvBillTimeBegin.setText(R.string.af_begin);
							}
							tvBillTimeEnd.setText(MyUtils.formatDate(timeEnd));
							tvBillTotal.setText(MyUtils.getRealValue(drawNum));
							if (status < DRAW_STATUS_CHECKED) {
								tvBillConfirm.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
			
		});
	}
	
	/**
	 * 获取默认银行卡
	 */
	private void getCardDef() {
		if (AppContext.config.isNormal()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("account", parseId);
			String url = MyProperUtil.getUrl(getContext(), "get_card_def");
			
			DhNet dhNet = new DhNet(url, map);
			dhNet.doGet(new NetTask(getContext()) {
				@Override
				public void doInUI(Response response, Integer transfer) {
					JSONObject json = response.jSON();
					int code = JSONUtil.getInt(json, "code");
					// Only code 794 is handled; a reply with no data object means there is no
					// default card, so the user is asked to add one.
					if (code == 794) {
						JSONObject jo = JSONUtil.getJSONObject(json, "data");
						if (jo != null) {
							cardId = JSONUtil.getLong(jo, "id");
							
							/* 设置默认 */
							StringBuffer cardInfo = new StringBuffer(BbgJSONUtil.getString(jo, "no"));
							// The company is optional; without it the label is just the card
							// number.
							String company = BbgJSONUtil.getString(jo, "company");
							if (company != null) cardInfo.append("\n").append(company);
							
							card = cardInfo.toString();
							btAccount.setText(card);
						} else {
							showDialogNoCard();
						}
					}
				}
				
			});
		}
	}
	
	/**
	 * 申请提现
	 */
	private void drawApply(String passwd) {
		// A null result counts as no amount entered.
		final Integer drawNum = MyUtils.getIntValue(etDraw);
		if (drawNum == null) {
			toast(R.string.af_t_draw_null);
			etDraw.requestFocus();
		} else if (drawNum > can) {
			toast(R.string.af_t_draw_too_much);
			etDraw.requestFocus();
		} else {
			Map<String, Object> map = new HashMap<String, Object>();
			// The password, amount, user id and card go under the server's generic params keys.
			map.put("params4", cardId);	// 默认银行卡
			map.put("params", passwd);
			map.put("params1", drawNum);
			map.put("params2", MainDO.getIns().getUid());
			String url = MyProperUtil.getUrl(getContext(), "draw_apply");
			
			DhNet dhNet = new DhNet(url, MyUtils.packPostData(map));
			dhNet.doPostInDialog(getResources().getString(R.string.apply), new NetTask(getContext()) {
				@Override
				public void doInUI(Response response, Integer transfer) {
					JSONObject json = response.jSON();
					int code = JSONUtil.getInt(json, "code");
					// On code 786 the notice is built with the current time and the fee read from
					// "data" (0 if absent), and the amount field stops taking focus; the server's
					// message is toasted whatever the code.
					if (code == 786) {
						isApplied = true;
						String drawApply = getDrawApplyInfo(MyUtils.formatDate(System.currentTimeMillis()),
															card,
															drawNum,
															BbgJSONUtil.getInt(response.jSON(), "data", 0));
						tvDrawApply.setText(drawApply);
						tvDrawApply.setVisibility(View.VISIBLE);
						etDraw.setFocusable(false);
					}
					Toast.makeText(getContext(), JSONUtil.getString(json, "message"), Toast.LENGTH_LONG).show();
				}
				
			});
		}
	}
	
	/**
	 * Joins the five af_tv_draw resource fragments around the time, card, amount and fee; amount
	 * and fee both go through MyUtils.getRealValue.
	 */
	private String getDrawApplyInfo(String drawTime, String drawCard, int drawNum, int fee) {
		Resources resources = getResources();
		
		StringBuffer drawApplyInfo = new StringBuffer(resources.getString(R.string.af_tv_draw1));
		drawApplyInfo.append(drawTime)
					 .append(resources.getString(R.string.af_tv_draw2))
					 .append(drawCard)
					 .append(resources.getString(R.string.af_tv_draw3))
					 .append(MyUtils.getRealValue(drawNum))
					 .append(resources.getString(R.string.af_tv_draw4))
					 .append(MyUtils.getRealValue(fee))
					 .append(resources.getString(R.string.af_tv_draw5));
		
		return drawApplyInfo.toString();
	}
	
	/**
	 * Marks the pending withdrawal pdid as checked, with the current user as editor; only a 615
	 * reply hides the confirm button and shows the server message.
	 */
	private void rqSetDrawStatus() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("pdid", pdid);
		map.put("status", DRAW_STATUS_CHECKED);
		map.put("editor", MainDO.getIns().getUid());
		String url = MyProperUtil.getUrl(getContext(), "set_draw_status");
		
		DhNet dhNet = new DhNet(url, MyUtils.packPostData(map));
		dhNet.doPost(new NetTask(getContext()) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (BbgJSONUtil.checkCode(response, 615)) {
					tvBillConfirm.setVisibility(View.GONE);
					Toast.makeText(getContext(), BbgJSONUtil.getString(response.jSON(), "message"), Toast.LENGTH_SHORT).show();
				}
			}
			
		});
	}
	
	@SuppressLint("HandlerLeak")
	private void showDialogPasswd() {
		// suc gets a JSONObject carrying "passwd"; the non-normal branch does not use it.
		MyUtils.showDialogPasswd(getContext(), new CallbackBbg() {
			@Override
			public void suc(Object jo) {
				if (AppContext.config.isNormal()) {
					drawApply(BbgJSONUtil.getString((JSONObject) jo, "passwd"));
				} else {
					rqSetDrawStatus();
				}
			}
		});
	}
	
	/**
	 * Short toast of a string resource.
	 */
	private void toast(int resId) {
		Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
	}
	
}
