/*
 * A date-range picker with a query button and a result cache. Tapping either field opens a date
 * dialog; the picked begin date becomes midnight and the end date becomes the last millisecond of
 * that day. The query button checks the range and calls the listener, which can then store or
 * reuse results keyed by the current range through the saveQueryRs/getQueryRs methods.
 */
package com.vellerix.courier.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellerix.courier.R;
import com.vellerix.courier.app.MyUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 时间范围查询组件，查询当天，可以只查询开始或结束时间
 */
public class WdQuery  extends RelativeLayout{
	private Context _context;
	private EditText etTimeBegin;
	private EditText etTimeEnd;
	private TextView btQuery;
	/**
	 * 0 means not yet chosen.
	 */
	private long timeBegin,timeEnd;//开始时间、结束时间
	private boolean isQueried=false;
	/**
	 * Caches results by exact (begin, end) pair.
	 */
	private Map<BeanTimeRangeQuery, Object> mapRs = new HashMap<BeanTimeRangeQuery, Object>();//查询缓存
	class BeanTimeRangeQuery{
		long timeBegin, timeEnd;

		public BeanTimeRangeQuery(long timeBegin, long timeEnd) {
			super();
			this.timeBegin = timeBegin;
			this.timeEnd = timeEnd;
		}
		@Override
		public int hashCode() {
			// Only the low 32 bits of the begin time form the hash; equals still compares both
			// bounds, so ranges that share a begin time land in the same bucket but stay distinct
			// keys.
			return (int) this.timeBegin;
		}
		@Override
		public boolean equals(Object o) {
			if (o instanceof BeanTimeRangeQuery) {
				BeanTimeRangeQuery target=(BeanTimeRangeQuery)o;
				if (target.timeBegin==this.timeBegin&&target.timeEnd==this.timeEnd) {
					return true;
				}
			} 
			return false;
		}
	
	}
	public WdQuery(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context=context;
		LayoutInflater factory=LayoutInflater.from(context);
		View v = factory.inflate(R.layout.wd_query, this, true);
		
		 etTimeBegin=(EditText) v.findViewById(R.id.wq_et_time_begin);
		 etTimeEnd=(EditText) v.findViewById(R.id.wq_et_time_end);
		 btQuery=(TextView) v.findViewById(R.id.wq_bt_query);
		 etTimeBegin.setOnClickListener(mOnClickListener);
		 etTimeEnd.setOnClickListener(mOnClickListener);
	}
	
	public void setOnQueryListener( final OnQueryListener onQqueryListener){
		// The button is shown and wired only when a listener is given; a null listener leaves it
		// untouched.
		if (onQqueryListener!=null) {//设置了查询条件
			btQuery.setVisibility(View.VISIBLE);
			btQuery.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// An unset end becomes the click time, and it stays stored for later calls and
					// cache keys.
					if (timeEnd==0) {//未选择结束时间时默认为当前时间
						timeEnd=System.currentTimeMillis();
					}
					// The begin time must be strictly earlier than the end time; an unset begin of
					// 0 always passes.
					if (timeBegin<timeEnd) {
						// Set before query() so the listener already sees isQueried() as true.
						isQueried=true;
						onQqueryListener.query();
						
					}else{
						Toast.makeText(_context, R.string.t_time_range_error,Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	public void saveQueryRs(long timeBegin,long timeEnd,Object rs){
		mapRs.put(new BeanTimeRangeQuery(timeBegin, timeEnd), rs);
	}
	
	public Object getQueryRs(long timeBegin,long timeEnd){
		return mapRs.get(new BeanTimeRangeQuery(timeBegin, timeEnd));
	}
	
	/**
	 * Keys on the current fields, so call it after the range is settled, for example inside
	 * query().
	 */
	public void saveQueryRsCur(Object rs){
		mapRs.put(new BeanTimeRangeQuery(timeBegin, timeEnd), rs);
	}
	
	public Object getQueryRsCur(){
		return mapRs.get(new BeanTimeRangeQuery(timeBegin, timeEnd));
	}
	public boolean isQueried(){
		return isQueried;
	}
	
	public interface OnQueryListener{
		public void query();
	}
	private OnClickListener mOnClickListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// One listener serves both fields; the view id decides which bound is edited.
			getDate(v.getId()==R.id.wq_et_time_begin);
		}
	};
	
	private void getDate(final boolean isBegin) {
		final Calendar calendar = Calendar.getInstance();
		long time;
		if (isBegin) {
			time=timeBegin;
		} else {
			time=timeEnd;	
		}
		// The dialog opens on the stored date when one is set, otherwise on today.
		if (time>0) {
			calendar.setTimeInMillis(time);
		}
		DatePickerDialog dialog = new DatePickerDialog(_context,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						StringBuilder date = new StringBuilder();
						// The picker's month is zero-based, so month 0 is shown as 1.
						date.append(year).append("-")
								.append(monthOfYear + 1).append("-")
								.append(dayOfMonth);
						if (isBegin) {
							calendar.set(year, monthOfYear, dayOfMonth, 0, 0,0);
							calendar.set(Calendar.MILLISECOND, 0);
							timeBegin = calendar.getTimeInMillis();//时分秒毫秒均置为零
							etTimeBegin.setText(date.toString());
						} else {
							etTimeEnd.setText(date.toString());
							calendar.set(year, monthOfYear, dayOfMonth, 0, 0,0);
							calendar.set(Calendar.MILLISECOND, 0);
							// Midnight plus 86,399,999 ms gives 23:59:59.999, so the whole chosen
							// day is inside the range.
							timeEnd = calendar.getTimeInMillis()+24*60*60*1000-1;//加一天，减一毫秒
						}
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}
	
	public void setTimeBegin(long timeBegin) {
		this.timeBegin = timeBegin;
		 // The value is stored as given, without rounding to midnight.
		 etTimeBegin.setText(MyUtils.getFormatDateNoTime(timeBegin));
	}

	public void setTimeEnd(long timeEnd) {
		this.timeEnd = timeEnd;
		 etTimeEnd.setText(MyUtils.getFormatDateNoTime(timeEnd));
	}
	public long getTimeBegin() {
		return timeBegin;
	}

	public long getTimeEnd() {
		return timeEnd;
	}

}
