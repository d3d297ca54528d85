/*
 * Hosts one child fragment per delivery mode in a single container and lets the courier switch
 * modes from a dialog opened by tapping the top bar title. The mode list is built from the shared
 * line details. setMode then hides every child, creates or shows the chosen one, toggles push
 * through a handler and reports the new mode to the server. The chosen position is kept in MainDO,
 * so a restart restores it without sending a new report.
 */
package com.seldevan.courier.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.jpush.android.api.JPushInterface;

import com.seldevan.common.widget.WdTopBar;
import com.vellerix.courier.R;
import com.vellerix.courier.app.BeanLineDetail;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.app.MyUtils;
import com.vellerix.courier.utils.MyProperUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

public final class FgDivision extends Fragment implements OrderStatus {
	@InjectView(id = R.id.df_wtb) private WdTopBar wtb;
	private MainDO _main = MainDO.getIns();
	/**
	 * Child fragment manager, set in onActivityCreated before initMode runs, because setMode
	 * builds its transaction from it.
	 */
	private FragmentManager _manager;
	/**
	 * Each mode's fragment is made on first use and afterwards only hidden or shown, so its page
	 * state lasts across mode switches.
	 */
	private Fragment _fgModeAll, _fgWorkerFirst, _fgStationFirst, _fgWorkerEnd;
	/** The line (3 or 4) that _fgWorkerEnd was made for. */
	private int _posiWorkerEnd;
	/**
	 * Dialog items and top bar titles: index 0 is the full mode and index i is the name of line i
	 * - 1, so a mode position indexes this array directly and the line list offset by one.
	 */
	private CharSequence[] modes;
	/**
	 * Push start and stop are posted as messages rather than called inline, so they run on the
	 * looper after setMode has returned.
	 */
	private Handler mHandler;
	private final int HANDLER_WHAT_RESUME_PUSH = 1;
	private final int HANDLER_WHAT_STOP_PUSH = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.division_fg, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		InjectUtil.inject(this);
		_manager = getChildFragmentManager();
		initHandler();
		initView();
		initMode();
	}
	private void initHandler() {
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HANDLER_WHAT_RESUME_PUSH) {
					JPushInterface.resumePush(getActivity().getApplicationContext());
				} else {
					JPushInterface.stopPush(getActivity().getApplicationContext());
				}
			}
		};
	}
	private void initMode() {
		Resources res = getResources();
		List<BeanLineDetail> lines = _main.getListLineDetail();
		if (lines == null) {
			modes = new CharSequence[]{res.getString(R.string.mode_full)};
		} else {
			// One slot more than there are lines, for the full mode: two lines give three entries.
			int len = lines.size() + 1;
			modes = new CharSequence[len];
			modes[0] = res.getString(R.string.mode_full);
			for (int i = 1; i < len; i++) {
				modes[i] = lines.get(i - 1).getName();
			}
		}
		// Restores the saved mode; rqSetJob sends nothing here because the position already equals
		// the saved one.
		setMode(_main.getPosiMode());
	}
	private void initView() {
		wtb.setOnClickListenerTitle(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialogSetMode();
			}
		});
	}
	private void showDialogSetMode() {
		AlertDialog dal = new AlertDialog.Builder(getContext())
		.setTitle(R.string.fd_dt_mode)
		.setItems(modes, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Picking the current mode again does nothing, which keeps the visible fragment
				// and skips the server call.
				if (_main.getPosiMode() != which) {
					setMode(which);
				}
			}
		})
		.create();
		dal.show();
	}
	private void setMode(int posi) {
		wtb.setText(modes[posi]);
		FragmentTransaction fr = _manager.beginTransaction();
		// Every existing child is hidden first, so only the one shown or added below is visible
		// after commit.
		hideFragments(fr);
		// Lines 3 and 4 share _fgWorkerEnd, which fixes its stops when it is made: the other line
		// makes it anew.
		if (posi > 2 && posi != _posiWorkerEnd) {
			if (_fgWorkerEnd != null) {
				fr.remove(_fgWorkerEnd);
				_fgWorkerEnd = null;
			}
			_posiWorkerEnd = posi;
		}
		// The job code sent is the position plus two (0 gives 2, 4 gives 6); from position 1 on,
		// the line id sent is that of line posi - 1, and the full mode sends none.
		switch (posi) {
		// 全部轮询
		case 0:
			if (_fgModeAll == null) {
				_fgModeAll = new FgModeAll();
				fr.add(R.id.df_main, _fgModeAll);
			} else {
				fr.show(_fgModeAll);
			}
			// 设置极光推送
			mHandler.sendEmptyMessage(HANDLER_WHAT_RESUME_PUSH);
			// 告诉服务器当前配送模式
			rqSetJob(2, null, posi);
			break;
		// 配送员第一站
		case 1:
			if (_fgWorkerFirst == null) {
				_fgWorkerFirst = new FgModeWorkerFirst();
				fr.add(R.id.df_main, _fgWorkerFirst);
			} else {
				fr.show(_fgWorkerFirst);
			}
			// 告诉服务器当前配送模式
			rqSetJob(3, _main.getListLineDetail().get(posi - 1).getId(), posi);
			// 设置极光推送
			mHandler.sendEmptyMessage(HANDLER_WHAT_RESUME_PUSH);
			break;
		// 站点轮询
		case 2:
			if (_fgStationFirst == null) {
				_fgStationFirst = new FgModeStation();
				fr.add(R.id.df_main, _fgStationFirst);
			} else {
				fr.show(_fgStationFirst);
			}
			// 告诉服务器当前配送模式
			rqSetJob(4, _main.getListLineDetail().get(posi - 1).getId(), posi);
			// 结束极光推送
			mHandler.sendEmptyMessage(HANDLER_WHAT_STOP_PUSH);
			break;
		// 配送员最后一站
		case 3:
			if (_fgWorkerEnd == null) {
				_fgWorkerEnd = new FgModeWorkerLast();
				fr.add(R.id.df_main, _fgWorkerEnd);
			} else {
				fr.show(_fgWorkerEnd);
			}
			// 告诉服务器当前配送模式
			rqSetJob(5, _main.getListLineDetail().get(posi - 1).getId(), posi);
			// 结束极光推送
			mHandler.sendEmptyMessage(HANDLER_WHAT_STOP_PUSH);
			break;
		case 4:
			if (_fgWorkerEnd == null) {
				_fgWorkerEnd = new FgModeWorkerLast();
				fr.add(R.id.df_main, _fgWorkerEnd);
			} else {
				fr.show(_fgWorkerEnd);
			}
			// 告诉服务器当前配送模式
			rqSetJob(6, _main.getListLineDetail().get(posi - 1).getId(), posi);
			// 结束极光推送
			mHandler.sendEmptyMessage(HANDLER_WHAT_STOP_PUSH);
			break;
		// Positions past 4 only set the title and hide the children, so nothing is shown.
		default:
			break;
		}
		fr.commit();
	}
	private void hideFragments(FragmentTransaction frt) {
		if (_fgModeAll != null) {
			frt.hide(_fgModeAll);
		}
		if (_fgWorkerFirst != null) {
			frt.hide(_fgWorkerFirst);
		}
		if (_fgStationFirst != null) {
			frt.hide(_fgStationFirst);
		}
		if (_fgWorkerEnd != null) {
			frt.hide(_fgWorkerEnd);
		}
	}
	/**
	 * Reports a mode only when it differs from the saved one, and saves it before the request, so
	 * the local mode changes even if the post fails; the response is not read.
	 */
	private void rqSetJob(final int job, final Long cldid, final int posi) {
		if (posi != _main.getPosiMode()) {
			Map<String, Object> params = new HashMap<>();
			params.put("id", _main.getWid());
			params.put("job", job);
			params.put("cldid", cldid);
			// 本地直接保存配送模式，不验证请求结果
			_main.setPosiMode(posi);
			String url = MyProperUtil.getUrl(getContext(), "set_job");
			new DhNet(url, MyUtils.packPostData(params)).doPost(new NetTask(getContext()){
				@Override
				public void doInUI(Response response, Integer transfer) {
				}
			});
		}
	}
}
