/*
 * Declares a callback with one method to report cancellation and one to ask whether the
 * implementer is ready.
 */
package com.quadeno.mms.ui;

public interface SelectionCallback {
	void onCancel();
	boolean isReady();
}
