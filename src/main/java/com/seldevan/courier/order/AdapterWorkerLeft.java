/*
 * Fills a left-hand selector list of workers with one highlighted row, starting with the first.
 * Clicking an unhighlighted name moves the highlight, redraws the list and reports the index to
 * the owning ViewBase through selectLeftPosi. Long-pressing a name dials that worker's phone. The
 * divider under the last row is hidden.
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

import java.util.List;

/**
 * 左面供选择的列表项
 */
final class AdapterWorkerLeft extends BaseAdapter{

    private ViewBase _owner;

    private LayoutInflater _inflater;
    private List<BeanWorker> _listWorker;
    private Resources _resources;
    /**
     * Index of the highlighted row; it starts at 0, so the first worker is highlighted before any
     * tap.
     */
    private int _posiChecked;
    /**
     * Last index as of construction; an empty list gives -1, which matches no row.
     */
    private final int _posiLast;

    AdapterWorkerLeft(ViewBase owner,List<BeanWorker> listWorker){
        _owner=owner;
        _inflater=LayoutInflater.from(owner.getContext());
        _resources=owner.getResources();
        _listWorker=listWorker;
        _posiChecked=0;
        _posiLast=listWorker.size()-1;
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // Each call inflates a fresh row and ignores convertView, so highlight, divider and
        // listeners are always set from scratch.
        convertView=_inflater.inflate(R.layout.division_item_left, null);
        viewHolder=new ViewHolder();
        viewHolder.vAll=convertView.findViewById(R.id.dil_v);
        viewHolder.vLineBottom=convertView.findViewById(R.id.dil_line_bottom);
        viewHolder.tvName=(TextView)convertView.findViewById(R.id.dil_tv_name);

        final BeanWorker worker=_listWorker.get(position);
        viewHolder.tvName.setText(worker.getName());

        // Captured at bind time; the click handler uses it to ignore taps on the row that is
        // already highlighted.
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
                // Long-press dials the worker's phone and returns true to consume the event.
                MyUtils.call(_inflater.getContext(),worker.getTel());
                return true;
            }
        });

        return convertView;
    }

    private class ViewHolder {
        View vAll;
        TextView tvName;
        View vLineBottom;
    }

    /**
     * The index changes before notifyDataSetChanged so the redraw highlights the new row; then the
     * owner is told the chosen position.
     */
    private void setItemSelected(int posi){
        _posiChecked=posi;
        notifyDataSetChanged();
        _owner.selectLeftPosi(posi);
    }
}
