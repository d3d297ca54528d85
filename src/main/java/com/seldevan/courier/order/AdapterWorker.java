/*
 * Binds BeanWorker items into rows showing the worker's name, an optional count badge and optional
 * address text, with no click handling. Rows are recycled: child views are found once on inflation
 * and cached on the row's tag, then rebound on each getView call.
 */
package com.seldevan.courier.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.courier.R;

import java.util.List;

/**
 * 右面工作列表的adapter
 */
final class AdapterWorker extends BaseAdapter{

    private LayoutInflater _inflater;
    private List<BeanWorker> _listWorker;

    AdapterWorker(Context mContext,List<BeanWorker> listWorker){
        _inflater=LayoutInflater.from(mContext);
        _listWorker=listWorker;
    }

    @Override
    public int getCount() {
        return _listWorker.size();
    }

    @Override
    public Object getItem(int position) {
        return _listWorker.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // A new row is inflated only when there is no row to reuse; otherwise its cached holder is
        // read back from the tag.
        if(convertView==null){
            convertView=_inflater.inflate(R.layout.division_item_worker, null);
            viewHolder=new ViewHolder();

            viewHolder.tvName=(TextView)convertView.findViewById(R.id.diw_tv_name);
            viewHolder.tvNum=(TextView)convertView.findViewById(R.id.diw_tv_num);
            viewHolder.tvAddrs=(TextView)convertView.findViewById(R.id.diw_tv_addrs);

            viewHolder.vNum=convertView.findViewById(R.id.diw_v_num);

            convertView.setTag(viewHolder);
        }else{
            viewHolder=(ViewHolder)convertView.getTag();
        }

        BeanWorker bean=_listWorker.get(position);

        viewHolder.tvName.setText(bean.getName());
        // The badge container shows only for a positive count, so zero or a negative count hides
        // it. Both branches set visibility because a recycled row may carry the previous worker's
        // state.
        if(bean.getNumHere()>0){
            viewHolder.vNum.setVisibility(View.VISIBLE);
            viewHolder.tvNum.setText(Integer.toString(bean.getNumHere()));
        }else{
            viewHolder.vNum.setVisibility(View.GONE);
        }
        // The address text is hidden when null and shown otherwise, for the same recycling reason.
        if(bean.getAddrs()!=null) {
            viewHolder.tvAddrs.setText(bean.getAddrs());
            viewHolder.tvAddrs.setVisibility(View.VISIBLE);
        }else{
            viewHolder.tvAddrs.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder {
        TextView tvName,tvAddrs,tvNum;
        View vNum;
    }
}
