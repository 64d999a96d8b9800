/*
 * Drives one AdBlock through a loop of states on a worker thread until the block is stopped or
 * reaches END. It fetches the server host and REST paths first, then a token, then an ad. The
 * token and ad responses are each checked against a hash built with the block's salt. A loaded ad
 * is rendered through the block's handler and executor. All progress lives in fields shared with
 * AdBlock (adState, retryCount, errorCode, token, loadedAd and the static paths), so other code
 * that changes adState or stopped steers this loop.
 */
package com.android.adcnx.adlib;

import android.os.Build;
import android.util.Log;

import com.android.adcnx.adlib.AdBlock.AdState;
import com.android.adcnx.adlib.AdRequest.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

final class AdStateRunner implements Runnable {
	final AdBlock owner;
	
	AdStateRunner(AdBlock adBlock) {
		this.owner = adBlock;
	}
	
	public final void run() {
		// Both conditions are read only between states, so a stop request waits for the current
		// request or sleep to finish.
		while (!owner.stopped && owner.adState != AdState.END) {
			switch (owner.adState) {
				case START:
					// Starts at the first piece not already held: server host, then token, then
					// ad. A block that already has a host and token goes straight to REQUEST_AD.
					if (owner.serverHost == null) {
						owner.adState = AdState.REQUEST_ADSERVER;
					} else if (owner.token == null) {
						owner.adState = AdState.REQUEST_TOKEN;
					} else {
						owner.adState = AdState.REQUEST_AD;
					}
					owner.retryCount = 0;
					break;
				case REQUEST_ADSERVER:
					JSONObject responseObject;
					int status;
					
					JSONObject dataObject = new JSONObject();
					try {
						dataObject.put("clv", "1.1.0");
						dataObject.put("platform", "android");
						dataObject.put("osv", String.valueOf(Build.VERSION.SDK_INT));						
					   
						final String addressServerUrl = owner.baseUrl + AdBlock.clientPath + AdBlock.serverPath + "/ad";
						
						if((responseObject = AdBlock.sendRequest(AdBlock.HTTP_REQUEST_TYPE.GET, addressServerUrl, dataObject)) != null) {
							status = responseObject.optInt("status");
							if(status == 1) {
								final String host = responseObject.optString("hostname");
								
								// optString yields an empty string for a missing key, so an absent
								// hostname fails here too.
								if(host.compareToIgnoreCase("") == 0) {
									throw new Exception("invalid hostname");
								} else {
									owner.serverHost =  host;
								}
								
								final JSONObject restApiUris = responseObject.optJSONObject("uris");
								
								if(restApiUris != null) {
									final String token = restApiUris.optString("token");
									final String ad = restApiUris.optString("ad");
									final String click = restApiUris.optString("click");
									
									if(token.compareToIgnoreCase("") == 0 || ad.compareToIgnoreCase("") == 0 ||
										click.compareToIgnoreCase("") == 0) {
										throw new Exception("missing REST API uri");
									} else {
										// These paths are static, so every AdBlock shares the
										// paths from the last successful lookup.
										AdBlock.tokenPath = token;
										AdBlock.adPath =  ad;
										AdBlock.clickPath =  click;
									}
								} else {
									throw new Exception("no REST API uris sent");
								}
							} else {
								owner.setErrorCode(status);
							}
						} else {
							owner.errorCode = ErrorCode.INTERNAL_ERROR;
						}
					} catch (JSONException e1) {
						owner.errorCode = ErrorCode.INTERNAL_ERROR;
					} catch (Exception e) {
						owner.errorCode = ErrorCode.INTERNAL_ERROR;
					}  	
					
					// Each failed pass increments retryCount and keeps the state, so the request
					// repeats at once. With counts 1, 2 and 3 it retries; on the fourth failure (4
					// > 3) the count resets and the state becomes HANDLE_ERROR. The token and ad
					// steps use the same rule.
					if(owner.serverHost == null || AdBlock.tokenPath == null || 
							AdBlock.adPath == null || AdBlock.clickPath == null) {
						owner.retryCount++;
						if(owner.retryCount > 3) {
							owner.retryCount = 0;
							owner.adState = AdState.HANDLE_ERROR;
						}						
					} else {
						owner.retryCount = 0;
						owner.adState = AdState.REQUEST_TOKEN;
					}
					break;
				case REQUEST_TOKEN:	
					dataObject = new JSONObject();
					try {
						dataObject.put("ak", owner.publisherKey);
						dataObject.put("platform", "android");
					   
						// Uses the host and token path obtained in REQUEST_ADSERVER.
						final String tokenUrl = "https://" + owner.serverHost + AdBlock.clientPath + AdBlock.tokenPath;
										
						if((responseObject = AdBlock.sendRequest(AdBlock.HTTP_REQUEST_TYPE.GET, tokenUrl, dataObject)) != null) {
							status = responseObject.optInt("status");
							if(status == 1) {
								final String token = responseObject.optString("t");
								final String securityCheck = responseObject.optString("sc");
								if(token.compareToIgnoreCase("") == 0 || securityCheck.compareToIgnoreCase("") == 0) {
									throw new Exception("Invalid token or security check");
								} else {
									// The token is kept only when the response's sc matches
									// sha512Hex of salt, host and token.
									if(securityCheck.matches(AdBlock.sha512Hex(owner.salt + owner.serverHost + token))) {
										owner.token =  token;
									}else{
										//Security violation
										owner.setErrorCode(-1);
										owner.adState = AdState.HANDLE_ERROR;
										// This break leaves the switch and skips the retry
										// counting, so a hash mismatch goes straight to
										// HANDLE_ERROR.
										break;
									}
								}
							} else {
								owner.setErrorCode(status);
							}
						}
					} catch (JSONException e1) {
						owner.errorCode = ErrorCode.INTERNAL_ERROR;
					} catch (Exception e) {
						owner.errorCode = ErrorCode.INTERNAL_ERROR;
					}  	
					
					if(owner.token == null) {
						owner.retryCount++;
						if(owner.retryCount > 3) {
							owner.retryCount = 0;
							owner.adState = AdState.HANDLE_ERROR;
						}
					} else {
						owner.retryCount = 0;
						owner.adState = AdState.REQUEST_AD;
					}
					break;
				case REQUEST_AD:
					dataObject = new JSONObject();
					try {
					
						// When loadingFirst is false, the block is marked auto-refreshed before
						// the request is sent.
						if(!owner.loadingFirst) {
							owner.markAutoRefreshed(true);
						}
						
						dataObject.put("platform", "android");
					   
						dataObject.put("ak", owner.publisherKey);
						dataObject.put("t", owner.token);
						dataObject.put("ci", owner.deviceId);
						final float density = owner.context.getResources().getDisplayMetrics().density;	
						// Sizes are sent in density units, for example 640 px at density 2.0 sends
						// "320.0".
						dataObject.put("w", String.valueOf(owner.widthPx / density));
						dataObject.put("h", String.valueOf(owner.heightPx / density));
							
						// The same seconds value is sent as time and also folded into sc with the
						// salt, key and token.
						final long time = (System.currentTimeMillis() / 1000);
						dataObject.put("time", time + "");					
						dataObject.put("sc", AdBlock.sha512Hex(owner.salt + owner.publisherKey + time + owner.token));	
							
						final JSONObject targetParam = new JSONObject();
						targetParam.put("la", owner.adRequest.getLanguage());
						targetParam.put("bd", owner.adRequest.getBirthDate());
						targetParam.put("g", owner.adRequest.getGender());
						targetParam.put("kw", "");
						targetParam.put("ul", "");
						dataObject.put("target", targetParam.toString());
						
						final String adUrl = "https://" + owner.serverHost + AdBlock.clientPath + AdBlock.adPath;
						
						if((responseObject = AdBlock.sendRequest(AdBlock.HTTP_REQUEST_TYPE.GET, adUrl, dataObject)) != null) {
							// getInt and getString throw JSONException when a key is missing,
							// which lands in the catch and counts as a failed attempt.
							status = responseObject.getInt("status");
							if(status == 1) {
								final String securityCheck = responseObject.getString("sc");
								final int adServeID = responseObject.optInt("asID");
								
								// optInt yields 0 for a missing key, so 0 is rejected as an ID.
								if(adServeID == 0) {
									throw new Exception("Invalid adServeID");
								} else {
									if(securityCheck.matches(AdBlock.sha512Hex(owner.salt + owner.serverHost + adServeID))) {
										JSONObject adObject = new JSONObject(responseObject.optString("ad"));
										owner.loadedAd = owner.new AdData(adServeID, adObject.optString("ad_name"), 
										adObject.optString("phone_number"), adObject.optJSONArray("images"));
										owner.adState = AdState.RENDER_AD; 
										// Each successful load restores the refresh interval to
										// AdBlock.refreshRateMillis.
										owner.refreshRate = AdBlock.refreshRateMillis;
									}else{
										//Security violation
										owner.loadedAd = null;
										owner.setErrorCode(-1);
										owner.adState = AdState.HANDLE_ERROR;
										break;
									}
								}
							} else {
								owner.loadedAd = null;
								owner.setErrorCode(status);
							}
						}
					} catch (JSONException e1) {
						owner.errorCode = ErrorCode.INTERNAL_ERROR;
					} catch (Exception e) {
						owner.errorCode = ErrorCode.INTERNAL_ERROR;
					}  	
					
					if(owner.loadedAd == null) {
						owner.retryCount++;
						if(owner.retryCount > 3) {
							owner.retryCount = 0;
							owner.adState = AdState.HANDLE_ERROR;
						}
					} else {
						owner.retryCount = 0;
						owner.adState = AdState.RENDER_AD;
					}
					break;
				case RENDER_AD:
					
					// Image loading starts on the handler's thread. The LoadTaskStep is created
					// once per block, reused on later refreshes, and submitted to the shared
					// executor.
					owner.handler.post(new Runnable() {
						
						public void run() {
							if(owner.imageUpdater == null) {
								owner.imageUpdater = new LoadTaskStep(AdStateRunner.this);
							}
					
							AdBlock.executor.submit(owner.imageUpdater);							
						}
					});
					
					// Polls every 10 ms until other code moves adState off RENDER_AD. Interrupts
					// are ignored, so only a state change ends the wait.
					while(owner.adState == AdState.RENDER_AD) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException ie) {
							continue;
						}
					}	
					
					// After rendering, the block waits refreshRate ms. The next pass then
					// continues from whatever state was set during rendering.
					if(!owner.stopped) {
						try {
							owner.markAutoRefreshed(true);
							Thread.sleep(owner.refreshRate);
						} catch (InterruptedException e) {
							
						}
					} else {
						owner.adState = AdState.END;
					}
					break;
				case HANDLE_ERROR:
					Log.e("AdBlock", "Handling Error");
					// The failure notifier is posted only if an error code was recorded and a
					// listener is set. The loop ends either way.
					if(owner.errorCode != null && owner.adListener != null) {
						owner.handler.post(owner.failureNotifier);
					}
					owner.adState = AdState.END;	
					break;
				case END:
				// END and any unhandled state both settle on END, which ends the while loop.
				default:
					owner.adState = AdState.END;
					break;
			}
		}
	}
}
