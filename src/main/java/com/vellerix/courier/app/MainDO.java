/*
 * Holds the signed-in courier's session data as one shared instance: values from the user and dpm
 * rows, the ordered line-detail list, partners, workers and zones. DBAccount fills it in order:
 * init from the cursors, then initPartner, then initLineDetail. posiMode is the 1-based position
 * of cldidCur in listLineDetail, and setPosiMode derives the previous and next ids from it.
 * Changes to cldid and aids are written back through DBAccount.
 */
package com.vellerix.courier.app;

import android.database.Cursor;

import com.seldevan.common.util.MainDOBase;
import com.seldevan.courier.addr.BeanZone;
import com.seldevan.courier.order.BeanWorker;
import com.vellerix.courier.bean.BeanPartner;
import com.vellerix.courier.db.DBPartner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MainDO extends MainDOBase {
    private static MainDO ins;

    public static MainDO getIns() {
        if (ins == null) {
            ins = new MainDO();
        }
        return ins;
    }

    private int type;
    private int posiMode;
    private int status;
    private long cldidCur;
	/**
	 * Boxed so they can be null when there is no neighbour in the list.
	 */
	private Long cldidNext, cldidPre;
    private int taxRadio;
    private String tel;
    private long[] aids;

    private List<BeanLineDetail> listLineDetail;
    private List<BeanPartner> listPartner;
    private List<BeanWorker> listWorker;
    private List<BeanZone> listZone;
    private Map<Long, BeanPartner> mapPartner;

    private MainDO() {
    }

    /**
     * Drops partner and worker data only; line details, zones and the scalar fields keep their
     * values.
     */
    @Override
    protected void clear() {
        mapPartner = null;
        listPartner = null;
        listWorker = null;
    }

    public int getType() {
        return type;
    }

    public int getPosiMode() {
        return posiMode;
    }

    public Long getCldidPre() {
		return cldidPre;
	}

    public long getCldidCur() {
        return cldidCur;
    }

	public final Long getCldidNext() {
		return cldidNext;
	}

    public List<BeanLineDetail> getListLineDetail() {
        return listLineDetail;
    }

    public String getTel() {
        return tel;
    }

    public int getStatus() {
        return status;
    }

    public int getTaxRadio() {
        return taxRadio;
    }

    public long[] getAids() {
        return aids;
    }

    public void setAids(long[] aids) {
        this.aids = aids;
        DBAccount.getIns().setAids(aids);
    }

    @Override
    public void init( Cursor curUser,Cursor curDpm) {
        // Reads dpm column 0 and user columns 1 to 4; user column 0 is not used here.
        type = curDpm.getInt(0);

        status = curUser.getInt(1);
        taxRadio = curUser.getInt(2);

        // aids
        cldidCur = curUser.getLong(3);
        String sAids = curUser.getString(4);
        // A null or empty string gives an empty array; otherwise "5, 9" splits and trims to {5,
        // 9}. A non-numeric piece makes parseLong throw.
        if (sAids == null || sAids.length() == 0) {
            aids = new long[0];
        } else {
            String[] sAidsSplit = sAids.split(",");
            int l = sAidsSplit.length;
            aids = new long[l];
            for (int i = 0; i < l; i++) {
                aids[i] = Long.parseLong(sAidsSplit[i].trim());
            }
        }
    }

    public BeanPartner getPartner(Long k) {
        return mapPartner.get(k);
    }

    public void addPartner(BeanPartner oBean) {
        mapPartner.put(oBean.getPid(), oBean);
    }

    public void setListPartner(List<BeanPartner> listPartner) {
        this.listPartner = listPartner;
        if (mapPartner == null) {
            mapPartner = new HashMap<>();
        }
        // Adds to any existing map, so partners missing from the new list stay reachable through
        // getPartner.
        for (BeanPartner oPartner : listPartner) {
            mapPartner.put(oPartner.getPid(), oPartner);
        }
    }

    public void setListWorker(List<BeanWorker> listWorker) {
        this.listWorker = listWorker;
    }

    public final List<BeanPartner> getListPartner() {
        return listPartner;
    }

    public final List<BeanWorker> getListWorker() {
        return listWorker;
    }

    public List<BeanZone> getListZone() {
        return listZone;
    }

    public void setListZone(List<BeanZone> listZone) {
        this.listZone = listZone;
    }

    void initPartner(DBPartner dbPartner) {
        mapPartner = dbPartner.getMapPartner(getId());
    }

    void initLineDetail(Cursor mCur) {
        // With row ids 11, 22, 33 and cldidCur 22, posiMode becomes 2. If no row matches, or there
        // are no rows, posiMode keeps its earlier value; with no rows the earlier list is kept
        // too.
        long cldidCur_tmp = cldidCur;
        int count = mCur.getCount();
        if (count > 0) {
            listLineDetail = new ArrayList<>(count);
            BeanLineDetail bean;
            while (mCur.moveToNext()) {
                bean = new BeanLineDetail(mCur.getLong(0), mCur.getString(1), listLineDetail.size());
                listLineDetail.add(bean);
                if (bean.getId() == cldidCur_tmp) {
                    posiMode = listLineDetail.size();
                }
            }
        }
        setPosiMode(posiMode);
    }

    public void setPosiMode(int posiMode) {
    	cldidPre = null;
    	cldidNext = null;
    	
        this.posiMode = posiMode;
        // Position 0 means no line is selected, so previous and next both point at cldidCur.
        if (posiMode == 0) {
        	cldidNext = cldidPre = cldidCur;
        } else {
            // With ids 11, 22, 33 and posiMode 3, cldidCur becomes 33, cldidPre 22 and cldidNext
            // stays null. posiMode must be between 1 and the list size.
            cldidCur = listLineDetail.get(posiMode - 1).getId();
            if (posiMode < listLineDetail.size()) {
            	cldidNext = listLineDetail.get(posiMode).getId();
            }
			if (posiMode > 1) {
				cldidPre = listLineDetail.get(posiMode - 2).getId();
			}
        }
        // Persists the resulting cldid, so DBAccount must already be initialized.
        DBAccount.getIns().setCldid(cldidCur);
    }
}
