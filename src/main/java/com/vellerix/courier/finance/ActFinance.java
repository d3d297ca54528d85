/*
 * Shows the courier's account balance and either takes a new withdrawal request or, when the
 * config is not normal, shows the pending withdrawal and lets the user confirm it was received.
 * onCreate calls initView, which hides the withdrawal controls outside normal mode, then getParse,
 * which loads the account and fills parseId, can, the time range and the pending status. In normal
 * mode getParse then calls getCardDef to fill the default card; ActFinanceCard can replace it
 * through onActivityResult. The confirm buttons open a password dialog whose success leads to
 * drawApply in normal mode or rqSetDrawStatus otherwise.
 */
package com.vellerix.courier.finance;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.courier.R;
import com.vellerix.courier.app.AppContext;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.app.MyUtils;
import com.vellerix.courier.utils.BbgJSONUtil;
import com.vellerix.courier.utils.MyProperUtil;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

/**
 * 帐目界面.
 */
public final class ActFinance extends BaseAct {

	/** 提现状态：已确认. */
	private final int DRAW_STATUS_CHECKED = 1;
	/** 提现状态：打款成功. */
	private final int DRAW_STATUS_SUC = 8;

	/** 发起请求码：提现 卡列表. */
	private final int CODE_REQUEST_CARD = 1;

	/** 上方标题栏. */
	@InjectView(id = R.id.af_wtb)
	private WdTopBar wtb;

	/** 说明控件. */
	@InjectView(id = R.id.ap_v_descr)
	private View vDescr;
	/** 文字：我的账户余额. */
	@InjectView(id = R.id.af_tv_total)
	private TextView tvTotal;
	/** 可提现余额控件. */
	@InjectView(id = R.id.af_v_can)
	private View vCan;
	/** 文字：可提现余额. */
	@InjectView(id = R.id.af_tv_can)
	private TextView tvCan;

	/** 输入框：提现. */
	@InjectView(id = R.id.af_v_draw)
	private View vDraw;
	/** 编辑框：提现 金额. */
	@InjectView(id = R.id.af_tv_draw)
	private EditText etDraw;

	/** 文字：银行卡. */
	@InjectView(id = R.id.af_v_account)
	private View vAccount;
	@InjectView(id = R.id.af_tv_card, click = "onClickCallBack")
	private TextView btAccount;

	/** 按钮：确定，提交提现申请. */
	@InjectView(id = R.id.af_bt_confirm, click = "onClickCallBack")
	private Button btConfirm;

	/** 帐目明细控件. */
	@InjectView(id = R.id.af_v_bill_info)
	private View vBill;
	/** 文字：提现申请信息. */
	@InjectView(id = R.id.af_tv_apply)
	private TextView tvDrawApply;
	/** 文字：明细时间范围（开始）. */
	@InjectView(id = R.id.af_tv_bi_time_begin)
	private TextView tvBillTimeBegin;
	/** 文字：明细时间范围（结束）. */
	@InjectView(id = R.id.af_tv_bi_time_end)
	private TextView tvBillTimeEnd;
	/** 文字：明细金额. */
	@InjectView(id = R.id.af_tv_bi_total)
	private TextView tvBillTotal;
	/** 文字：明细按钮. */
	@InjectView(id = R.id.af_tv_bi_detail, click = "onClickCallBack")
	private TextView tvBillDetail;
	/** 文字：确认按钮. */
	@InjectView(id = R.id.af_tv_bi_confirm, click = "onClickCallBack")
	private TextView tvBillConfirm;

	/** 账户id. */
	private long parseId;

	/** 可提现余额. */
	private int can;

	/** 提现 cardId. */
	private long cardId = -1;
	/** 提现 账户信息. */
	private String card;
	/** 待提现明细 主键id. */
	private Long pdid;
	/** 账目明细时间 开始. */
	private long timeBegin;
	/** 账目明细时间 截止. */
	private long timeEnd;

	/** 是否已经申请 标识. */
	private boolean isApplied = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_finance);

		initView();
		getParse();
	}

	/**
	 * 与卡列表界面（仅用于提现）通信.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the card list launched with CODE_REQUEST_CARD is handled;
		// other results leave the current card unchanged.
		if (requestCode != CODE_REQUEST_CARD || resultCode != RESULT_OK) {
			return;
		}
		// The -1 default keeps the "no card" sentinel that the confirm click checks before asking
		// for a password.
		cardId = data.getLongExtra("cardId", -1);
		card = data.getStringExtra("card");
		btAccount.setText(card);
	}

	/**
	 * 初始化界面.
	 */
	private void initView() {
		wtb.setTextRight(R.string.af_tv_bill, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToBill(false);
			}
		});

		// Outside normal mode the screen is read-only for withdrawals; getParse shows the bill
		// block (vBill) there instead.
		if (!AppContext.config.isNormal()) {
			vDescr.setVisibility(View.GONE);
			btConfirm.setVisibility(View.GONE);
			vCan.setVisibility(View.GONE);
			vDraw.setVisibility(View.GONE);
			vAccount.setVisibility(View.GONE);
		}
	}

	/**
	 * 点击事件 回调.
	 */
	public void onClickCallBack(View v) {
		switch (v.getId()) {
		case R.id.af_tv_card:
			Intent intent = new Intent(this, ActFinanceCard.class);
			intent.putExtra("parseId", parseId);
			startActivityForResult(intent, CODE_REQUEST_CARD);
			break;
		case R.id.af_bt_confirm:
			// isApplied is set when getParse finds an unpaid withdrawal or after drawApply
			// succeeds, so a second application is refused here before any password prompt.
			if (isApplied) {
				showDialogApplyDuplicate();
			} else {
				// cardId stays -1 until getCardDef or the card list supplies one, so the user is
				// sent to pick a card first.
				if (cardId != -1) {
					showDialogPasswd();
				} else {
					showDialogNoCard();
				}
			}
			break;
		case R.id.af_tv_bi_detail:
			goToBill(true);
			break;
		case R.id.af_tv_bi_confirm:
			// This button is only made visible outside normal mode, so the password dialog here
			// ends in rqSetDrawStatus.
			showDialogPasswd();
			break;
		default:
			break;
		}
	}

	/**
	 * 提示重复申请 弹出框.
	 */
	private void showDialogApplyDuplicate() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
				.setMessage(R.string.af_t_draw_duplicate)
				.setPositiveButton(R.string.confirm, null).create().show();
	}

	/**
	 * 弹出 无卡提示 弹出框.
	 */
	private void showDialogNoCard() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
				.setMessage(R.string.af_dm_no_card)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(ActFinance.this,
								ActFinanceCard.class);
						intent.putExtra("parseId", parseId);
						startActivityForResult(intent, CODE_REQUEST_CARD);
					}
				}).create().show();
	}

	/**
	 * 进入 账目明细界面.
	 */
	private void goToBill(boolean isDetail) {
		// timeBegin and timeEnd come from the getParse response; if it has not arrived yet both
		// are 0, and ActFinanceBill then hides its previous-period button because timeEnd is 0.
		Intent intentBill = new Intent(this, ActFinanceBill.class);
		intentBill.putExtra(ActFinanceBill.INTENT_EXTRA_PID, parseId);
		intentBill.putExtra(ActFinanceBill.INTENT_EXTRA_TIME_BEGIN, timeBegin);
		intentBill.putExtra(ActFinanceBill.INTENT_EXTRA_TIME_END, timeEnd);
		intentBill.putExtra(ActFinanceBill.INTENT_EXTRA_IS_DETAIL, isDetail);
		startActivity(intentBill);
	}

	/**
	 * 获取账户信息.
	 */
	private void getParse() {
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("uid", MainDO.getIns().getUid());
		map.put("type", 0);

		String url = MyProperUtil.getUrl(this, "get_parse");
		DhNet dhNet = new DhNet(url, MyUtils.packPostData(map));
		dhNet.doPost(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {

				JSONObject jsonObject = response.jSON();
				// Any other response code leaves every field at its default: parseId 0, can 0, no
				// card request and no pending block.
				if (JSONUtil.getInt(jsonObject, "code") == 36) {
					JSONObject jData = JSONUtil.getJSONObject(jsonObject, "data");

					String money = getResources().getString(R.string.currency);

					parseId = JSONUtil.getLong(jData, "parseId");
					tvTotal.setText(new StringBuilder(money).append(MyUtils.getRealValue(BbgJSONUtil.getInt(jData, "num"))));

					// A missing "can" gives 0, so drawApply rejects every positive amount.
					can = BbgJSONUtil.getInt(jData, "can", 0);
					tvCan.setText(new StringBuilder(money).append(MyUtils.getRealValue(can)));

					// 已到账
					int status = BbgJSONUtil.getInt(jData, "status", DRAW_STATUS_SUC);
					timeEnd = BbgJSONUtil.getLong(jData, "timeEnd", 0);
					timeBegin = BbgJSONUtil.getLong(jData, "timeBegin", 0);

					// getCardDef is started from inside this callback rather than from onCreate
					// because it sends parseId, which is only known once this response has been
					// read.
					if (AppContext.config.isNormal()) {
						// 获取卡信息
						getCardDef();
					}
					// A status below 8 marks a withdrawal not yet paid. For example, status 0
					// outside normal mode shows the bill block and the confirm button (0 < 1),
					// while status 1 shows the block without it.
					if (status < DRAW_STATUS_SUC) {
						tvBillDetail.setVisibility(View.VISIBLE);
						int drawNum = BbgJSONUtil.getInt(jData, "drawNum", 0);
						if (AppContext.config.isNormal()) {
							String drawApply = getDrawApplyInfo(MyUtils.formatDate(timeEnd),
									BbgJSONUtil.getString(jData, "drawCard"),
									drawNum,
									BbgJSONUtil.getInt(jData, "fee", 0));
							tvDrawApply.setText(drawApply);
							// Marking the request as applied makes the confirm button show the
							// duplicate dialog instead of submitting again.
							isApplied = true;
							tvDrawApply.setVisibility(View.VISIBLE);
						} else {
							vBill.setVisibility(View.VISIBLE);

							// pdid is kept only for rqSetDrawStatus, which sends it back when
							// receipt is confirmed.
							pdid = BbgJSONUtil.getLong(jData, "pdid");
							// A timeBegin of 0 means the range has no start, so the af_begin text
							// is shown instead of a formatted date.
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
	 * 获取卡信息.
	 */
	private void getCardDef() {
		// The repeated mode check makes this method do nothing outside normal mode, whoever calls
		// it.
		if (AppContext.config.isNormal()) {
			Map<String, Object> map = new HashMap<String, Object>();

			map.put("account", parseId);

			String url = MyProperUtil.getUrl(this, "get_card_def");
			// Unlike the POST requests in this class, this GET sends the map as-is, without
			// MyUtils.packPostData.
			DhNet dhNet = new DhNet(url, map);
			dhNet.doGet(new NetTask(this) {

				@Override
				public void doInUI(Response response, Integer transfer) {

					JSONObject jObj = response.jSON();
					// A 794 response with null data means the account has no default card, so the
					// user is prompted to add one; other codes change nothing.
					if (JSONUtil.getInt(jObj, "code") == 794) {
						JSONObject jData = JSONUtil.getJSONObject(jObj, "data");
						if (jData != null) {
							cardId = JSONUtil.getLong(jData, "id");

							// no
							StringBuffer cardInfo = new StringBuffer(BbgJSONUtil.getString(jData, "no"));

							// company
							String company = BbgJSONUtil.getString(jData, "company");
							// The card label is the "no" value, then the company on a second line
							// when present; the same text is reused later in the apply summary.
							if (company != null) {
								cardInfo.append("\n").append(company);
							}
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
	 * 提交提现申请.
	 * 
	 * @param passwd
	 *            密码.
	 */
	private void drawApply(Object passwd) {
		final Integer drawNum = MyUtils.getIntValue(etDraw);

		// A null from MyUtils.getIntValue is treated as no amount entered; the request is not sent
		// and focus returns to the field.
		if (drawNum == null) {
			toast(R.string.af_t_draw_null);
			etDraw.requestFocus();
			return;
		}
		// The entered amount is compared directly with can from getParse. For example, with can
		// 500 an entry of 600 is refused and no request is made.
		if (drawNum > can) {
			toast(R.string.af_t_draw_too_much);
			etDraw.requestFocus();
			return;
		}

		Map<String, Object> map = new HashMap<String, Object>();

		// The request uses positional keys: params4 is the card, params the password, params1 the
		// amount and params2 the user id.
		map.put("params4", cardId);
		map.put("params", passwd);

		// 提现金额
		map.put("params1", drawNum);
		map.put("params2", MainDO.getIns().getUid());

		String url = MyProperUtil.getUrl(this, "draw_apply");
		DhNet dhNet = new DhNet(url, MyUtils.packPostData(map));
		dhNet.doPostInDialog(
				getResources().getString(R.string.apply), new NetTask(this) {
					@Override
					public void doInUI(Response response, Integer transfer) {
						JSONObject jsonObject = response.jSON();
						// On 786 the summary is built locally from the current time, the card
						// label, the entered amount and a fee read from "data" (0 if absent), and
						// the amount field stops taking focus.
						if (JSONUtil.getInt(jsonObject, "code") == 786) {
							isApplied = true;
							String drawApply = getDrawApplyInfo(MyUtils.formatDate(System.currentTimeMillis()),
									card,
									drawNum,
									BbgJSONUtil.getInt(response.jSON(), "data", 0));
							tvDrawApply.setText(drawApply);
							tvDrawApply.setVisibility(View.VISIBLE);
							etDraw.setFocusable(false);
						}
						// The server's message is shown whatever the code, so failures are
						// reported through this toast too.
						Toast.makeText(ActFinance.this,
								JSONUtil.getString(jsonObject, "message"),
								Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * 返回 提现申请信息.
	 * 
	 * @param drawTime
	 *            提现申请时间
	 * @param drawCard
	 *            提现卡信息
	 * @param drawNum
	 *            提现金额
	 * @param fee
	 *            手续费金额
	 * @return 申请信息
	 */
	private String getDrawApplyInfo(String drawTime, String drawCard, int drawNum, int fee) {
		// The summary alternates five string resources with four values: draw1, time, draw2, card,
		// draw3, amount, draw4, fee, draw5.
		Resources resources = getResources();

		StringBuffer drawApplyInfo = new StringBuffer(resources.getString(R.string.af_tv_draw1));
		drawApplyInfo.append(drawTime).append(resources.getString(R.string.af_tv_draw2));
		drawApplyInfo.append(drawCard).append(resources.getString(R.string.af_tv_draw3));
		drawApplyInfo.append(MyUtils.getRealValue(drawNum)).append(resources.getString(R.string.af_tv_draw4));
		drawApplyInfo.append(MyUtils.getRealValue(fee)).append(resources.getString(R.string.af_tv_draw5));

		return drawApplyInfo.toString();
	}

	/**
	 * 向服务端 发送 已确认到账 信息.
	 */
	private void rqSetDrawStatus() {
		Map<String, Object> map = new HashMap<String, Object>();

		// pdid is null unless getParse ran its non-normal branch; status is sent as
		// DRAW_STATUS_CHECKED (1) and the editor is the current user.
		map.put("pdid", pdid);
		map.put("status", DRAW_STATUS_CHECKED);
		map.put("editor", MainDO.getIns().getUid());

		String url = MyProperUtil.getUrl(this, "set_draw_status");
		DhNet dhNet = new DhNet(url, MyUtils.packPostData(map));
		dhNet.doPost(new NetTask(this) {

			@Override
			public void doInUI(Response response, Integer transfer) {
				// On 615 the confirm button is hidden so receipt cannot be confirmed a second time
				// from this screen.
				if (BbgJSONUtil.checkCode(response, 615)) {
					tvBillConfirm.setVisibility(View.GONE);
					Toast.makeText(ActFinance.this, BbgJSONUtil.getString(response.jSON(), "message"), Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	/**
	 * 显示 输入密码弹出框.
	 */
	@SuppressLint("HandlerLeak")
	private void showDialogPasswd() {
		// The dialog's success callback receives a JSONObject carrying "passwd"; only the
		// normal-mode branch uses it.
		MyUtils.showDialogPasswd(this, new CallbackBbg() {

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

}
