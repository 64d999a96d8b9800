/*
 * Handles a tap on the rendered ad. It sends a signed PUT to the click endpoint on serverHost,
 * checks the signature in the reply, and then posts to the handler either a dialer intent or a
 * view intent for the creative's redirect link. It reads publisherKey, salt, serverHost and
 * currentAd from the AdBlock, so a load must have finished first.
 */
package com.android.adcnx.adlib;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

final class ClickTask implements Runnable{
	private final AdBlock adBlock;
	
	ClickTask(AdBlock adBlock){
		this.adBlock = adBlock;
	}
	
	@Override
	public final void run(){
		JSONObject payload = new JSONObject();
		JSONObject response = null;
		String url = null;

		try {
			payload.put("ak", adBlock.publisherKey);
			// The signature hashes salt, publisherKey and the ad id concatenated as one string.
			payload.put("sc", AdBlock.sha512Hex(adBlock.salt + adBlock.publisherKey + adBlock.currentAd.getAdId()));
			payload.put("asID", adBlock.currentAd.getAdId());
			payload.put("platform", "android");

			url = "https://" + adBlock.serverHost + AdBlock.clientPath + AdBlock.clickPath;

			// Up to three attempts; a null response or a mismatched signature tries again, while
			// an empty signature throws and ends all attempts.
			for (int i = 0; i < 3; i++) {
				response = AdBlock.sendRequest(AdBlock.HTTP_REQUEST_TYPE.PUT, url, payload);
				if (response != null) {
					String securityCheck = response.optString("sc");
					
					if (securityCheck.compareToIgnoreCase("") == 0) {
						throw new Exception("Invalid security check");
					}

					// The expected hash is lowercase hex with no regex metacharacters, so matches
					// acts as a case-sensitive exact comparison.
					if (securityCheck.matches(AdBlock.sha512Hex(adBlock.salt + adBlock.currentAd.getAdId() + adBlock.serverHost))) {
						JSONObject selectedImage = adBlock.selectImage(adBlock.currentAd);
						// A phone counts only when, after trimming, it is neither empty nor the
						// literal text "null"; ACTION_DIAL opens the dialer with the number filled
						// in.
						if(adBlock.currentAd.getPhone()!=null && !adBlock.currentAd.getPhone().trim().matches("")
							&& !adBlock.currentAd.getPhone().trim().matches("null")){							
							adBlock.handler.post(new Runnable() {							
								@Override
								public void run() {
									Intent callIntent = new Intent(Intent.ACTION_DIAL);
									callIntent.setData(Uri.parse("tel:"+adBlock.currentAd.getPhone().trim()));
									adBlock.context.startActivity(callIntent);
								}
							});														
						}else{
							final String redirectUrl = selectedImage.optString("redirect_url");
							adBlock.handler.post(new Runnable() {							
								@Override
								public void run() {
									Intent action = new Intent(Intent.ACTION_VIEW);							
									action.setData(Uri.parse(redirectUrl));
									adBlock.context.startActivity(action);
								}
							});
						}
						// confirmed and opened: no retry
						break;
					}
				}
			}
		}catch(JSONException e){}		
		catch (Exception e){
			// Any other failure is printed and the click is dropped.
			e.printStackTrace();
		}       	
	}
}
