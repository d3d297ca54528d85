/*
 * Provides a compound counter view with add and subtract buttons and a count text, inflated from
 * view_amount. It offers two ways to bind: bindData uses a WidgetAmountBinder that holds the count
 * and also notifies the deprecated clear and change listeners, while setOnAddSubListener uses a
 * listener whose add and sub return the new count. Both replace the click handlers on the same
 * buttons, so the last call decides the behaviour. In both, the count text and subtract button are
 * hidden while the count is 0 and shown once it rises.
 */
package com.seldevan.water;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellerix.courier.R;

public final class WdAddSub extends LinearLayout {

    private View _vSubtract;
    private View _vAdd;
    private TextView _tvAmount;

    public WdAddSub(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_amount, this, true);
        _tvAmount = (TextView) view.findViewById(R.id.va_tv_amount);
        _vAdd = view.findViewById(R.id.va_tv_add);
        _vSubtract = view.findViewById(R.id.va_tv_sub);
    }

    public void bindData(final WidgetAmountBinder binder) {
        // Sets the initial visibility from the binder's count; subtract is hidden at zero, so it
        // cannot be clicked at zero.
        if (binder.getAmount() > 0) {
            _tvAmount.setText(Integer.toString(binder.getAmount()));
            _tvAmount.setVisibility(View.VISIBLE);
            _vSubtract.setVisibility(View.VISIBLE);
        } else {
            _tvAmount.setVisibility(View.GONE);
            _vSubtract.setVisibility(View.GONE);
        }
        _vAdd.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                binder.add();
                _tvAmount.setText(Integer.toString(binder.getAmount()));
                // After an add, a count below 2 means it just went from 0 to 1, so the hidden
                // views are shown; higher counts were already visible.
                if (binder.getAmount() < 2) {
                    _tvAmount.setVisibility(View.VISIBLE);
                    _vSubtract.setVisibility(View.VISIBLE);
                }
                if (_onNumChangedListener != null) {
                    _onNumChangedListener.add();
                }
            }
        });
        _vSubtract.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                binder.subtract();
                // At zero the views hide and the clear listener fires; otherwise only the number
                // updates.
                if (binder.getAmount() < 1) {
                    _tvAmount.setVisibility(View.GONE);
                    _vSubtract.setVisibility(View.GONE);
                    if (_onClearListener != null) {
                        _onClearListener.onClear();
                    }
                } else {
                    _tvAmount.setText(Integer.toString(binder.getAmount()));
                }
                if (_onNumChangedListener != null) {
                    _onNumChangedListener.sub();
                }
            }
        });
    }
    
    public interface WidgetAmountBinder {

        public int getAmount();
        public void add();
        public void subtract();
    }

    public void setOnAddSubListener(final OnAddSubListener inter) {
        // Starts hidden or showing, depending on the listener's current count.
        if (inter.getNum() > 0) {
            showNum(inter.getNum());
        } else {
            _vSubtract.setVisibility(View.GONE);
            _tvAmount.setVisibility(View.GONE);
        }
        _vAdd.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (_vSubtract.getVisibility() == View.GONE) {
                    _vSubtract.setVisibility(View.VISIBLE);
                    _tvAmount.setVisibility(View.VISIBLE);
                }
                // The listener's add returns the new count, which is shown directly.
                showNum(inter.add());
            }
        });
        _vSubtract.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new count of 0 or less hides the count and subtract views instead of showing
                // the number.
                int num = inter.sub();
                if (num > 0) {
                    showNum(num);
                } else {
                    _vSubtract.setVisibility(View.GONE);
                    _tvAmount.setVisibility(View.GONE);
                }
            }
        });
    }
    
    public void setNum(int num) {
        // Always makes the views visible, even for 0, unlike the bind methods.
        if (_vSubtract.getVisibility() == View.GONE) {
            _vSubtract.setVisibility(View.VISIBLE);
            _tvAmount.setVisibility(View.VISIBLE);
        }
        showNum(num);
    }

    private OnClearListener _onClearListener;
    private OnNumChangedListener _onNumChangedListener;

    @Deprecated
    public void setOnClearListener(OnClearListener onClearListener) {
        this._onClearListener = onClearListener;
    }
    
    @Deprecated
    public interface OnClearListener {
        void onClear();
    }
    
    @Deprecated
    public interface OnNumChangedListener {

        void add();
        void sub();
    }
    
    private void showNum(int num) {
        // Updates only the text; the callers handle visibility.
        _tvAmount.setText(Integer.toString(num));
    }

    @Deprecated
    public void setOnNumChangedListener(OnNumChangedListener onNumChangedListener) {
        this._onNumChangedListener = onNumChangedListener;
    }
    public interface OnAddSubListener {
        int getNum();
        int add();
        int sub();
    }
}
