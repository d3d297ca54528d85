package com.seldevan.courier.addr;

import com.vellerix.courier.utils.BbgJSONUtil;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.net.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 送货地址区域
 */
public final class BeanZone {
	/** 配送地点写死的地址 */
	static final int LOACTION_TYPE_NO = 0;
	/** 配送地点登陆后为首选地址 */
	static final int LOACTION_TYPE_YES = 1;
	/** 父类地址 */
	static final int LOACTION_TYPE_FATHER = 2;
	
	/** 地址ID */
	private Long id;
	/** 地址名称 */
	private String name;
	/** 父类地址 */
	private BeanZone fAddr;
	/** 当前地址是否选中 */
	private boolean isChecked;
	/** 当前地址是否选中-改 */
	private boolean isCheckedNew;
	/** 下级区域是否打开 */
	private boolean isOpened = false;
	/** 下级区域列表 */
	private List<BeanZone> listZone = new ArrayList<BeanZone>();
	
	/** 已选的地址数量（当前地址下级中已选中的地址） */
	private int numCheckedChild;
	
	/** 
	 * 构造方法，递归解析下级区域 listChild
	 */
	public BeanZone(JSONObject jo, BeanZone fAddr) {
		id = BbgJSONUtil.getLong(jo, "id");
		name = BbgJSONUtil.getString(jo, "name");
		this.fAddr = fAddr;
		JSONArray ja = JSONUtil.getJSONArray(jo, "listChild");
		// Each child gets this zone as its parent, so the whole subtree is built recursively.
		for(int i = 0; i < ja.length(); i++) {
			listZone.add(new BeanZone(JSONUtil.getJSONObjectAt(ja, i), BeanZone.this));
		}
	}

	/** 地址ID */
	public Long getId() {
		return id;
	}
	void setId(Long id) {
		this.id = id;
	}
	
	/** 地址名 */
	public String getName() {
		return name;
	}
	
	/** 包含上级地址名的地址名 */
	public String getNameContainsFatherName() {
		if (fAddr == null) {
			return getName();
		} else {
			StringBuilder rs = new StringBuilder();
			getFatherName(rs);
			return rs.toString();
		}
	}
	
	/** 从顶级地址起依次拼接地址名 */
	private void getFatherName(StringBuilder fName) {
		// Names are appended from the top zone down with no separator; a parent "A" and child "B"
		// give "AB".
		if (fAddr == null) {
			fName.append(getName());
		} else {
			fAddr.getFatherName(fName);
			fName.append(name);
		}
	}
	
	/** 父类区域 */
	public BeanZone getfAddr() {
		return fAddr;
	}
	
	/** 是否选中 */
	public boolean isChecked() {
		return isChecked;
	}
	/** 是否选中 */
	void setChecked(boolean isChecked) {
		// A loaded check counts as saved, so both states are set.
		isCheckedNew = isChecked;
		this.isChecked = isChecked;
	}
	
	/** 是否选中-改 */
	boolean isCheckedNew() {
		return isCheckedNew;
	}
	/**
	 * Commits pending checks as saved for this zone and all descendants. reset() does the reverse.
	 */
	void saveChecked() {
		this.isChecked =  isCheckedNew;
		for (BeanZone bz : listZone) {
			bz.saveChecked();
		}
	}
	void reset() {
		this.isCheckedNew =  isChecked;
		for (BeanZone bz : listZone) {
			bz.reset();
		}
	}
	
	/** 设置新的改的check值 */
	public void setCheckedNew(boolean isChecked) {
		setCheckedNewAll(isChecked);
		// Each ancestor up the chain is checked exactly when all its children are. The count is
		// taken from the children's pending checks, so checks loaded or cascaded count too.
		for (BeanZone f = fAddr; f != null; f = f.fAddr) {
			f.numCheckedChild = 0;
			for (BeanZone bz : f.listZone) {
				if (bz.isCheckedNew) {
					f.numCheckedChild++;
				}
			}
			f.isCheckedNew = f.numCheckedChild == f.listZone.size();
		}
	}

	/** The whole subtree below takes the check. */
	private void setCheckedNewAll(boolean isChecked) {
		isCheckedNew = isChecked;
		for (BeanZone bz : listZone) {
			bz.setCheckedNewAll(isChecked);
		}
	}

	
	/** 是否开启 */
	public boolean isOpened() {
		return isOpened;
	}
	/** 设置是否开启 */
	public void setOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}
	
	/** 下级区域列表 */
	public List<BeanZone> getListZone() {
		return listZone;
	}
}
