/*
 * Lists bill entries for a chosen time range, fetched from the server under the account id passed
 * in by ActFinance. In detail mode it loads only the caller's range. Otherwise radio buttons pick
 * today, yesterday, the current period, the previous period or a custom range entered in wdq. wdq
 * is both the custom date picker and a cache of results keyed by begin and end, which
 * rqGetBillList checks before any request. Long-pressing an entry opens its detail list.
 */
package com.vellerix.courier.finance;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;

import com.seldevan.common.activity.BaseAct;
import com.vellerix.courier.R;
import com.vellerix.courier.app.MyUtils;
import com.vellerix.courier.utils.BbgJSONUtil;
import com.vellerix.courier.utils.MyProperUtil;
import com.vellerix.courier.widget.WdQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;

/**
 * 帐目明细 界面.
 */
public class ActFinanceBill extends BaseAct {

	/** intent参数 key：账户id. */
	public static final String INTENT_EXTRA_PID = "A";
	/** intent参数 key：时间戳 开始. */
	public static final String INTENT_EXTRA_TIME_BEGIN = "C";
	/** intent参数 key：时间戳 结束. */
	public static final String INTENT_EXTRA_TIME_END = "B";
	/** intent参数 key：是否显示 明细. */
	public static final String INTENT_EXTRA_IS_DETAIL = "D";

	/** RG：选择查询时间范围. */
	@InjectView(id = R.id.afi_rg)
	private View rg;
	/** RB：时间 今日. */
	@InjectView(id = R.id.afi_rb_today)
	private RadioButton rbToday;
	/** RB：时间 昨日. */
	@InjectView(id = R.id.afi_rb_yest)
	private RadioButton rbYest;
	/** RB：本期. */
	@InjectView(id = R.id.afi_rb_period_cur)
	private RadioButton rbPeriodCur;
	/** RB：上期. */
	@InjectView(id = R.id.afi_rb_period_pre)
	private RadioButton rbPeriodPre;
	/** RB：自定义. */
	@InjectView(id = R.id.afi_rb_custom)
	private RadioButton rbCustom;
	/** 选择日期控件. */
	@InjectView(id = R.id.afi_wdq)
	private WdQuery wdq;

	/** LV：帐目明细. */
	@InjectView(id = R.id.afb_lv)
	private ListView lvBill;

	/** 数据源：帐目明细. */
	private List<BeanItemBill> listBill;
	/** 适配器：帐目明细. */
	private AdapterBill adapterBill;

	/** intent参数：时间戳 开始. */
	private long timeBegin;
	/** intent参数：时间戳 结束. */
	private long timeEnd;
	/** 字段：当前时间. */
	private long now;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_finance_bill);

		// Both values default to 0 when the caller sent none. timeBegin starts the previous period
		// and timeEnd ends it, which also makes timeEnd the start of the current period.
		timeBegin = getIntent().getLongExtra(INTENT_EXTRA_TIME_BEGIN, 0);
		timeEnd = getIntent().getLongExtra(INTENT_EXTRA_TIME_END, 0);

		// set List
		initView();
	}

	/**
	 * 初始化界面.
	 */
	private void initView() {
		listBill = new ArrayList<BeanItemBill>();
		adapterBill = new AdapterBill(this, listBill);
		lvBill.setAdapter(adapterBill);
		lvBill.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				showDialogDetail(listBill.get(position));
				return true;
			}
		});

		// Detail mode loads the single range passed in by the caller. It hides the range buttons,
		// attaches no radio listeners and leaves now at 0.
		if (getIntent().getBooleanExtra(INTENT_EXTRA_IS_DETAIL, false)) {
			rg.setVisibility(View.GONE);
			rqGetBillList(timeBegin, timeEnd);
		} else {

			// now is taken once, so the today and current-period ranges end at screen creation,
			// not at the time of the tap; using the same end each time also lets the cache in wdq
			// match repeat taps.
			now = System.currentTimeMillis();

			wdq.setOnQueryListener(new WdQuery.OnQueryListener() {

				@Override
				public void query() {
					// Uses the cached result for wdq's current range when there is one, and
					// otherwise requests that range.
					@SuppressWarnings("unchecked")
					List<BeanItemBill> listBillForShow = (List<BeanItemBill>) wdq.getQueryRsCur();
					if (listBillForShow == null) {
						rqGetBillList(wdq.getTimeBegin(), wdq.getTimeEnd());
					} else {
						showBillList(listBillForShow);
					}
				}
			});
			rbToday.setOnCheckedChangeListener(onCheckedChangeListener);
			rbYest.setOnCheckedChangeListener(onCheckedChangeListener);
			rbPeriodCur.setOnCheckedChangeListener(onCheckedChangeListener);
			// With no previous-period end there is no previous period to show, so its button is
			// hidden and gets no listener.
			if (timeEnd == 0) {
				rbPeriodPre.setVisibility(View.GONE);
			} else {
				rbPeriodPre.setOnCheckedChangeListener(onCheckedChangeListener);
			}
			rbCustom.setOnCheckedChangeListener(onCheckedChangeListener);
		}
	}

	/**
	 * RB状态改变行为.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Switching buttons also fires for the button being unchecked; only the newly checked
			// one triggers a load.
			if (!isChecked) {
				return;
			}

			if (buttonView.getId() != R.id.afi_rb_custom) {
				wdq.setVisibility(View.GONE);
				switch (buttonView.getId()) {
				case R.id.afi_rb_today:
					rqGetBillList(MyUtils.getTodayBegin(), now);
					break;
				case R.id.afi_rb_yest:
					long today = MyUtils.getTodayBegin();
					// Yesterday is the 86400000 ms (24 h) before today's start. With today
					// starting at T, the range is T - 86400000 to T - 1, ending just before today.
					rqGetBillList(today - 86400000L, today - 1);
					break;
				case R.id.afi_rb_period_cur:
					rqGetBillList(timeEnd, now);
					break;
				case R.id.afi_rb_period_pre:
					rqGetBillList(timeBegin, timeEnd);
					break;
				default:
					break;
				}
			} else {
				wdq.setVisibility(View.VISIBLE);
				// The custom range shows its last result if wdq already ran a query, or an empty
				// list until the user queries.
				if (wdq.isQueried()) {
					showBillList((List<BeanItemBill>) wdq.getQueryRsCur());
				} else {
					listBill.clear();
					adapterBill.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * 显示 数据源中 帐目明细数据.
	 */
	private void showBillList(List<BeanItemBill> listBillForShow) {
		// listBill is the list the adapter holds, so it is refilled in place rather than replaced.
		listBill.clear();
		listBill.addAll(listBillForShow);
		adapterBill.notifyDataSetChanged();
	}

	/**
	 * 向服务器 请求指定时间段 内 帐目明细数据.
	 */
	private void rqGetBillList(final long timeBegin, final long timeEnd) {

		@SuppressWarnings("unchecked")
		List<BeanItemBill> listBillForShow = (List<BeanItemBill>) wdq.getQueryRs(timeBegin, timeEnd);
		// A cached result for exactly this begin and end is shown without a network call.
		if (listBillForShow != null) {
			showBillList(listBillForShow);
			return;
		}

		Map<String, Object> map = new HashMap<String, Object>();

		// A missing account id is sent as 0.
		map.put("pid", getIntent().getLongExtra(INTENT_EXTRA_PID, 0));
		map.put("timeBegin", timeBegin);
		map.put("timeEnd", timeEnd);
		map.put("needDetail", false);

		String url = MyProperUtil.getUrl(this, "get_bill_list");
		DhNet dhNet = new DhNet(url, map);
		dhNet.doGetInDialog(new NetTask(this) {

			@Override
			public void doInUI(Response response, Integer transfer) {
				// A failed response leaves the list as it was and caches nothing.
				if (!BbgJSONUtil.isSuc(response)) {
					return;
				}

				JSONArray jBills = BbgJSONUtil.getJSONArray(response.jSON(), "data");
				int len = jBills.length();
				List<BeanItemBill> listBillForShow = new ArrayList<BeanItemBill>(len);
				// Entries are added from the last JSON element to the first, so the list shows
				// them in reverse server order.
				for (int i = len - 1; i > -1; i--) {
					listBillForShow.add(new BeanItemBill(BbgJSONUtil.getJSONObjectAt(jBills, i)));
				}

				// Results are cached in wdq under their exact begin and end. A later request for
				// the same range is answered without a network call.
				wdq.saveQueryRs(timeBegin, timeEnd, listBillForShow);
				showBillList(listBillForShow);
			}
		});
	}

	/**
	 * 显示 帐目明细详情弹出框.
	 */
	private void showDialogDetail(BeanItemBill itemBill) {
		// Entries with no detail list get a toast instead of a dialog; the dialog reuses
		// AdapterBill to show the detail entries.
		if (itemBill.getListDetail() != null) {
			new AlertDialog.Builder(this).setTitle(R.string.afb_dt_detail)
					.setAdapter(new AdapterBill(this, itemBill.getListDetail()), null)
					.setPositiveButton(R.string.confirm, null).create().show();
		} else {
			toast(R.string.afb_t_no_detail);
		}
	}
}
