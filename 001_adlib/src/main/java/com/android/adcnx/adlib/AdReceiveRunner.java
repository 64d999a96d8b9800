/*
 * Runnable that tells the AdBlock's listener an ad was received, passing the block's ad view.
 */
package com.android.adcnx.adlib;

final class AdReceiveRunner implements Runnable {
	private AdBlock adBlock;
	
	AdReceiveRunner(final AdBlock adBlock) {
		this.adBlock = adBlock;
	}
	
	@Override
	public final void run() {
		// notify the delegate that an ad was received
		adBlock.adListener.onReceiveAd(adBlock.adView);
	}
}
