/*
 * A phone-number row with tap targets: the number and the call view open the dialer, and the
 * message view opens an SMS composer.
 */
package com.vellerix.courier.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellerix.courier.R;

public final  class WdTel extends LinearLayout {
	public WdTel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Kept so the click handlers can start activities.
		_context=context;
			LayoutInflater factory=LayoutInflater.from(context);
			
			View view=factory.inflate(R.layout.wg_tel, this,true);  
			_tvTel=(TextView) view.findViewById(R.id.wtel_tel);
			_vCall=view.findViewById(R.id.wtel_call);
			_vMsg=view.findViewById(R.id.wtel_msg);
	}

	private Context _context;
	private TextView _tvTel;
	private View _vCall,_vMsg;
	
	/**
	 * Hides only the number text; the call and message views keep working.
	 */
	public void hideTel(){
		_tvTel.setVisibility(View.GONE);
	}
	
	/**
	 * Each call replaces all three listeners, which capture this tel value.
	 */
	public void  setText(final String tel) {
		_tvTel.setText(tel);
		_tvTel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("tel:" + tel);
				Intent call = new Intent();
				// ACTION_DIAL only fills in the number in the dialer; the user still places the
				// call.
				call.setAction(Intent.ACTION_DIAL);
				call.setData(uri);
				_context.startActivity(call);
			}
		});
		_vCall.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("tel:" + tel);
				Intent call = new Intent();
				call.setAction(Intent.ACTION_DIAL);
				call.setData(uri);
				_context.startActivity(call);
			}
		});
		_vMsg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// SENDTO with an smsto: URI opens a messaging app addressed to the number.
				Uri u = Uri.parse("smsto:" + tel);
				_context.startActivity(new Intent(Intent.ACTION_SENDTO, u));
			}
		});
	}
}
