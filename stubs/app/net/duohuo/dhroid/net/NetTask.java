/*
 * Small stand-in for the outside library dhroid (net.duohuo.dhroid), which no registry serves.
 * Written from this app's callers: only the members they use.
 */
package net.duohuo.dhroid.net;

import android.content.Context;

/**
 * The callbacks of one {@link DhNet} request, both called on the main thread. transfer gets the
 * response first, with the server's "code" (0 when the JSON has none) or -800 when the request
 * failed (no answer, an HTTP error status); by default it hands both on to doInUI, so an override
 * calls super.transfer to get doInUI run.
 */
public abstract class NetTask {
	/** The Integer given to transfer and doInUI when the request failed. */
	static final int CODE_FAILED = -800;

	private final Context taskContext;

	public NetTask(Context context) {
		taskContext = context;
	}

	public void transfer(Response response, Integer what) {
		doInUI(response, what);
	}

	public abstract void doInUI(Response response, Integer transfer);

	Context taskContext() {
		return taskContext;
	}
}
