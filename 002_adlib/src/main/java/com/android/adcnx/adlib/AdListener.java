/*
 * Ad event callbacks: ad received, failure with an AdRequest.ErrorCode, screen presented or
 * dismissed, application left.
 */
package com.android.adcnx.adlib;

public interface AdListener 
{	
	public void onReceiveAd(Ad ad);
	public void OnFailedToReceiveAd(Ad ad, AdRequest.ErrorCode code);
	public void onPresentScreen(Ad ad);
	public void onDismissScreen(Ad ad);
	public void onLeaveApplication(Ad ad);		
}
