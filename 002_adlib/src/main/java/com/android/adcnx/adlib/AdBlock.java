/*
 * Fetches, shows and refreshes image ads inside a WebView that fills this FrameLayout. A worker
 * thread runs a state machine that first asks the address server for an ad-server host and its
 * REST paths, then requests a token, then requests ads in a loop. Each token and ad response is
 * checked against a SHA-512 of the key, host and value. Rendering is handed to the Handler's
 * thread, and the worker polls the volatile m_state until updateViews moves it on. Taps report a
 * click on a separate thread and then open a dialer or the chosen image's redirect link. All HTTP
 * goes through sendAPIRequest, which returns parsed JSON or null.
 */
package com.android.adcnx.adlib;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdBlock extends FrameLayout implements Ad {

	private static String REST_API_URL_PREFIX = "/client";
	/**
	 * Filled by the REQUEST_ADSERVER state from the server's "uris" object; being static, paths
	 * fetched by one AdBlock are seen by every instance.
	 */
	private static String REST_API_TOKEN_SERVICE_URI;
	private static String REST_API_AD_SERVICE_URI;
	private static String REST_API_CLICK_SERVICE_URI;
	private static String REST_API_SERVER_SERVICE_URI = "/server";

	// request url for location server.
	private static String ADDRESS_SERVER_URL = "https://address.adservice.example";
	private static String ADDRESS_SERVER_URL_TEST = "https://accountserver.adservice.example";
	/**
	 * Built once at class load from the non-test address server, so verifyLocation always uses it
	 * whatever test mode loadAd chose.
	 */
	private static final String REST_API_LOCATION_SERVICE_URI = ADDRESS_SERVER_URL
	        + REST_API_URL_PREFIX + "/location/verify";

	/**
	 * Milliseconds the worker sleeps after a rendered ad before requesting the next one, i.e. 12
	 * seconds.
	 */
	private static long REFRESHING_RATE = 12000;

	private static String PRIVATE_KEY = "PRIVATE_KEY_PLACEHOLDER";
	private static String PRIVATE_KEY_TEST = "PRIVATE_KEY_TEST_PLACEHOLDER";
	private static String TEST_PUBLISHER_ID = "12345";
	/**
	 * Key mixed into every SHA-512 security check; loadAd sets it, together with
	 * m_publisherId_used and m_addressURL, from either the test or the normal constants.
	 */
	private String privatekey;
	private String m_publisherId_used;
	private String m_addressURL;
	private String m_adserverURL;
	/**
	 * Host name from the address server and token from the token service; null means that step
	 * must run, which START checks and destroy forces.
	 */
	private String m_token;

	private enum AdBlockState {
		START, REQUEST_ADSERVER, REQUEST_TOKEN, REQUEST_AD, DOWNLOAD_AD, RENDER_AD, HANDLE_ERROR, END
	}

	public enum HTTP_REQUEST_TYPE {
		GET, POST, PUT, DELETE
	}

	private static final String LOG_TAG = "AdBlock";
	private static final String PLATFORM = "android";
	private static final String CLIENT_LIBRARY_VERSION = "1.1.0";
	private Context m_context;
	private Ad m_adblock;
	private WebView m_webView;
	private String m_publisherId;
	private AdListener m_listener;
	private AdRequest m_request;
	private Handler m_handler;
	/**
	 * Volatile because updateViews changes it on the Handler's thread while the worker thread
	 * polls it in RENDER_AD.
	 */
	private volatile AdBlockState m_state;
	private boolean m_isLoadingFirst;
	private boolean m_stopLoading;
	private boolean m_autoRefreshed;
	private boolean m_isReady;
	private int m_width;
	private int m_height;
	private long m_refresh_rate;
	/**
	 * Consecutive failures of the current request state, reset by START and by every success.
	 */
	int m_counter;

	private AdRequest.ErrorCode m_error;

	private Advertisement m_ad;
	/**
	 * Copy of the ad being shown, so taps refer to the displayed ad while the worker fills m_ad
	 * with the next one.
	 */
	private Advertisement m_ad_outstanding;

	/**
	 * "15" followed by one digit per Build string, its length mod 10, giving 15 characters; e.g. a
	 * 12-character field adds the digit 2. Sent as "ci" in ad requests.
	 */
	private String m_deviceId = new StringBuilder("15")
	        .append(Build.BOARD.length() % 10).append(Build.BRAND.length() % 10)
	        .append(Build.CPU_ABI.length() % 10)
	        .append(Build.DEVICE.length() % 10)
	        .append(Build.DISPLAY.length() % 10).append(Build.HOST.length() % 10)
	        .append(Build.ID.length() % 10)
	        .append(Build.MANUFACTURER.length() % 10)
	        .append(Build.MODEL.length() % 10)
	        .append(Build.PRODUCT.length() % 10).append(Build.TAGS.length() % 10)
	        .append(Build.TYPE.length() % 10).append(Build.USER.length() % 10)
	        .toString();

	// WebServiceStatusCode class basically used to hold codes received by
	// Rest API services.
	private class WebServiceStatusCode {
		// General Status Codes
		public static final int SUCCESSFUL_RESPONSE = 1;
		public static final int INVALID_DATA = 0;
		public static final int INVALID_SECURITY_CHECK = -1;
		public static final int TRANSACTION_FAILED = -2;
		public static final int TOKEN_REQUESTED_TOO_SOON = -3;
		public static final int INVALID_APP_KEY = -4;
		public static final int NO_DATA_TO_TRANSFER = -5;
		public static final int PENDING_TRANSACTION = -6;
		public static final int DATABASE_ERROR = -7;
		public static final int NO_PENDING_TRANSACTION = -8;
	}

	/***
	 * This function maps the webservice error status codes to AdRequest error
	 * codes to be sent back to the ad request listener.
	 * 
	 * @param status
	 */
	private void handleErrorStatus(int status) {
		// Maps the response's "status" onto m_error; unlisted codes such as PENDING_TRANSACTION
		// clear it like success does, so HANDLE_ERROR later sends no failure callback for them.
		// For example -3 becomes INTERNAL_ERROR.
		switch (status) {
		case WebServiceStatusCode.SUCCESSFUL_RESPONSE:
			m_error = null;
			break;
		case WebServiceStatusCode.INVALID_APP_KEY:
			m_error = AdRequest.ErrorCode.INVALID_APP_KEY;
			break;
		case WebServiceStatusCode.INVALID_SECURITY_CHECK:
			m_error = AdRequest.ErrorCode.INVALID_REQUEST;
			break;
		case WebServiceStatusCode.NO_DATA_TO_TRANSFER:
			m_error = AdRequest.ErrorCode.NO_AD_LOADED;
			break;
		case WebServiceStatusCode.INVALID_DATA:
		case WebServiceStatusCode.DATABASE_ERROR:
		case WebServiceStatusCode.NO_PENDING_TRANSACTION:
		case WebServiceStatusCode.TRANSACTION_FAILED:
		case WebServiceStatusCode.TOKEN_REQUESTED_TOO_SOON:
			m_error = AdRequest.ErrorCode.INTERNAL_ERROR;
			break;
		default:
			m_error = null;
		}
	}

	// The runnable that is runned to post click message on the server.
	private Runnable m_clickRunnable = new Runnable() {

		@Override
		public void run() {
			System.out.println("About to send value to register click");

			// JSON send and receive functions to send to the ad server.
			JSONObject request = new JSONObject();

			try {
				request.put("ak", m_publisherId_used);
				// The click signature is SHA-512 of key, publisher id and ad serve id, so it is
				// bound to the ad on screen rather than the one being fetched.
				request.put(
				        "sc",
				        SHA512(privatekey + m_publisherId_used
				                + m_ad_outstanding.getAd_unique_id()));
				request.put("asID", m_ad_outstanding.getAd_unique_id());
				request.put("platform", PLATFORM);

				String url = "https://" + m_adserverURL + REST_API_URL_PREFIX
				        + REST_API_CLICK_SERVICE_URI;

				// The response is ignored and every exception is swallowed, so a failed click
				// report never reaches the listener.
				sendAPIRequest(HTTP_REQUEST_TYPE.PUT, url, request);
			} catch (JSONException e) {
			} catch (Exception e) {
			}
		}
	};

	// This runnable is related to error updation; in case of ad request errors.
	private Runnable m_errorRunnable = new Runnable() {

		@Override
		public void run() {
			// Posted to m_handler by HANDLE_ERROR, so the listener is called on the Handler's
			// thread with whatever m_error holds then.
			if (m_listener != null)
				m_listener.OnFailedToReceiveAd(m_adblock, m_error);
		}
	};

	/**
	 * Body of the worker thread started by loadAd: loops over AdBlockState until END or
	 * m_stopLoading, with each request state retrying until its fourth consecutive failure sends
	 * it to HANDLE_ERROR.
	 */
	private Runnable m_loadRunnable = new Runnable() {

		// Synchronized on this Runnable, so a second loadAd thread blocks until the running loop
		// has finished.
		@Override
		public synchronized void run() {
			m_stopLoading = false;
			m_state = AdBlockState.START;

			Log.d(LOG_TAG, "Outside while loop of m_loadRunnable");
			while (!m_stopLoading && m_state != AdBlockState.END) {
				Log.d(LOG_TAG, "Entering State : " + m_state);
				switch (m_state) {
				// Skips the steps whose results are still held, so after a refresh only the ad
				// request is repeated.
				case START: {
					if (m_adserverURL == null) {
						m_state = AdBlockState.REQUEST_ADSERVER;
					} else if (m_token == null) {
						m_state = AdBlockState.REQUEST_TOKEN;
					} else {
						m_state = AdBlockState.REQUEST_AD;
					}
					m_counter = 0;
					break;
				}
				case REQUEST_ADSERVER: {

					// JSON send and receive functions to send to the address server.
					JSONObject request = new JSONObject();

					try {
						request.put("clv", CLIENT_LIBRARY_VERSION);
						request.put("platform", PLATFORM);
						request.put("osv", String.valueOf(Build.VERSION.SDK_INT));

						String url = m_addressURL + REST_API_URL_PREFIX
						        + REST_API_SERVER_SERVICE_URI + "/ad";

						JSONObject response = sendAPIRequest(HTTP_REQUEST_TYPE.GET,
						        url, request);

						if (response != null) {
							int status = response.optInt("status");
							if (status == WebServiceStatusCode.SUCCESSFUL_RESPONSE) {
								String adServerHostName = response
								        .optString("hostname");
								// An absent "hostname" comes back from optString as an empty
								// string and is treated as failure.
								if (adServerHostName.compareToIgnoreCase("") != 0) {
									m_adserverURL = adServerHostName;
								} else {
									throw new Exception("invalid hostname");
								}

								// Get the REST API uris
								JSONObject uris = response.optJSONObject("uris");
								if (uris == null)
									throw new Exception(
									        "no REST API uris sent");

								String token = uris.optString("token");
								String ad = uris.optString("ad");
								String click = uris.optString("click");

								if (token.compareToIgnoreCase("") == 0
								        || ad.compareToIgnoreCase("") == 0
								        || click.compareToIgnoreCase("") == 0)
									throw new Exception("missing REST API uri");
								else {
									REST_API_TOKEN_SERVICE_URI = token;
									REST_API_AD_SERVICE_URI = ad;
									REST_API_CLICK_SERVICE_URI = click;
								}

							} else {
								handleErrorStatus(status);
							}
						} else {
							m_error = AdRequest.ErrorCode.INTERNAL_ERROR;
						}
					} catch (JSONException e1) {
						m_error = AdRequest.ErrorCode.INTERNAL_ERROR;
					} catch (Exception e) {
						m_error = AdRequest.ErrorCode.INTERNAL_ERROR;
					}

					// Success is judged by the fields themselves, so a host saved before a missing
					// "uris" still counts as a failure and the state is retried at once.
					if (m_adserverURL == null
					        || REST_API_TOKEN_SERVICE_URI == null
					        || REST_API_AD_SERVICE_URI == null
					        || REST_API_CLICK_SERVICE_URI == null) {
						m_counter++;
						if (m_counter > 3) {
							m_counter = 0;
							m_state = AdBlockState.HANDLE_ERROR;
						}
					} else {
						m_counter = 0;
						m_state = AdBlockState.REQUEST_TOKEN;
					}
					break;
				}
				case REQUEST_TOKEN: {

					// JSON send and receive functions to send to the ad server.
					JSONObject request = new JSONObject();

					// Get Token

					try {
						request.put("ak", m_publisherId_used);
						request.put("platform", PLATFORM);

						// The token request sends only publisher id and platform; a null response
						// leaves m_error as it was and counts as one failed attempt.
						String url = "https://" + m_adserverURL
						        + REST_API_URL_PREFIX + REST_API_TOKEN_SERVICE_URI;
						JSONObject response = sendAPIRequest(HTTP_REQUEST_TYPE.GET,
						        url, request);

						if (response != null) {
							int status = response.optInt("status");
							if (status == WebServiceStatusCode.SUCCESSFUL_RESPONSE) {
								String token = response.optString("t");
								String security_check = response.optString("sc");

								if (token.compareToIgnoreCase("") != 0
								        && security_check.compareToIgnoreCase("") != 0) {
									// The server proves the token by returning SHA-512 of key,
									// server host and token; a mismatch ends the loop at once,
									// since the break leaves the switch before the retry counter.
									String new_security_check = SHA512(privatekey
									        + m_adserverURL + token);

									if (security_check.matches(new_security_check)) {
										m_token = token;
									} else {
										// Security check failed.
										handleErrorStatus(WebServiceStatusCode.INVALID_SECURITY_CHECK);
										m_state = AdBlockState.HANDLE_ERROR;
										break;
									}
								} else {
									throw new Exception(
									        "Invalid token or security check");
								}
							} else {
								handleErrorStatus(status);
							}
						}
					} catch (JSONException e1) {
						m_error = AdRequest.ErrorCode.INTERNAL_ERROR;
					} catch (Exception e) {
						m_error = AdRequest.ErrorCode.INTERNAL_ERROR;
					}

					if (m_token == null) {
						m_counter++;
						if (m_counter > 3) {
							m_counter = 0;
							m_state = AdBlockState.HANDLE_ERROR;
						}
					} else {
						m_counter = 0;
						m_state = AdBlockState.REQUEST_AD;
					}

					break;
				}
				case REQUEST_AD: {
					JSONObject request = new JSONObject();
					try {
						// Every request after the first load is flagged as an auto refresh.
						if (!m_isLoadingFirst) {
							m_autoRefreshed = true;
						}

						request.put("platform", PLATFORM);
						request.put("ak", m_publisherId_used);
						request.put("t", m_token);
						request.put("ci", m_deviceId);
						float density = m_context.getResources()
						        .getDisplayMetrics().density;
						// Sizes are sent in density-independent units; e.g. 640 pixels at density
						// 2.0 gives "320.0".
						request.put("w", String.valueOf(m_width / density));
						request.put("h", String.valueOf(m_height / density));
						// Time in seconds goes into the signature as well, so the server can match
						// "sc" against the same key, publisher, time and token.
						long time_stamp = System.currentTimeMillis() / 1000;
						request.put("time", String.valueOf(time_stamp));
						request.put("sc",
						        SHA512(privatekey + m_publisherId_used
						                + time_stamp + m_token));

						JSONObject target = new JSONObject();
						target.put("la", m_request.getLanguage());
						target.put("bd", m_request.getBirthDate());
						target.put("g", m_request.getGender());
						target.put("kw", "");
						target.put("ul", "");

						// Targeting is nested as a JSON string, not an object, because GET
						// parameters are flattened by JSONObjectToURI.
						request.put("target", target.toString());

						String url = "https://" + m_adserverURL
						        + REST_API_URL_PREFIX + REST_API_AD_SERVICE_URI;

						JSONObject response = sendAPIRequest(HTTP_REQUEST_TYPE.GET,
						        url, request);

						if (response != null) {
							// getInt and getString throw when "status" or "sc" is absent, which
							// lands in the catch as INTERNAL_ERROR.
							int status = response.getInt("status");
							if (status == WebServiceStatusCode.SUCCESSFUL_RESPONSE) {
								String security_check = response.getString("sc");
								int adServeID = response.optInt("asID");

								if (adServeID != 0) {
									// The ad serve id is verified like the token, as SHA-512 of
									// key, server host and id; a mismatch clears m_ad and goes
									// straight to HANDLE_ERROR.
									String new_security_check = SHA512(privatekey
									        + m_adserverURL + adServeID);

									if (!security_check
									        .matches(new_security_check)) {
										// Security check failed.
										m_ad = null;
										handleErrorStatus(WebServiceStatusCode.INVALID_SECURITY_CHECK);
										m_state = AdBlockState.HANDLE_ERROR;
										break;
									}

									JSONObject newAd = new JSONObject(
									        response.optString("ad"));

									m_ad = new Advertisement(adServeID,
									        newAd.optString("ad_name"),
									        newAd.optString("phone_number"),
									        newAd.optJSONArray("images"));
									m_state = AdBlockState.RENDER_AD;
									m_refresh_rate = REFRESHING_RATE;
								} else
									throw new Exception("Invalid adServeID");
							} else {
								m_ad = null;
								handleErrorStatus(status);
							}
						}
					} catch (JSONException e) {
						m_error = AdRequest.ErrorCode.INTERNAL_ERROR;
					} catch (Exception e) {
						m_error = AdRequest.ErrorCode.INTERNAL_ERROR;
					}

					// The retry test looks only at m_ad, which a null response or a thrown
					// exception leaves unchanged; after an earlier success the loop then moves to
					// RENDER_AD with that earlier ad.
					if (m_ad == null) {
						m_counter++;
						if (m_counter > 3) {
							m_counter = 0;
							m_state = AdBlockState.HANDLE_ERROR;
						}
					} else {
						m_counter = 0;
						m_state = AdBlockState.RENDER_AD;
					}

					break;
				}
				case RENDER_AD: {
					// Drawing must happen on the Handler's thread; updateViews moves m_state to
					// REQUEST_AD or HANDLE_ERROR, which ends the polling loop below.
					m_handler.post(new Runnable() {

						@Override
						public void run() {
							updateViews();
						}
					});

					// Polls every 10 ms; destroy setting END also releases it.
					while (m_state == AdBlockState.RENDER_AD) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e2) {
						}
					}

					// Sleeps the refresh interval even when updateViews chose HANDLE_ERROR, so the
					// error callback comes after the delay; a stop request instead ends the loop.
					if (!m_stopLoading) {
						try {
							m_autoRefreshed = true;
							Thread.sleep(m_refresh_rate);
						} catch (InterruptedException e) {
						}
					} else {
						m_state = AdBlockState.END;
					}
					break;
				}
				case HANDLE_ERROR: {
					Log.e(LOG_TAG, "Handling Error");
					// The callback is only posted when a listener is set and m_error is non-null,
					// so codes that handleErrorStatus maps to null end silently.
					if (m_error != null) {
						if (m_listener != null) {
							m_handler.post(m_errorRunnable);
						}
					}
					m_state = AdBlockState.END;
					break;
				}
				default:
					m_state = AdBlockState.END;
				}

			}
		}
	};

	/**
	 * This function computes the SHA-512 hash of the input as a hex string,
	 * used for the security checks of requests and responses.
	 * 
	 * @param input
	 * 
	 * @return the hex hash, or the input if SHA-512 is not available
	 */
	private String SHA512(String input) {

		// Starts as the input, so the unhashed input is returned if SHA-512 is unavailable.
		String hashtext = input;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-512");
			// getBytes uses the platform default charset, which must match the server's for
			// non-ASCII input.
			md.update(input.getBytes());
			// Signum 1 makes the digest a positive number, so toString(16) gives no minus sign but
			// drops leading zero digits.
			BigInteger hash = new BigInteger(1, md.digest());
			hashtext = hash.toString(16);

			// Pads back to 128 hex digits (64 bytes); e.g. a digest starting with byte 0x00 gives
			// 126 digits and gets two zeros.
			while (hashtext.length() < 128) {
				hashtext = "0" + hashtext;
			}
		} catch (NoSuchAlgorithmException e) {
			return hashtext;
		}
		return hashtext;
	}

	/**
	 * Converts the AdSize from dp to pixels and stores them in m_width and m_height; e.g. 320x50
	 * at density 2.0 gives 640x100. The fallback params are overwritten at once by the scaled
	 * size.
	 */
	private void setSize(AdSize size) {
		float density = m_context.getResources().getDisplayMetrics().density;
		FrameLayout.LayoutParams params = (LayoutParams) this.getLayoutParams();
		if (params == null)
			params = new FrameLayout.LayoutParams(
			        size.getWidth() * 3, size.getHeight() * 3);

		m_width = (int) (size.getWidth() * density);
		m_height = (int) (size.getHeight() * density);
		params.width = m_width;
		params.height = m_height;
		this.setLayoutParams(params);
	}

	/**
	 * Acts only on ACTION_DOWN with a displayed ad, returning true to consume it; other events and
	 * taps before the first render return false.
	 */
	private OnTouchListener m_touchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log.d(LOG_TAG, "ad is clicked");
			if (m_ad_outstanding != null) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					new Thread(m_clickRunnable).start();
					// A phone number that is blank or the text "null" falls through to the image's
					// redirect link instead of the dialer.
					if ((m_ad_outstanding.getPhoneNumber() != null)
					        && (!m_ad_outstanding.getPhoneNumber().trim()
					                .matches(""))
					        && (!m_ad_outstanding.getPhoneNumber().trim()
					                .matches("null"))) {

						// Intents start from the Handler's thread while the click report runs on
						// its own thread, so neither waits for the other.
						m_handler.post(new Runnable() {

							@Override
							public void run() {
								Intent intent = new Intent(Intent.ACTION_DIAL);
								String tel = "tel:"
								        + m_ad_outstanding.getPhoneNumber()
								                .trim();
								intent.setData(Uri.parse(tel));
								m_context.startActivity(intent);
							}
						});
					} else {
						m_handler.post(new Runnable() {

							@Override
							public void run() {
								JSONObject image = getSuitableImage(m_ad_outstanding);
								Intent intent = new Intent(
								        Intent.ACTION_VIEW);
								String redirect_url = image.optString("redirect_url");
								intent.setData(Uri.parse(redirect_url));
								m_context.startActivity(intent);
							}
						});
					}
					return true;
				}
			}
			return false;
		}
	};

	/**
	 * Copy of one image object that sorts by its "width" field, ascending; a missing width counts
	 * as 0.
	 */
	private class ImageItem extends JSONObject implements
	        Comparable<ImageItem> {

		public ImageItem(JSONObject image) {
			if (image != null) {
				Iterator<String> keys = image.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					try {
						this.put(key, image.opt(key));
					} catch (JSONException e) {
					}
				}

			}
		}

		@Override
		public int compareTo(ImageItem another) {
			return this.optInt("width") - another.optInt("width");
		}

	}

	/**
	 * This is the advertisement class used for storing information about ads
	 * returned to and fro the server. Images are stored in this class.
	 */
	private class Advertisement {
		/**
		 * Id the server returns as "asID", used in click signatures and reports.
		 */
		private int ad_unique_id;
		private String ad_name;
		private String phone_number;
		private JSONArray images;

		public Advertisement(int ad_unique_id, String adName,
		        String phoneNumber, JSONArray images) {
			this.ad_unique_id = ad_unique_id;
			this.images = images;
			this.phone_number = phoneNumber;
			this.ad_name = adName;
		}

		public int getAd_unique_id() {
			return ad_unique_id;
		}

		public JSONArray getImages() {
			return images;
		}

		public String getAdName() {
			return ad_name;
		}

		public String getPhoneNumber() {
			return phone_number;
		}
	}

	/**
	 * This function picks the image of the given advertisement that best fits
	 * the set size of the ad to be rendered.
	 * 
	 */
	private JSONObject getSuitableImage(Advertisement adv) {
		// Returns null when the ad, its images or the parsed array is missing or empty, which
		// updateViews treats as NO_AD_LOADED.
		if (adv == null || adv.getImages() == null)
			return null;

		JSONArray imagesArray = null;

		try {
			// Re-parses the array from its text so the sort below works on a copy rather than the
			// ad's own array.
			imagesArray = new JSONArray(adv.getImages().toString());
		} catch (JSONException e1) {
		}
		if (imagesArray == null || imagesArray.length() == 0)
			return null;

		List<ImageItem> images = new ArrayList<ImageItem>(imagesArray.length());
		for (int i = 0; i < imagesArray.length(); i++) {
			images.add(new ImageItem(imagesArray.optJSONObject(i)));
		}

		Collections.sort(images);

		float density = m_context.getResources().getDisplayMetrics().density;
		// Wide-to-tall ratio of the view in pixels; e.g. 640x100 gives 6.4, while a more square
		// view under 1.5 takes the branch below.
		float ratio = (float) m_width / m_height;

		int width = (int) (m_width / density);

		// For near-square views, prefers an image exactly as wide as TABLET_RECT, else the widest
		// image.
		if (ratio < 1.5) {
			for (ImageItem image : images) {

				if (image.optInt("width") == AdSize.TABLET_RECT.getWidth()) {
					return image;
				}
			}
			return images.get(images.size() - 1);
		}

		// Walks widths upward to the first image wider than the view in dp that is not
		// TABLET_RECT's width and returns the image before it, or the first if even that is wider.
		// Example: widths 300, 320, 468, 728 and a 320 dp view give 320, assuming none equals
		// TABLET_RECT's width. With no wider image the last one is returned.
		for (int i = 0; i < images.size(); i++) {
			if ((images.get(i).optInt("width") - width) > 0
			        && images.get(i).optInt("width") != AdSize.TABLET_RECT
			                .getWidth()) {
				if (i == 0)
					return images.get(i);
				else
					return images.get(i - 1);
			}
			if (i == images.size() - 1)
				return images.get(i);
		}
		return null;
	}

	/**
	 * updateViews method updates the ad in the ad containter associated with
	 * the java object of AdBlock class.
	 * 
	 * It also attaches the touch listener that reports clicks.
	 */

	private void updateViews() {
		// Runs on the Handler's thread; the m_state set here is what frees the worker's polling
		// loop in RENDER_AD.
		JSONObject suitableImage = getSuitableImage(m_ad);
		if (suitableImage == null) {
			m_error = AdRequest.ErrorCode.NO_AD_LOADED;
			m_state = AdBlockState.HANDLE_ERROR;
		} else {
			float density = m_context.getResources().getDisplayMetrics().density;
			// Snapshot of the fetched ad, so the touch listener keeps the ad now shown.
			m_ad_outstanding = new Advertisement(m_ad.getAd_unique_id(),
			        m_ad.getAdName(), m_ad.getPhoneNumber(), m_ad.getImages());

			String html = "<html><meta name=\"viewport\" content=\"width=@width@\" /><body style='overflow:hidden; padding:0 0 0 0; margin:0 0 0 0;'><img style='padding:0 0 0 0; margin:0 0 0 0;' src='@image@' width='@width@' height='@height@' alt='adservice'/></body></html>";
			// Placeholders take dp values with a "px" suffix, e.g. 640 pixels at density 2.0
			// become "320.0px", and the image URL is HTML-escaped before insertion.
			html = html.replace("@width@", m_width / density + "px");
			html = html.replace("@height@", m_height / density + "px");
			html = html.replace("@image@",
			        TextUtils.htmlEncode(suitableImage.optString("image_url")));
			m_webView.loadDataWithBaseURL(null, html, "text/html", null,
			        null);

			m_isReady = true;
			// Queues the next ad request, which the worker starts after its refresh sleep.
			m_state = AdBlockState.REQUEST_AD;
			m_webView.setOnTouchListener(m_touchListener);

			if (m_listener != null) {
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						m_listener.onReceiveAd(m_adblock);
					}
				});
			}
		}
	}

	/**
	 * The WebView fills the frame, so the ad takes the size given by setSize.
	 */
	private void loadViews() {
		m_webView = new WebView(m_context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
		        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
		        Gravity.CENTER);
		m_webView.setLayoutParams(params);
		addView(m_webView);
	}

	/**
	 * Constructor of the AdBlock method.
	 * 
	 * @param context
	 * @param size
	 * @param publisherId
	 */
	public AdBlock(Context context, AdSize size, String publisherId) {
		super(context);
		m_context = context;
		m_isReady = false;
		m_autoRefreshed = false;
		m_stopLoading = false;
		m_isLoadingFirst = true;
		m_publisherId = publisherId;
		m_state = AdBlockState.START;
		// Handler() binds to the constructing thread's Looper, so that thread must have one; all
		// rendering and callbacks are posted there.
		m_handler = new Handler();
		// Lets the inner Runnables pass this block to the listener.
		m_adblock = this;
		setSize(size);
		loadViews();
	}

	@Override
	public boolean isReady() {
		return m_isReady;
	}

	/**
	 * Each call starts a new worker thread; because run is synchronized, extra calls queue behind
	 * a running loop rather than running in parallel. A null request posts INVALID_REQUEST and
	 * starts nothing.
	 */
	@Override
	public void loadAd(AdRequest adRequest) {

		if (adRequest != null) {
			m_request = adRequest;
			// Test mode switches address server, publisher id and key together, so signatures
			// match the server they are sent to.
			if (adRequest.isInTestMode()) {
				m_addressURL = ADDRESS_SERVER_URL_TEST;
				m_publisherId_used = TEST_PUBLISHER_ID;
				privatekey = PRIVATE_KEY_TEST;
			} else {
				m_addressURL = ADDRESS_SERVER_URL;
				m_publisherId_used = m_publisherId;
				privatekey = PRIVATE_KEY;

			}
			Thread adThread = new Thread(m_loadRunnable);
			adThread.start();
		} else {
			if (m_listener != null) {
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						m_listener.OnFailedToReceiveAd(m_adblock,
						        AdRequest.ErrorCode.INVALID_REQUEST);
						Log.e(LOG_TAG, "Null Request has been passed");
					}
				});
			}
		}
	}

	/**
	 * Clearing m_token and m_adserverURL makes the next load start again from REQUEST_ADSERVER;
	 * END and m_stopLoading end the worker loop at its next check.
	 */
	public void destroy() {
		Log.e(LOG_TAG, "destryoing adView");
		m_stopLoading = true;
		m_token = null;
		m_publisherId = null;
		m_publisherId_used = null;
		m_stopLoading = true;
		m_adserverURL = null;
		m_ad = null;
		m_state = AdBlockState.END;
		removeView(m_webView);
		m_webView.destroy();
	}

	public boolean isAutoRefreshed() {
		return m_autoRefreshed;
	}

	/***
	 * Sets Ad listener for this Ad Block.
	 * 
	 * @param adListener
	 */
	@Override
	public void setAdListener(AdListener adListener) {
		m_listener = adListener;
	}

	/**
	 * Only sets the flag, so a request or refresh sleep already in progress finishes before the
	 * loop exits.
	 */
	@Override
	public void stopLoading() {
		m_stopLoading = true;
	}

	/**
	 * Asks the location service whether the user's position fits the target countries and reports
	 * true only for a "status" of 1. The network call runs on a new thread, and results are posted
	 * to the context's main looper. Nothing happens when the listener or target countries are
	 * null.
	 */
	public static void verifyLocation(final Context context,
	        final AdCNXCountryManager.COUNTRY_CODE[] targetCountries, final Location userLocation,
	        final AdCNXLocationListener listener) {

		final Handler handler = new Handler(context.getMainLooper());

		new Thread(new Runnable() {
			public void run() {
				if (listener != null && targetCountries != null) {

					/* Sending API Request to server. */
					JSONObject data = new JSONObject();

					/* Add Target Countries */
					JSONArray jsonTargetCountries = new JSONArray();
					// Countries are sent by numeric code under "tc".
					for (AdCNXCountryManager.COUNTRY_CODE country : targetCountries) {
						jsonTargetCountries.put(country.getNumeric());
					}

					try {
						data.put("tc", jsonTargetCountries);

						/* Add Users Location */
						JSONObject jsonUserLocation = new JSONObject();

						// "ul" is left out when no location is given, so the server gets only the
						// target countries.
						if (userLocation != null) {
							jsonUserLocation.put("lat",
							        userLocation.getLatitude());
							jsonUserLocation.put("long",
							        userLocation.getLongitude());
							data.put("ul", jsonUserLocation);
						}

						JSONObject response = sendAPIRequest(
						        HTTP_REQUEST_TYPE.GET,
						        REST_API_LOCATION_SERVICE_URI, data);
						// A null result from sendAPIRequest, whether from network, HTTP status or
						// parse failure, reports false.
						if (response == null)
							handler.post(new Runnable() {
								public void run() {
									listener.onReceiveLocationStatus(false);
								}
							});
						else {
							int status = response.optInt("status");
							if (status == WebServiceStatusCode.SUCCESSFUL_RESPONSE)
								handler.post(new Runnable() {
									public void run() {
										listener.onReceiveLocationStatus(true);
									}
								});
							else
								handler.post(new Runnable() {
									public void run() {
										listener.onReceiveLocationStatus(false);
									}
								});
						}
					} catch (JSONException e) {
						// This path calls the listener directly on the worker thread, unlike the
						// posted results above.
						listener.onReceiveLocationStatus(false);
					}
				}
			}
		}).start();
	}

	/**
	 * GET and DELETE carry the JSON fields in the query string, POST and PUT as a JSON body.
	 * Returns the parsed body only for HTTP 200; a request that could not be built, a network
	 * failure, another status or an unparsable body all return null.
	 */
	static JSONObject sendAPIRequest(HTTP_REQUEST_TYPE sendDataType,
	        String url, JSONObject jsonRequest) {

		HttpUriRequest request = null;

		if (sendDataType != HTTP_REQUEST_TYPE.GET
		        && sendDataType != HTTP_REQUEST_TYPE.DELETE) {
			StringEntity entity = null;
			try {
				entity = new StringEntity(jsonRequest.toString());
			} catch (UnsupportedEncodingException e1) {
			}
			// An entity that could not be built leaves request null, so the method returns null
			// without sending.
			if (entity != null)
				switch (sendDataType) {
				case POST:
					request = new HttpPost(url);
					((HttpPost) request).setEntity(entity);
					break;
				case PUT:
					request = new HttpPut(url);
					((HttpPut) request).setEntity(entity);
					break;
				}
		} else {
			url = JSONObjectToURI(url, jsonRequest);
			switch (sendDataType) {
			case GET:
				request = new HttpGet(url);
				break;
			case DELETE:
				request = new HttpDelete(url);
				break;
			}
		}

		JSONObject response = null;

		if (request == null)
			return response;

		// JSON headers are set on every method, including GETs that have no body.
		request.setHeader("Content-Type", "application/json");
		request.setHeader("Accept", "application/json");

		try {
			HttpClient client = new DefaultHttpClient();
			HttpResponse res = client.execute(request);
			HttpEntity entity = res.getEntity();

			if (entity != null) {

				// A Simple JSON Response Read
				String strResponse = EntityUtils.toString(entity);
				// A Simple JSONObject Creation

				int status = res.getStatusLine().getStatusCode();

				// The body is read before the status check, so the connection's content is
				// consumed even when the response is discarded.
				if (status == 200) {
					try {
						response = new JSONObject(strResponse);
					} catch (JSONException e) {
					}
				}
			}
		} catch (ClientProtocolException e1) {
		} catch (IOException e) {
		}
		return response;
	}

	/**
	 * Appends every key as a URL-encoded query parameter; e.g. {"ak":"12345","platform":"android"}
	 * on ".../token" gives ".../token?ak=12345&platform=android", in the order o.names() returns
	 * the keys.
	 */
	private static String JSONObjectToURI(String url, JSONObject o) {
		// Adds "?" only if missing; a URL that already has a query without a trailing "?" gets a
		// second one.
		if (!url.endsWith("?"))
			url = url + "?";

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		JSONArray keys = o.names();
		if (keys != null)
			for (int i = 0; i < keys.length(); i++) {
				try {
					String key = keys.getString(i);
					params.add(new BasicNameValuePair(key, o.getString(key)));
				} catch (JSONException e) {
				}
			}
		// Values were read with getString, so a key whose value it rejects is skipped, not sent
		// empty.
		String paramString = URLEncodedUtils.format(params, "utf-8");
		url += paramString;
		return url;
	}
}
