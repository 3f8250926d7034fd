/*
 * Callback pair reporting a successful load or a failure with an error message.
 */
package com.tordenor;

public interface InitListener {

	public void onLoadSuccess();
	
	public void onLoadFail(String error);
	
}
