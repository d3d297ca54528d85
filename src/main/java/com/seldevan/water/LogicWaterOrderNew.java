/*
 * Keeps one shared list of new water orders for a pull-to-refresh list. A full reload fills the
 * list first, and a background looper thread then polls for later messages every 47 seconds, or at
 * once when a push arrives. rqGetNew runs on that thread and passes each JSON answer to the main
 * handler, which merges it through parse and addToList so the list stays newest message first and
 * cancelled orders drop out. A footer button fetches all current orders and appends any missing
 * ones, at most once per hour. getIns must first run on the UI thread, and bindView must run
 * before polling or refresh, because it sets the adapter, list view and polling thread.
 */
package com.seldevan.water;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.vellerix.courier.utils.BbgJSONUtil;
import com.seldevan.base.OrderStatusNew;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.vellerix.courier.widget.DialogProgressBbg;
import com.vellerix.courier.R;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.app.MyUtils;
import com.vellerix.courier.app.NetUrlBbg;
import com.vellerix.courier.receiver.PushMessageReceiver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.duohuo.dhroid.view.PullToRefreshBase;
import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LogicWaterOrderNew implements PullToRefreshBase.OnRefreshListener,
		PushMessageReceiver.HandlerNewOrder {

	/**
	 * Created lazily by getIns and reused by every caller afterwards.
	 */
	private static LogicWaterOrderNew ins;
	//对象
	private List<WaterOrderDO> _listOrderOmissive = new ArrayList<WaterOrderDO>();
	/**
	 * Backs the adapter; addToList keeps it sorted by msgId, largest first.
	 */
	private List<WaterOrderDO> _listOrder;
	private AdapterOrder _adapter;
	private PullToRefreshListView _prlvNew;
	private View _vOrderCheck;
	private Context _context;
	private Handler _handlerAutoRefresh;
	//参数
	private boolean _needGetAllOrder = true;
	/**
	 * Largest message id held, sent as idBegin so a poll asks only for messages after it; parse
	 * takes it from the list head.
	 */
	private long _idMsgMax = 0;
	/**
	 * Time of the last full reload; onRefresh uses it to allow a pull-to-refresh at most once
	 * every 10 seconds.
	 */
	private long _timeRefresh;
	// 下载完成后处理 Handler
	private Handler handler;

	private LogicWaterOrderNew() {
		// The URLs embed the account id and uid, so they are rebuilt on each login; the field
		// initializers captured the values at construction.
		_main.addLoginWatcher(new MainDOBase.LoginWatcher() {
			@Override
			public void login() {
				_urlGetNew = "msg/getNew?fk=" + _main.getId() + "&uid="
						+ _main.getUid() + "&idBegin=";
				_urlGetAll = "msg/get_all?fk=" + _main.getId() + "&uid="
						+ _main.getUid();
			}
		});
		_main.addLoginOutWatcher(new MainDOBase.LoginOutWatcher() {

			@Override
			public void loginOut() {
				// After logout the list is emptied, the polling thread quits, and the next bindView
				// starts a new one and does a full reload instead of a poll.
				_listOrder.clear();
				_needGetAllOrder = true;
				_handlerAutoRefresh.getLooper().quit();
			}
		});
		_listOrder = new ArrayList<WaterOrderDO>();
		_timeRefresh = System.currentTimeMillis();
		
		// This no-argument Handler binds to the Looper of the thread that first calls getIns().
		// rqGetNew runs on the polling thread and hands each answer to this handler, so the list
		// is changed only on this thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				parse((JSONArray) msg.obj);
				_adapter.notifyDataSetChanged();
			}
		};
	}

	public static LogicWaterOrderNew getIns() {
		if (ins == null) {
			ins = new LogicWaterOrderNew();
		}
		return ins;
	}

	/**
	 * Instance field initializers run in source order before the constructor body, so _main is set
	 * before the constructor registers watchers on it and before the initializers of _urlGetNew
	 * and _urlGetAll read it.
	 */
	private MainDO _main = MainDO.getIns();

	private void initViewOrderCheck(final Context mContext) {
		_vOrderCheck = LayoutInflater.from(mContext).inflate(
				R.layout.item_footer_bt, null);
		TextView tv = (TextView) _vOrderCheck.findViewById(R.id.ifb);
		tv.setText(R.string.order_check);
		_vOrderCheck.setOnClickListener(new View.OnClickListener() {

			// Kept per listener, so each bindView creates a fresh footer that starts with a zero
			// click time.
			long timeClick = 0;

			@Override
			public void onClick(View v) {
				// 一小时内只允许检查一次
				if (System.currentTimeMillis() - timeClick < 3600000) {
					toast(R.string.order_t_check_frequently);
					return;
				}
				timeClick = System.currentTimeMillis();
				final DialogProgressBbg dialogProgress = new DialogProgressBbg(mContext, R.string.loading);
				NetBbg.getBbgUi(new NetBbg.GetBbg() {

					@Override
					public void response(JSONObject jo) {
						dialogProgress.dismiss();
						if (NetBbg.isSuc(jo)) {
							_listOrderOmissive.clear();
							JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
							int len = ja.length();
							for (int i = 0; i < len; ++i) {
								JSONObject joOrder = BbgJSONUtil.getJSONObjectAt(ja, i);
								// An order counts as missing unless the list holds an entry with
								// the same id and the same type.
								if (isOmissive(BbgJSONUtil.getLong(joOrder, "id", 0),
										BbgJSONUtil.getInt(joOrder, "type", 0))) {
									// Built with the two-argument constructor, so msgId stays 0
									// and later polled orders with positive msgIds are inserted
									// ahead of these.
									_listOrderOmissive.add(new WaterOrderDO(joOrder, OrderStatusNew.ORDER_STATUS_SAW));
								}
							}
							if (_listOrderOmissive.isEmpty()) {
								showDialogNoOmission();
								return;
							}
							_listOrder.addAll(_listOrderOmissive);
							_adapter.notifyDataSetChanged();
							return;
						}
						// A failed check clears the click time so the user can retry at once
						// instead of waiting an hour.
						timeClick = 0;
					}

					@Override
					public StringBuilder urlPathAndData() {
						return new StringBuilder(NetUrlBbg.WATER_ORDER_NEW).append("?sid=")
								.append(_main.getId()).append("&uid=")
								.append(_main.getUid());
					}

					// 列表中没有该订单即为遗漏
					private boolean isOmissive(long id, int type) {
						List<WaterOrderDO> listOrder = _listOrder;
						int len = listOrder.size();
						for (int i = 0; i < len; ++i) {
							if (listOrder.get(i).getId() == id && listOrder.get(i).getType() == type) {
								return false;
							}
						}
						return true;
					}
				});
			}
		});
	}

	private void showDialogNoOmission() {
		new AlertDialog.Builder(_context).setTitle(R.string.dialog_alert)
				.setMessage(R.string.order_dm_no_omission)
				.setPositiveButton(R.string.known, null).create().show();
	}

	// 供 UI 调用
	void bindView(final Context mContext, PullToRefreshListView prlvNew) {
		_context = mContext;
		_adapter = new AdapterOrder(mContext,
				_listOrder, OrderStatusNew.ORDER_STATUS_SAW);
		prlvNew.getRefreshableView().setAdapter(_adapter);
		prlvNew.setOnRefreshListener(this);
		initViewOrderCheck(mContext);
		prlvNew.getRefreshableView().addFooterView(_vOrderCheck);
		// The first bind, or the first after logout, starts the polling thread and does a full
		// reload; later binds only trigger an immediate poll.
		if (_needGetAllOrder) {
			initThreadGetNew();
			rqGetAll();
		} else {
			rqNewNow();
		}
		_prlvNew = prlvNew;
	}

	/**
	 * The thread prepares its own Looper, so _handlerAutoRefresh runs rqGetNew off the UI thread;
	 * each rqGetNew queues the next message, which forms one repeating chain.
	 */
	private void initThreadGetNew() {
		new Thread() {

			@Override
			public void run() {
				Log.i("LogicOrderNew", "进入子线程1");
				Looper.prepare();
				_handlerAutoRefresh = new Handler() {
					public void handleMessage(Message msg) {
						rqGetNew();
					}

				};
				Looper.loop();// 进入loop中的消息循环
				Log.i("LogicOrderNew", "进入子线程2");
			}
		}.start();
	}

	@Override
	public void onRefresh(int pullDirection) {
		long timeCur = System.currentTimeMillis();
		// With 10000 ms, a pull 4 seconds after the last reload only shows the toast and closes
		// the refresh indicator.
		if (timeCur - _timeRefresh < 10000) {
			toast(R.string.refresh_frequently);
			_prlvNew.onRefreshComplete();
		} else {
			_timeRefresh = timeCur;
			rqGetAll();
		}
	}

	private String _urlGetNew = "msg/getNew?fk=" + _main.getId() + "&uid="
			+ _main.getUid() + "&idBegin=";

	public void rqGetNew() {
		// getBbgText returns the body directly, so this call finishes on the polling thread before
		// the result is handed on.
		String rs = NetBbg.getBbgText(new StringBuilder(_urlGetNew)
				.append(_idMsgMax));
		// Empty text means nothing new, so nothing is posted and no alert plays. Any text that
		// parses, even an empty array, posts a message and plays the alert.
		if (rs.length() > 0) {
			try {
				Message msg =handler.obtainMessage();
				msg.obj=new JSONArray(rs);
				handler.sendMessage(msg);
				MyUtils.alertVoice(_context, "您有新的边边购订单", "您有新的边边购订单");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Reschedules after every poll, including after a JSON error, which keeps the chain alive.
		_handlerAutoRefresh.sendEmptyMessageDelayed(0, 47000);
	}

	void delOrder(long orderId) {
		removeCancelOrder(orderId, _listOrder);
		if (_adapter != null) {
			_adapter.notifyDataSetChanged();
		}
	}

	private String _urlGetAll = "msg/get_all?fk=" + _main.getId() + "&uid="
			+ _main.getUid();

	// 供 UI 调用
	public void rqGetAll() {
		_timeRefresh = System.currentTimeMillis();
		NetBbg.getBbgUi(new NetBbg.GetBbg() {

			@Override
			public void response(JSONObject jo) {
				// Cleared even on failure, so the next bindView polls instead of reloading.
				_needGetAllOrder = false;
				if (NetBbg.isSuc(jo)) {
					_listOrder.clear();
					parse(BbgJSONUtil.getJSONArray(jo, "data"));
					_adapter.notifyDataSetChanged();
				}
				_prlvNew.onRefreshComplete();
				// Starts the 47-second poll chain once the full reload has answered.
				_handlerAutoRefresh.sendEmptyMessageDelayed(0, 47000);
			}

			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder(_urlGetAll);
			}
		});
	}

	private void parse(JSONArray array) {
		List<WaterOrderDO> list = _listOrder;
		int len = array.length();
		for (int i = 0; i < len; ++i) {
			addToList(BbgJSONUtil.getJSONObjectAt(array, i), list);
		}
		if (!list.isEmpty()) {
			// Because the list is sorted by msgId in descending order, the head holds the largest
			// msgId.
			_idMsgMax = list.get(0).getMsgId();
		}
	}

	private void addToList(JSONObject jo, List<WaterOrderDO> list) {
		// Each message carries its order as a JSON string in "cont"; a parse failure skips just
		// that message.
		String cont = BbgJSONUtil.getString(jo, "cont");
		try {
			long msgId = BbgJSONUtil.getLong(jo, "id", 0);
			// A negative message type marks a cancellation, which removes the earlier entry for
			// that order and inserts the cancel entry in its place in the ordering.
			boolean isCancel = BbgJSONUtil.getInt(jo, "type", 0) < 0;
			WaterOrderDO order = new WaterOrderDO(new JSONObject(cont),
					isCancel ? OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS : OrderStatusNew.ORDER_STATUS_SAW,
					msgId);
			if (isCancel) {
				removeCancelOrder(order.getId(), list);
			}
			// Inserts before the first entry with a smaller msgId. For msgIds [9, 7, 3], a new 5
			// goes at index 2, giving [9, 7, 5, 3]; equal msgIds go after existing ones.
			int i = 0;
			for (WaterOrderDO existed : list) {
				if (existed.getMsgId() < msgId) {
					list.add(i, order);
					return;
				}
				++i;
			}
			list.add(order);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes only the first entry with that order id.
	 */
	private void removeCancelOrder(long orderId, List<WaterOrderDO> list) {
		Iterator<WaterOrderDO> it = list.iterator();
		while (it.hasNext()) {
			WaterOrderDO existed = it.next();
			if (existed.getId() == orderId) {
				it.remove();
				return;
			}
		}
	}

	private void toast(int resId) {
		Toast.makeText(_context, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void handlerNewOrder(Long orderId,int orderType, Long orderCourId) {
		rqNewNow();
	}

	private void rqNewNow() {
		// Dropping the pending delayed poll before sending keeps a single chain rather than two.
		_handlerAutoRefresh.removeMessages(0);
		_handlerAutoRefresh.sendEmptyMessage(0);
	}

}
