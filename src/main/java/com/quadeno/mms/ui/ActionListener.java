/*
 * Interface with two no-argument hooks, one to prepare and one to release.
 */
package com.quadeno.mms.ui;

public interface ActionListener {

	public void onPrepare();
	
	public void onRelease();
}
