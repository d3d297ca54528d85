/*
 * Binds a list of OrderBean rows into order cards showing a serial number, expected time, buyer
 * name, the tail of the phone number, address, remark and optionally a status label. The
 * constructor picks one of two modes. With a positive operation label resource, an action button
 * posts the order's target status through NetUtil, and the left area opens the detail screen.
 * Otherwise the button is hidden, the whole row handles clicks, and a status label can be shown.
 * Rows are recycled through a tagged ViewHolder, so mode setup runs once per inflated row while
 * order data is rebound on every getView call.
 */
package com.seldevan.courier.order;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.courier.R;
import com.vellerix.courier.app.MyUtils;

import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.eventbus.EventBus;

/**
 * 配送的Adapter(不显示物品)
 * 支持一键配送 出发/收到
 */
final class AdapterOrderNoGoods extends BaseAdapter{

    /**
     * Shared NetUtil instance that the action button uses to post status changes.
     */
    private NetUtil _netUtil=NetUtil.getInstance();

    private LayoutInflater _inflater;
    private List<OrderBean> _listOrder;
    private Context _context;
    private boolean _showStatus;
    /**
     * Target status, button label resource and success toast resource; a _resOpt above zero is
     * what switches the adapter into action-button mode.
     */
    private int _statusEnd,_resOpt,_toastOptSuc;
    /**
     * Passed unchanged, together with _cldidEnd, to setOrderStatusDivision.
     */
    private Long _cldidCur;
    private Long _cldidEnd;
    private EventBus _eventBus;

    /**
     * Action-button constructor; _showStatus stays false, so no status label is shown in this
     * mode.
     */
    AdapterOrderNoGoods(Context mContext,List<OrderBean> listOrder,Long cldidCur,Long cldidEnd,
                        int statusEnd,int resOpt,int toastOptSuc,EventBus eventBus){
        _inflater=LayoutInflater.from(mContext);
        _listOrder=listOrder;
        _context=mContext;

        _statusEnd=statusEnd;
        _cldidCur=cldidCur;
        _cldidEnd=cldidEnd;
        _resOpt=resOpt;
        _toastOptSuc=toastOptSuc;
        _eventBus=eventBus;
    }

    /**
     * Read-only constructor; _resOpt stays 0, so the action button is hidden, and the status label
     * appears when showStatus is true.
     */
    AdapterOrderNoGoods(Context mContext,List<OrderBean> listOrder,boolean showStatus){
        _inflater=LayoutInflater.from(mContext);
        _listOrder=listOrder;
        _context=mContext;
        _showStatus=showStatus;
    }

    @Override
    public int getCount() {
        return _listOrder.size();
    }

    @Override
    public Object getItem(int position) {
        return _listOrder.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, not order identifiers.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        final OrderBean bean=_listOrder.get(position);

        // Mode-dependent setup (button text or visibility, status view lookup) runs only when a
        // row is inflated; recycled rows keep it because the mode never changes after
        // construction.
        if(convertView==null){
            viewHolder=new ViewHolder();
            convertView=_inflater.inflate(R.layout.division_item_order_with_goods, null);

            viewHolder.vLeft=convertView.findViewById(R.id.diowg_v_left);
            viewHolder.tvSnSmall=(TextView)convertView.findViewById(R.id.diowg_tv_sn_small);
            viewHolder.tvSnBig=(TextView)convertView.findViewById(R.id.diowg_tv_sn_big);
            viewHolder.tvCourTime=(TextView)convertView.findViewById(R.id.diowg_tv_cour_time);
            viewHolder.btOpt=(TextView)convertView.findViewById(R.id.diowg_bt_opt);
            viewHolder.tvName=(TextView)convertView.findViewById(R.id.diowg_tv_buyer_name);
            viewHolder.tvTel4=(TextView)convertView.findViewById(R.id.diowg_tv_tel4);
            viewHolder.tvAddr=(TextView)convertView.findViewById(R.id.diowg_tv_addr);
            viewHolder.tvRemark=(TextView)convertView.findViewById(R.id.diowg_tv_remark);

            if(_resOpt>0) {
                viewHolder.btOpt.setText(_resOpt);
            }else{
                viewHolder.btOpt.setVisibility(View.GONE);
                if(_showStatus){
                    // tvStatus is looked up only here, so it exists only when the button is hidden
                    // and _showStatus is true; the bind step reads it under the same _showStatus
                    // check.
                    viewHolder.tvStatus=(TextView)convertView.findViewById(R.id.diowg_tv_status);
                    viewHolder.tvStatus.setVisibility(View.VISIBLE);
                }
            }

            convertView.setTag(viewHolder);
        }else{
            viewHolder=(ViewHolder)convertView.getTag();
        }

        //1-序号
        if(bean.getSn()>999){
            // Serial numbers of four or more digits are split, with the last three digits in the
            // large view and the rest in the small one. For example, 12345 shows 345 large and 12
            // small, while 987 shows 987 large and an empty small view.
            String sn=Integer.toString(bean.getSn());
            viewHolder.tvSnBig.setText(sn.substring(sn.length()-3));
            viewHolder.tvSnSmall.setText(sn.substring(0,sn.length()-3));
        }else{
            viewHolder.tvSnBig.setText(Integer.toString(bean.getSn()));
            viewHolder.tvSnSmall.setText("");
        }
        // Visibility is set in both branches because a recycled row may still carry the previous
        // order's state; the same holds for address and remark below.
        if(bean.getTimeExpe()!=null) {
            viewHolder.tvCourTime.setVisibility(View.VISIBLE);
            viewHolder.tvCourTime.setText(bean.getTimeExpe());
        }else{
            viewHolder.tvCourTime.setVisibility(View.GONE);
        }
        //2-姓名和电话
        viewHolder.tvName.setText(bean.getName());
        // Only the last four characters of the phone number are shown, so "13800001234" gives
        // "1234"; numbers of four characters or fewer are shown whole.
        String phoneNum=bean.getTel();
        if(phoneNum.length()>4){
            viewHolder.tvTel4.setText(phoneNum.substring(phoneNum.length()-4));
        }else{
            viewHolder.tvTel4.setText(phoneNum);
        }

        //3-地址
        if(bean.getAddr()!=null) {
            viewHolder.tvAddr.setText(bean.getAddr());
            viewHolder.tvAddr.setVisibility(View.VISIBLE);
        }else{
            viewHolder.tvAddr.setVisibility(View.GONE);
        }
        //3-备注
        if(MyUtils.isEmpty(bean.getRemark())) {
            viewHolder.tvRemark.setVisibility(View.GONE);
        }
        else{
            viewHolder.tvRemark.setText(bean.getRemark());
            viewHolder.tvRemark.setVisibility(View.VISIBLE);
        }
        if(_showStatus){
            // The raw status code is turned into display text by OrderBean.getStatusName.
            viewHolder.tvStatus.setText(OrderBean.getStatusName(bean.getStatus()));
        }

        //操作部分
        if(_resOpt>0){
            // In action mode the click and long-press listeners go on the left area, and the
            // button gets its own listener. Long-press dials the full number and returns true to
            // consume the event, so no click follows it.
            viewHolder.vLeft.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MyUtils.call(_context,bean.getTel());
                    return true;
                }
            });
            viewHolder.vLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoDetail(position);
                }
            });
            viewHolder.btOpt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the bean with the configured target status, event bus, toast resource
                    // and both cldid values to NetUtil; all three callback handlers are empty.
                    // Listeners are reassigned on every bind so they capture this call's bean and
                    // position.
                    _netUtil.setOrderStatusDivision(_context, bean, _statusEnd, _eventBus, _toastOptSuc, _cldidCur, _cldidEnd,
                            new NetUtil.OnSetStatusCallback() {
                                @Override
                                public void onSuc() {

                                }

                                @Override
                                public void onNoNet(String url, Map<String, Object> rqMap) {

                                }

                                @Override
                                public void onFail(OrderBean orderBean, int errId, CharSequence msg) {

                                }
                            });
                }
            });
        }else{
            // In read-only mode the whole row takes the click (detail) and the long-press (dial).
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MyUtils.call(_context,bean.getTel());
                    return true;
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoDetail(position);
                }
            });
        }
        return convertView;
    }

    /**
     * Holds the row's child views on its tag so findViewById runs once per inflated row.
     */
    private class ViewHolder {
        TextView tvName, tvTel4,tvAddr,tvSnBig,tvSnSmall;
        TextView btOpt,tvCourTime,tvStatus;
        TextView tvRemark;
        View vLeft;
    }

    /**
     * Passes the order to ActOrderDetail through its static setOrder, since the Intent carries no
     * extras, then starts that activity from the adapter's context.
     */
    private void gotoDetail(int position){
        ActOrderDetail.setOrder(_listOrder.get(position));
        Intent intent=new Intent(_context,ActOrderDetail.class);
        _context.startActivity(intent);
    }
}
