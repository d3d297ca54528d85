/*
 * Holds one order parsed from server JSON on top of the fields set by the base class. An order has
 * one of two shapes: a single good with gname, group, price and num, or a list of goods in "ogs"
 * parsed into Og objects. msgId ties the order to the message that delivered it and orders the
 * new-order list; it stays 0 when the two-argument constructor is used. setDetail fills did, gid
 * and time from a later response.
 */
package com.seldevan.water;

import com.seldevan.base.OrderBuyerDOBase;
import com.vellerix.courier.utils.BbgJSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WaterOrderDO extends OrderBuyerDOBase {

    private int type;
    private long cwid;
    private String name;
    private int payMethod;
    private int total;
    private long orderTime;
    private String gname;
    private String group;
    private int price;
    private byte num;
    private long did;
    private long gid;
    private long time;
    private long msgId;
    private Og[] ogs;

    public WaterOrderDO(JSONObject jo, int status) {
        super.set(jo);
        this.type = BbgJSONUtil.getInt(jo, "type", 0);
        this.cwid = BbgJSONUtil.getLong(jo, "cwid", 0);
        this.name = BbgJSONUtil.getString(jo, "name");
        this.payMethod = BbgJSONUtil.getInt(jo, "payMethod", 0);
        this.total = BbgJSONUtil.getInt(jo, "total", 0);
        this.orderTime = BbgJSONUtil.getLong(jo, "orderTime", 0);
        // A "status" in the JSON takes precedence; the caller's status is only the default.
        this.setStatus(BbgJSONUtil.getInt(jo, "status", status));
        gname = BbgJSONUtil.getString(jo, "gname");
        // Exactly one shape is filled: with gname present, ogs stays null, and without it group
        // stays null and price and num stay 0, so callers must check which one applies.
        if (gname != null) {
            group = BbgJSONUtil.getString(jo, "group");
            price = BbgJSONUtil.getInt(jo, "price", 0);
            // The cast keeps the low 8 bits, so 200 becomes -56.
            num = (byte) BbgJSONUtil.getInt(jo, "num", 0);
        } else {
            JSONArray jaOg = BbgJSONUtil.getJSONArray(jo, "ogs");
            int len = jaOg.length();
            ogs = new Og[len];
            for (int i = 0; i < len; ++i) {
                ogs[i] = new Og(BbgJSONUtil.getJSONObjectAt(jaOg, i));
            }
        }
    }

    WaterOrderDO(JSONObject jo, int status, long msgId) {
        this(jo, status);
        this.msgId = msgId;
    }
    void setDetail(JSONObject jo) {
        did = BbgJSONUtil.getLong(jo, "did", 0);
        gid = BbgJSONUtil.getLong(jo, "gid", 0);
        // A missing "time" defaults to the moment setDetail runs.
        time = BbgJSONUtil.getLong(jo, "time", System.currentTimeMillis());
    }

    final long getDid() {
        return did;
    }

    final long getGid() {
        return gid;
    }

    final long getCwid() {
        return cwid;
    }

    final String getGname() {
        return gname;
    }

    final String getName() {
        return name;
    }

    final String getGroup() {
        return group;
    }

    final int getPrice() {
        return price;
    }

    final int getPayMethod() {
        return payMethod;
    }

    final int getTotal() {
        return total;
    }

    final byte getNum() {
        return num;
    }

    final long getOrderTime() {
        return orderTime;
    }

    final long getTime() {
        return time;
    }

    @Override
    public final int getType() {
        return type;
    }

    final long getMsgId() {
        return msgId;
    }

    final void delMsgId() {
        // With msgId 0, the order sorts after every order with a positive msgId when it is merged
        // by message order.
        msgId = 0;
    }

    final Og[] getOgs() {
        return ogs;
    }

    /**
     * One good within a multi-good order, read from a single element of "ogs"; absent numbers
     * default to 0.
     */
    final class Og {

        private long gid;
        private String name;
        private int price;
        private int num;
        private String unit;
        private int tag;

        Og(JSONObject jo) {
            gid = BbgJSONUtil.getLong(jo, "gid", 0);
            name = BbgJSONUtil.getString(jo, "name");
            price = BbgJSONUtil.getInt(jo, "price", 0);
            num = BbgJSONUtil.getInt(jo, "num", 0);
            unit = BbgJSONUtil.getString(jo, "unit");
            tag = BbgJSONUtil.getInt(jo, "tag", 0);
        }

        final long getGid() {
            return gid;
        }

        final String getName() {
            return name;
        }

        final int getPrice() {
            return price;
        }

        final int getNum() {
            return num;
        }

        final String getUnit() {
            return unit;
        }

        final int getTag() {
            return tag;
        }
    }

}
