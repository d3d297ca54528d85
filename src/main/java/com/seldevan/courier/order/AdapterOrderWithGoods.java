/*
 * Binds OrderBean rows into order cards that also show the goods text, besides serial number,
 * time, buyer, phone tail, address and remark. A positive operation label resource gives the
 * action button a label and a listener that posts the order's target status through NetUtil.
 * Otherwise the button keeps its layout defaults with no text or listener. Every row opens the
 * detail screen on click and dials the buyer on long-press, whatever the mode. Rows are recycled
 * through a tagged ViewHolder: child lookups and the goods view's visibility are set once per
 * inflated row, and order data is rebound on each getView call.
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
 * 配送的Adapter(显示物品)
 * 支持一键配送 出发/收到
 */
final class AdapterOrderWithGoods extends BaseAdapter{

    /**
     * Shared NetUtil instance that the action button uses to post status changes.
     */
    private NetUtil _netUtil=NetUtil.getInstance();

    private LayoutInflater _inflater;
    private List<OrderBean> _listOrder;
    private Context _context;
    /**
     * Target status, button label resource and success toast resource; a _resOpt above zero
     * enables the action button.
     */
    private int _statusEnd,_resOpt,_toastOptSuc;
    private Long _cldidCur;
    private Long _cldidEnd;
    private EventBus _eventBus;

    /**
     * Every setting is fixed here and read by each row's button listener.
     */
    AdapterOrderWithGoods(Context mContext,List<OrderBean> listOrder,Long cldidCur,Long cldidEnd,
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        final OrderBean bean=_listOrder.get(position);

        // Lookups, button label and goods visibility are set only when a row is inflated; recycled
        // rows keep them.
        if(convertView==null){
            viewHolder=new ViewHolder();
            convertView=_inflater.inflate(R.layout.division_item_order_with_goods, null);

            viewHolder.vLeft=convertView.findViewById(R.id.diowg_v_left);
            viewHolder.tvSnBig=(TextView)convertView.findViewById(R.id.diowg_tv_sn_big);
            viewHolder.tvSnSmall=(TextView)convertView.findViewById(R.id.diowg_tv_sn_small);
            viewHolder.tvCourTime=(TextView)convertView.findViewById(R.id.diowg_tv_cour_time);
            viewHolder.btOpt=(TextView)convertView.findViewById(R.id.diowg_bt_opt);
            viewHolder.tvName=(TextView)convertView.findViewById(R.id.diowg_tv_buyer_name);
            viewHolder.tvTel4=(TextView)convertView.findViewById(R.id.diowg_tv_tel4);
            viewHolder.tvAddr=(TextView)convertView.findViewById(R.id.diowg_tv_addr);
            viewHolder.tvGoods=(TextView)convertView.findViewById(R.id.diowg_tv_goods);
            viewHolder.tvRemark=(TextView)convertView.findViewById(R.id.diowg_tv_remark);

            if(_resOpt>0) {
                viewHolder.btOpt.setText(_resOpt);
                // This listener captures the bean of the row being inflated. The bind step below
                // sets a new listener on every call, which replaces this one so the button acts on
                // the order the row currently shows.
                viewHolder.btOpt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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
            }

            // The goods view is made visible once per inflated row, because each row in this
            // adapter shows goods.
            viewHolder.tvGoods.setVisibility(View.VISIBLE);

            convertView.setTag(viewHolder);
        }else{
            viewHolder=(ViewHolder)convertView.getTag();
        }

        //1-序号
        if(bean.getSn()>999){
            // Four-or-more-digit serials are split: 12345 puts 345 in the large view and 12 in the
            // small one, while 987 shows 987 large and an empty small view.
            String sn=Integer.toString(bean.getSn());
            viewHolder.tvSnBig.setText(sn.substring(sn.length()-3));
            viewHolder.tvSnSmall.setText(sn.substring(0,sn.length()-3));
        }else{
            viewHolder.tvSnBig.setText(Integer.toString(bean.getSn()));
            viewHolder.tvSnSmall.setText("");
        }
        // The time view stays visible here and falls back to the order_immediate string when there
        // is no expected time.
        if(bean.getTimeExpe()!=null) {
            viewHolder.tvCourTime.setText(bean.getTimeExpe());
        }else{
            viewHolder.tvCourTime.setText(R.string.order_immediate);
        }
        //2-姓名和电话
        viewHolder.tvName.setText(bean.getName());
        // Shows only the last four characters, so "13800001234" gives "1234"; four or fewer
        // characters are shown whole.
        String phoneNum=bean.getTel();
        if(phoneNum.length()>4){
            viewHolder.tvTel4.setText(phoneNum.substring(phoneNum.length()-4));
        }else{
            viewHolder.tvTel4.setText(phoneNum);
        }

        //3-地址
        if(bean.getAddr()!=null) {
            // Address and remark set visibility in both branches so a recycled row doesn't keep
            // the previous order's state.
            viewHolder.tvAddr.setText(bean.getAddr());
            viewHolder.tvAddr.setVisibility(View.VISIBLE);
        }else{
            viewHolder.tvAddr.setVisibility(View.GONE);
        }

        //4-物品
        viewHolder.tvGoods.setText(bean.getGoodsForItem(0L));

        //5-备注
        if(MyUtils.isEmpty(bean.getRemark())) {
            viewHolder.tvRemark.setVisibility(View.GONE);
        }
        else{
            viewHolder.tvRemark.setText(bean.getRemark());
            viewHolder.tvRemark.setVisibility(View.VISIBLE);
        }

        //操作部分
        if(_resOpt>0){
            // Rebinding the listener on every call ties the button to this position's bean; the
            // callback's three handlers are empty.
            viewHolder.btOpt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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
        }
        // Row-wide listeners are set in both modes; long-press dials the buyer and returns true so
        // no click follows it.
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
        return convertView;
    }

    /**
     * Caches the row's child views on its tag so findViewById runs once per inflated row.
     */
    private class ViewHolder {
        TextView tvName, tvTel4,tvAddr,tvSnBig,tvSnSmall;
        TextView tvCourTime,tvGoods;
        TextView btOpt;
        TextView tvRemark;
        View vLeft;
    }

    /**
     * Passes the order to ActOrderDetail through its static setOrder, since the Intent carries no
     * extras, then starts the activity.
     */
    private void gotoDetail(int position){
        ActOrderDetail.setOrder(_listOrder.get(position));
        Intent intent=new Intent(_context,ActOrderDetail.class);
        _context.startActivity(intent);
    }

}
