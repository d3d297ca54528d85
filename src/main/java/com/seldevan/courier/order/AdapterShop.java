/*
 * Fills a left-hand list of partners with one highlighted row, a new-message count badge and no
 * divider under the last row. Clicking an unhighlighted name makes it the checked row, clears that
 * partner's new count, redraws the list and reports the position to the owning ViewBase through
 * selectLeftPosi. Long-pressing a name dials the partner's phone. The owner reads the current
 * choice back through getChecked.
 */
package com.seldevan.courier.order;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.courier.R;
import com.vellerix.courier.app.MyUtils;
import com.vellerix.courier.bean.BeanPartner;

import java.util.List;

final class AdapterShop extends BaseAdapter{

    private ViewBase _owner;

    private LayoutInflater _inflater;
    private List<BeanPartner> _listPartner;
    private Resources _resources;
    /**
     * Index of the highlighted row; getChecked reads the list at this index, so it has to be
     * within the list.
     */
    private int _posiChecked;
    /**
     * Last index as of construction; an empty list gives -1, which matches no row.
     */
    private final int _posiLast;

    AdapterShop(ViewBase owner,List<BeanPartner> listPartner,int posiChecked){
        _owner=owner;
        _inflater=LayoutInflater.from(owner.getContext());
        _resources=owner.getResources();
        _listPartner=listPartner;
        _posiChecked=posiChecked;
        _posiLast=listPartner.size()-1;
    }

    @Override
    public int getCount() {
        return _listPartner.size();
    }

    @Override
    public Object getItem(int position) {
        return _listPartner.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // Each call inflates a fresh row and ignores convertView, so colours, badge, divider and
        // listeners are always set from scratch.
        convertView=_inflater.inflate(R.layout.division_item_left, null);
        viewHolder=new ViewHolder();
        viewHolder.vAll=convertView.findViewById(R.id.dil_v);
        viewHolder.vLineBottom=convertView.findViewById(R.id.dil_line_bottom);
        viewHolder.tvName=(TextView)convertView.findViewById(R.id.dil_tv_name);
        viewHolder.tvMsgNum=(TextView)convertView.findViewById(R.id.dil_tv_msg);

        final BeanPartner partner=_listPartner.get(position);
        viewHolder.tvName.setText(partner.getName());

        // Captured at bind time; the click handler uses it to ignore taps on the row that is
        // already checked.
        final boolean wasChecked=_posiChecked==position;
        if(wasChecked){
            viewHolder.tvName.setTextColor(_resources.getColor(R.color.app_style));
            viewHolder.vAll.setBackgroundResource(com.seldevan.common.R.color.white);
        }else{
            viewHolder.vAll.setBackgroundResource(R.color.brown1);
            viewHolder.tvName.setTextColor(_resources.getColor(com.seldevan.common.R.color.white));
        }

        if(position==_posiLast){
            viewHolder.vLineBottom.setVisibility(View.GONE);
        }else{
            viewHolder.vLineBottom.setVisibility(View.VISIBLE);
        }

        // The badge is hidden at zero new messages and otherwise shows the count.
        if(partner.getNumNew()==0){
            viewHolder.tvMsgNum.setVisibility(View.GONE);
        }else{
            viewHolder.tvMsgNum.setVisibility(View.VISIBLE);
            viewHolder.tvMsgNum.setText(Integer.toString(partner.getNumNew()));
        }

        viewHolder.tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!wasChecked) {
                    setItemSelected(position);
                }
            }
        });

        viewHolder.tvName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long-press dials the partner's ptel and returns true to consume the event.
                MyUtils.call(_inflater.getContext(),partner.getPtel());
                return true;
            }
        });

        return convertView;
    }

    private class ViewHolder {
        View vAll;
        TextView tvName;
        TextView tvMsgNum;
        View vLineBottom;
    }

    /**
     * The index and the partner's new count are updated before notifyDataSetChanged, so the redraw
     * shows the new highlight with no badge; then the owner is told which position was chosen.
     */
    private void setItemSelected(int posi){
        _posiChecked=posi;
        _listPartner.get(posi).resetNumNew();
        notifyDataSetChanged();
        _owner.selectLeftPosi(posi);
    }

    BeanPartner getChecked(){
        return _listPartner.get(_posiChecked);
    }
}
