/*
 * Renders the loaded ad. It chooses a creative with selectImage, copies loadedAd into currentAd
 * and loads a small HTML page showing that image into the WebView. On success it marks the block
 * ready, sets adState to REQUEST_AD, installs the touch listener and posts AdReceiveRunner. With
 * no usable image it sets NO_AD_LOADED and HANDLE_ERROR and returns.
 */
package com.android.adcnx.adlib;

import android.text.TextUtils;

import org.json.JSONObject;

final class LoadTaskStep implements Runnable{	
	
	private AdStateRunner loadTask;
	
	LoadTaskStep(AdStateRunner loadTask){
		this.loadTask = loadTask;
	}
	
	@Override
	public final void run(){
				
		AdBlock adBlock = this.loadTask.owner;
		
		JSONObject image = adBlock.selectImage(adBlock.loadedAd);
		if(image==null){
			adBlock.errorCode = AdRequest.ErrorCode.NO_AD_LOADED;
			adBlock.adState = AdBlock.AdState.HANDLE_ERROR;
			return;
		}
        
		float density = adBlock.context.getResources().getDisplayMetrics().density;
		// The copy shares the same images array as loadedAd.
		adBlock.currentAd = adBlock.new AdData(adBlock.loadedAd.getAdId(), adBlock.loadedAd.getName(), adBlock.loadedAd.getPhone(), adBlock.loadedAd.getImages());
		
		String html = "<html><meta name=\"viewport\" content=\"width=@width@\" /><body style='overflow:hidden; padding:0 0 0 0; margin:0 0 0 0;'><img style='padding:0 0 0 0; margin:0 0 0 0;' src='@image@' width='@width@' height='@height@' alt='banner'/></body></html>";
		
		// Sizes are given in dp as CSS pixels; example: 640 px at density 2 becomes "320.0px",
		// since a float is concatenated.
		html = html.replace("@width@", adBlock.widthPx/density+"px");
		html = html.replace("@height@",adBlock.heightPx/density+"px");		
		// Encoding keeps quotes or ampersands in the URL from ending the single-quoted src
		// attribute.
		html = html.replace("@image@", TextUtils.htmlEncode(image.optString("image_url")));
		
		adBlock.webView.loadDataWithBaseURL(null, html, "text/html", null, null);
		adBlock.ready = true;
		adBlock.adState = AdBlock.AdState.REQUEST_AD;
		// Installed only after currentAd is set, so the first touches cannot reach ClickTask with
		// no ad.
		adBlock.webView.setOnTouchListener(adBlock.touchListener);
		
		if(adBlock.adListener!=null){
			adBlock.handler.post(new AdReceiveRunner(adBlock));
		}
	}
	
}
