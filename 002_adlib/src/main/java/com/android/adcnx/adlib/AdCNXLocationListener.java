/*
 * Callback interface that receives a single boolean location status result.
 */
package com.android.adcnx.adlib;

public interface AdCNXLocationListener 
{
	public void onReceiveLocationStatus(boolean result);
}
