/*
 * Abstract support-library fragment base that only defines two event-bus name constants.
 */
package com.seldevan.courier.order;

import android.support.v4.app.Fragment;

abstract class FgBase extends Fragment {

	public final static String EVENT_BUS_NAME_ORDER = "a";
	public final static String EVENT_BUS_NAME_COUR_SELF = "c";

}
