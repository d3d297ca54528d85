/*
 * Activity that shows the zone tree held in the shared MainDO and saves the zones the user picks.
 * On start it either resets each cached zone's pending check to its saved check, or fetches the
 * tree from the server. Both paths end in showAddr, which checks the zones whose ids are in the
 * saved aids array and binds the adapter. The right top-bar button collects the pending checks
 * into an id array and posts it. Only on success does it store the array in MainDO, commit the
 * pending checks and show a dialog that closes the activity.
 */
package com.seldevan.courier.addr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.courier.R;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.app.MyUtils;
import com.vellerix.courier.utils.BbgJSONUtil;
import com.vellerix.courier.utils.MyProperUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;

/**
 * 选择配送地址 Activity
 */
public final class ActAddr extends BaseAct {

	@InjectView(id = R.id.aa_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.aa_lv)
	private ListView _lvAddr;
	private AdapterAddr _adapterAddr;
	
	private MainDO _main = MainDO.getIns();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addr_act);
		initView();
	}
	
	/** 初始化视图 */
	private void initView() {
		// With a cached tree, reset drops pending checks left unsaved by an earlier visit before
		// the list is shown.
		if (_main.getListZone() != null) {
			for (BeanZone addr : _main.getListZone()) {
				addr.reset();
			}
			showAddr();
		} else {
			rqGetAddrList();
		}
		wtb.setOnClickListenerRight(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rqSetAddr();
			}
		});
	}
	
	/** 显示所有addr*/
	private void showAddr() {
		long[] aids = _main.getAids();
		// With no saved aids, no zone is checked here and the tree shows its current state.
		if (aids != null) {
			initAddrChecked(_main.getListZone(), aids);
		}
		_adapterAddr = new AdapterAddr(ActAddr.this, _main.getListZone());
		_lvAddr.setAdapter(_adapterAddr);
	}
	
	/** 根据首选地址数据，遍历地址 */
	private void initAddrChecked(List<BeanZone> listAddr, long[] aids) {
		// A zone whose id is in aids is checked along with its whole subtree. Its parent is
		// expanded and the zone itself collapsed, and its descendants are not searched further.
		// Any other zone is searched recursively.
		for (BeanZone addr : listAddr) {
			if (isChecked(addr.getId(), aids)) {
				addr.setOpened(false);
				if (addr.getfAddr() != null) {
					addr.getfAddr().setOpened(true);
				}
				setAddrChecked(addr);
			} else {
				if (addr.getListZone() != null) {
					initAddrChecked(addr.getListZone(), aids);
				}
			}
		}
	}
	
	/** 选中该地址及其所有下级地址 */
	private void setAddrChecked(BeanZone addr) {
		addr.setChecked(true);
		if (addr.getListZone() != null) {
			for (BeanZone address : addr.getListZone()) {
				setAddrChecked(address);
			}
		}
	}
	
	/** 是否是首选地址*/
	private boolean isChecked(long aid, long[] aids) {
		// A linear scan, so each zone costs one pass over aids.
		for (int i = 0; i < aids.length; i++) {
			if (aid == aids[i]) {
				return true;
			}
		}
		return false;
	}
	
	/** 获取所有地址信息 */
	private void rqGetAddrList() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("cid", _main.getId());
		String url = MyProperUtil.getUrl(this, "get_addr_list");
		new DhNet(url, params)
			.doGet(new NetTask(this) {
				@Override
				public void doInUI(Response response, Integer transfer) {
					// On failure nothing is stored, so the zone list stays null and rqSetAddr
					// returns early.
					if (BbgJSONUtil.isSuc(response)) {
						JSONArray ja = BbgJSONUtil.getJSONArray(response.jSON(), "data");
						List<BeanZone> listZone = new ArrayList<BeanZone>();
						for(int i = 0; i < ja.length(); i++) {
							// Top-level zones get a null parent, and the BeanZone constructor
							// builds each zone's children recursively.
							listZone.add(new BeanZone(JSONUtil.getJSONObjectAt(ja, i), null));
						}
						_main.setListZone(listZone);
						
						showAddr();
					}
				}
			});
	}
	
	/** 获取首选地址的aids数组 */
	private long[] getAids(List<BeanZone> listAddr, long[] rsAids) {
		// The reverse of initAddrChecked: a checked zone adds its own id and its subtree is
		// skipped, so a fully checked parent is saved as one id. For example, parent P with
		// checked children A and B is itself checked by the cascade, giving [P]. Each match grows
		// the array by one slot through a copy.
		for (BeanZone bz : listAddr) {
			if (bz.isCheckedNew()) {
				rsAids = Arrays.copyOf(rsAids, rsAids.length + 1);
				rsAids[rsAids.length - 1] = bz.getId();
			} else {
				if (bz.getListZone() != null) {
					rsAids = getAids(bz.getListZone(), rsAids);
				}
			}
		}
		return rsAids;
	}
	
	/** 设置配送地点 */
	private void rqSetAddr() {
		// Before the zone list has loaded there is nothing to save.
		if (_main.getListZone() == null) {
			return;
		}
		// Starts from an empty array, so if nothing is checked an empty aids array is posted.
		final long[] aidsNew = getAids(_main.getListZone(), new long[0]);
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("aids", aidsNew);
		map.put("id", _main.getId());
		String url = MyProperUtil.getUrl(this, "set_addr");
		new DhNet(url, MyUtils.packPostData(map))
			.doPost(new NetTask(this) {
				@Override
				public void doInUI(Response response, Integer transfer) {
					if (BbgJSONUtil.isSuc(response)) {
						//保存信息
						_main.setAids(aidsNew);
						for (BeanZone addr : _main.getListZone()) {
							addr.saveChecked();
						}
						showDialogSetSuc();
					}
				}
			});
	}
	
	/** 显示配送地址成功Dialog */
	private void showDialogSetSuc() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_alert)
			.setMessage(R.string.addr_dm_set_suc)
			.setPositiveButton(R.string.known, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Closing the dialog with its button also finishes the activity.
					ActAddr.this.finish();
				}
			}).create().show();
	}
}
