/*
 * Abstract LinearLayout base for IView order views that respond to a selected left position.
 */
package com.seldevan.courier.order;

import android.content.Context;
import android.widget.LinearLayout;

abstract class ViewBase extends LinearLayout implements IView {

	public ViewBase(Context context) {
        super(context);
    }

    abstract void selectLeftPosi(int leftPosi);
}
