/*
 * Ad contract: attach an AdListener, load from an AdRequest, check readiness, stop loading.
 */
package com.android.adcnx.adlib;

public interface Ad 
{
	public void setAdListener(AdListener listener);
	public void loadAd(AdRequest adRequest); 
	public boolean isReady();	
	public void stopLoading();
}
