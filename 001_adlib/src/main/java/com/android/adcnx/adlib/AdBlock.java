/*
 * Shows one banner ad in a FrameLayout that holds a single WebView, and keeps the shared state
 * that its helper runnables read and write across threads. loadAd chooses test or production
 * settings, resets adState to START and starts an AdStateRunner on a new thread. LoadTaskStep
 * later picks a creative with selectImage, renders it and sets ready. ClickTask runs when the
 * rendered ad is touched. Fields such as serverHost, token, currentAd, errorCode and adState are
 * package-visible so those classes can share them. sendRequest and buildUrl are the common
 * JSON-over-HTTP helpers and return null on any failure.
 */
package com.android.adcnx.adlib;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.adcnx.adlib.AdCNXCountryManager.COUNTRY_CODE;

public class AdBlock extends FrameLayout implements Ad {
	
	/**
	 * Loading stages; adState is volatile because loadAd, destroy and LoadTaskStep all write it
	 * while loading runs on its own thread.
	 */
	enum AdState {
		START,
		REQUEST_ADSERVER,
		REQUEST_TOKEN,
		REQUEST_AD,		
		DOWNLOAD_AD,
		RENDER_AD,
		HANDLE_ERROR,
		END
	}	
	
	/**
	 * These statics are overwritten by every constructor call, so all instances share the last
	 * values set.
	 */
	private static String addressUrl;
	private static String testAddressUrl;
	static long refreshRateMillis;    
	private static String prodSalt;    
    private static String testSalt;
	private static String testPublisherId;
    private String publisherId;
    String salt;	
    String baseUrl;
    /**
     * stopped is set by stopLoading and destroy and cleared again by loadAd; ready becomes true
     * once LoadTaskStep has rendered an ad.
     */
    boolean autoRefreshed, ready, stopped, loadingFirst;
    
	static String clientPath = "/client", serverPath = "/server", tokenPath, clickPath, adPath;


    String publisherKey;
    String serverHost;    
    String token;    
    
    String deviceId;
    
	Context context;
	volatile AdState adState;
	AdRequest adRequest;
	/**
	 * currentAd is the copy LoadTaskStep makes when it renders loadedAd; touch handling and
	 * ClickTask read only currentAd.
	 */
	AdData currentAd;
	AdData loadedAd;
	WebView webView;
	Handler handler;
	Ad adView;
	
    int widthPx;
    int heightPx;
    
    long refreshRate;
    
	/**
	 * Immutable ad record; images holds the creatives, each a JSON object read for width,
	 * image_url and redirect_url.
	 */
	final class AdData {

		private String name, phone;
		private JSONArray images;
		private int adId;

		public AdData(int adId, String name, String phone, JSONArray images) {
			this.adId = adId;
			this.phone = phone;
			this.name = name;
			this.images = images;
		}

		public final int getAdId() {
			return adId;
		}

		public final String getName() {
			return name;
		}

		public final String getPhone() {
			return phone;
		}

		public final JSONArray getImages() {
			return images;
		}
	}    
    
	AdListener adListener;
	
    int retryCount;
    AdRequest.ErrorCode errorCode;
    
	/**
	 * Reads errorCode when it runs, not when it is posted, so errorCode must be set before this is
	 * posted.
	 */
	Runnable failureNotifier = new Runnable() {				
		@Override
		public void run() {
			if (adListener != null)
				adListener.OnFailedToReceiveAd(adView, errorCode);
		}
	};
    
    
	private Runnable  openAdRunnable, loadRunnable; 
	LoadTaskStep imageUpdater;
	/**
	 * One worker thread shared by every instance, so tasks submitted here run one at a time in
	 * order.
	 */
	static final ExecutorService executor = Executors.newSingleThreadExecutor();
	
	/**
	 * A copy of a creative's JSON that sorts by its width field; a null source yields an empty
	 * object, whose width reads as 0, and keys that fail to copy are skipped.
	 */
	private final class SizedAdJson extends JSONObject implements Comparable<SizedAdJson>{
		
		public SizedAdJson(JSONObject obj) {
			super();
			if(obj!=null){
				@SuppressWarnings("unchecked")
				Iterator<String> keys = obj.keys();
				while(keys.hasNext()){
					String key = keys.next();					
					try {
						this.put(key,obj.opt(key));
					} catch (JSONException e) {						
					}
				}
			}			
		}

		@Override
		public int compareTo(SizedAdJson sizedAdJson) {
			return this.optInt("width")-sizedAdJson.optInt("width");			
		}
		
	}
	
	/**
	 * Returns the SHA-512 digest as lowercase hex, left-padded to 128 characters because
	 * BigInteger drops leading zero digits. If SHA-512 is unavailable the key itself is returned.
	 * getBytes uses the platform default charset.
	 */
	static String sha512Hex(String key) {
		String hash = key;
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("SHA-512");
			messageDigest.update(key.getBytes());
			BigInteger bigInt = new BigInteger(1, messageDigest.digest());
			hash = bigInt.toString(16);		
			while(hash.length() < 128){
			  hash = "0"+hash;
			}
		} catch (NoSuchAlgorithmException nsae) {
			// ignore
		}		
		return hash;
	}	
	
	
	/**
	 * Returns null for a null ad, no images, or an array that fails to re-parse. The images are
	 * re-parsed into a fresh array, then wrapped and sorted by ascending width before choosing.
	 */
	final JSONObject selectImage(AdData ad){
		if(ad==null||ad.getImages()==null)
			return null;
		JSONArray images = null;
		try {
			images = new JSONArray(ad.getImages().toString());
		} catch (JSONException e1) {			
		}		
		
		if(images==null || images.length()==0){
			return null;
		}
		
		List<SizedAdJson> adJsonList = new ArrayList<SizedAdJson>(images.length());
		for(int i=0;i<images.length();i++){
			adJsonList.add(new SizedAdJson(images.optJSONObject(i)));
		}
				
		Collections.sort(adJsonList);
		
		
		float density = context.getResources().getDisplayMetrics().density;
		// Example: a 320x50 dp block at density 2 gives 640x100 px, a ratio of 6.4 and widthDp
		// 320, so the else branch is taken.
		float screenRatio = (float) widthPx/heightPx;
		int widthDp = (int)(widthPx/density);
		
		// Views narrower than 1.5:1 take only a creative whose width equals TABLET_RECT's width.
		if(screenRatio < 1.5) {
			for(SizedAdJson sizedAdJson: adJsonList){
				if(sizedAdJson.optInt("width") == AdSize.TABLET_RECT.getWidth()){
					return sizedAdJson;
				}				
			}
			// no tablet-sized creative: fall back to the widest one
			return adJsonList.get(adJsonList.size()-1);
		}else{
			// pick the widest creative that still fits the view width
			for(int index=0;index<adJsonList.size();index++){				
				// Example with sorted widths 300, 320, 468, none equal to TABLET_RECT's width, and
				// widthDp 320: 300 and 320 are not wider, 468 is, so 320 at index 1 is returned.
				// If the narrowest creative is already too wide it is returned anyway, and if none
				// is wider the last one wins.
				if(adJsonList.get(index).optInt("width") - widthDp > 0 
					&& adJsonList.get(index).optInt("width") != AdSize.TABLET_RECT.getWidth()){	
					if( index == 0){
						return adJsonList.get(index);
					}
					return adJsonList.get(index-1);
				}
				
				if(adJsonList.size()-1 == index){
					return adJsonList.get(index);
				}
			}
		}
		
		return null;
	}

	
	/**
	 * Must run on a thread with a Looper, since new Handler() binds to the current thread's looper
	 * and listener callbacks are later posted through it.
	 */
	public AdBlock(Context context, AdSize adSize, String publisherId) {				
		super(context);
		addressUrl = "https://api.adserver.example";
		testAddressUrl = "https://accounts.adserver.example";
		refreshRateMillis = 12*1000;
		prodSalt = "PROD_SALT_PLACEHOLDER";
		testSalt = "TEST_SALT_PLACEHOLDER";
		testPublisherId = "12345";
		
		this.context = context;

		this.ready = false;
		this.autoRefreshed = false;
		this.stopped = false;
		this.loadingFirst = true;
		
		this.publisherId = publisherId;
		this.adState = AdState.START;

		handler = new Handler();
		
		adView = this;

		// device identifier derived from the lengths of the build properties
		this.deviceId = new StringBuilder("15")
						.append(Build.BOARD.length()%10)
						.append(Build.BRAND.length()%10)
						.append(Build.CPU_ABI.length()%10)
						.append(Build.DEVICE.length()%10)
						.append(Build.DISPLAY.length()%10)
						.append(Build.HOST.length()%10)
						.append(Build.ID.length()%10)
						.append(Build.MANUFACTURER.length()%10)
						.append(Build.MODEL.length()%10)
						.append(Build.PRODUCT.length()%10)
						.append(Build.TAGS.length()%10)
						.append(Build.TYPE.length()%10)
						.append(Build.USER.length()%10).toString();
		
		// Both runnables keep a reference to this block and read its fields when they run, not at
		// construction.
		loadRunnable = new AdStateRunner(this);
		openAdRunnable = new ClickTask(this);
		setLayoutParams(adSize);
		
		webView = new WebView(this.context);
		LayoutParams lps = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER);
		webView.setLayoutParams(lps);
		addView(webView);
	}

	
	/**
	 * Converts the AdSize from dp to pixels; any 3x placeholder size is replaced at once. Example:
	 * 320x50 at density 1.5 gives 480x75 px.
	 */
	private final void setLayoutParams(AdSize adSize){
		final float density = context.getResources().getDisplayMetrics().density;
		FrameLayout.LayoutParams lp = (LayoutParams) this.getLayoutParams();
		if(lp==null){
			lp = new FrameLayout.LayoutParams(3*adSize.getWidth(), 3*adSize.getHeight());
		}
		widthPx = (int) (adSize.getWidth() * density);
		heightPx = (int) (adSize.getHeight() * density);	
		
		lp.width = widthPx;
		lp.height = heightPx;
		this.setLayoutParams(lp);
	}
	
	@Override
	public boolean isReady(){
		return this.ready;
	}
	
	/**
	 * A null request is reported through the handler as INVALID_REQUEST, but only when a listener
	 * is set. Each call starts a new loading thread that shares this block's fields with any still
	 * running.
	 */
	@Override
	public void loadAd(AdRequest request) {		
		if(request == null){
			if(adListener != null){
				handler.post(new Runnable(){
					@Override
					public void run(){
						adListener.OnFailedToReceiveAd(adView, AdRequest.ErrorCode.INVALID_REQUEST);
						Log.e("AdBlock","Null Request has been passed");
					}
				});
			}
			return;
		}
		adRequest = request;
		if (request.isInTestMode()) {
			baseUrl = testAddressUrl;
			publisherKey = testPublisherId;
			salt = testSalt;
		} else {
			baseUrl = addressUrl;
			publisherKey = publisherId;
			salt = prodSalt;
		}
		
		stopped = false;
		this.adState = AdState.START;
		new Thread(loadRunnable).start();
	}
	
	/**
	 * After this the WebView is destroyed and not recreated, so the block cannot show ads again.
	 */
	public void destroy(){		
		Log.e("AdBlock","destryoing adView");
		this.stopped = true;
		publisherKey = serverHost = token = publisherId = null;
		this.stopped = true;
		loadedAd = null;
		adState = AdState.END;		
		removeView(webView);
		webView.destroy();
	}

	public boolean isAutoRefreshed(){
		return this.autoRefreshed;
	}
	
	
	@Override
	public void setAdListener(AdListener adlistener) {		
		this.adListener = adlistener;
	}
	
	@Override
	public void stopLoading() {
		this.stopped = true;
	}
	
    /**
     * Only ACTION_DOWN after an ad has been rendered starts a click, each on its own thread;
     * returning false lets the WebView still receive the event.
     */
    OnTouchListener touchListener = new OnTouchListener() {		
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (currentAd == null) return false;
			int eventCode = motionEvent.getAction();
			if (eventCode == MotionEvent.ACTION_DOWN) {
				new Thread(openAdRunnable).start();
			}
			return false;
		}
	};    
	
	/**
	 * Maps a status code returned by the server to the error code reported to the listener.
	 */
	void setErrorCode(int status) {
		// Example: -5 breaks out of the switch and ends as NO_AD_LOADED, while 1 and any unlisted
		// status leave errorCode null.
		switch (status) {
		case -8:
		case -7:
		case -3:
		case -2:
		case 0:
			errorCode = AdRequest.ErrorCode.INTERNAL_ERROR;
			return;
		case -5:
			break;
		case -4:
			errorCode = AdRequest.ErrorCode.INVALID_APP_KEY;
			return;
		case -1:
			errorCode = AdRequest.ErrorCode.INVALID_REQUEST;
			return;
		case 1:
			errorCode = null;
			return;
		default:
			errorCode = null;
			return;
		}
		errorCode = AdRequest.ErrorCode.NO_AD_LOADED;
	}
	
	void markAutoRefreshed(boolean refreshed) {
		this.autoRefreshed = refreshed;
	}
	
	/**
	 * Checks on a background thread whether the user location lies in one of the target countries
	 * and reports the result to the listener.
	 */
	public static void verifyLocation(final Context context, final COUNTRY_CODE[] targetingCountries, final Location userLocation, final AdCNXLocationListener listener){
		// Bound to the main looper so that posted listener callbacks run on the main thread.
		final Handler handler = new Handler(context.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Nothing at all is reported when listener or targetingCountries is null.
				if(listener == null || targetingCountries == null){
					return;					
				}
				
				JSONObject requestJson = new JSONObject();				
				JSONArray targetCountriesJson = new JSONArray();
				for(COUNTRY_CODE code:targetingCountries){
					targetCountriesJson.put(code.getNumeric());
				}
			
				try {
					// The request is sent as GET, so buildUrl flattens tc and ul into query
					// parameters holding their JSON text; ul is omitted when there is no location.
					requestJson.put("tc", targetCountriesJson);
					
					JSONObject locationJson = new JSONObject();
					if(userLocation!=null){					
						locationJson.put("lat", userLocation.getLatitude());
						locationJson.put("long", userLocation.getLongitude());
						requestJson.put("ul", locationJson);
					}
					
					JSONObject responseJson = sendRequest(HTTP_REQUEST_TYPE.GET, "https://api.adserver.example" + "/client/location/verify", requestJson);
					
					if(responseJson==null){
						handler.post(new Runnable() {					
							@Override
							public void run() {
								listener.onReceiveLocationStatus(false);							
							}
						});
						return;
					}
					// Only status 1 counts as a match; a missing status reads as 0.
					int statusCode = responseJson.optInt("status");
					if(statusCode==1){
						handler.post(new Runnable() {					
							@Override
							public void run() {
								listener.onReceiveLocationStatus(true);							
							}
						});	
						return;
					}
					handler.post(new Runnable() {					
						@Override
						public void run() {
							listener.onReceiveLocationStatus(false);							
						}
					});																			
				} catch (JSONException e) {
					// This callback runs directly on the background thread rather than through the
					// handler.
					listener.onReceiveLocationStatus(false);
					return;
				}																			
			}
		}).start();				
	}
	
	public enum HTTP_REQUEST_TYPE {
		GET, POST, PUT, DELETE;
	}
	
	/**
	 * Blocking call; GET and DELETE carry the payload as query parameters, POST and PUT as a JSON
	 * body. A parsed object is returned only for HTTP 200 with a valid JSON body; any other
	 * outcome gives null. A new DefaultHttpClient is made per call.
	 */
	static JSONObject sendRequest(HTTP_REQUEST_TYPE type, String url, JSONObject payload) {
		HttpRequestBase req = null;
		if (type == HTTP_REQUEST_TYPE.GET || type == HTTP_REQUEST_TYPE.DELETE) {
			url = buildUrl(url, payload);
			switch (type) {
			case GET:
				req = new HttpGet(url);
				break;
			case DELETE:
				req = new HttpDelete(url);
				break;
			default:
				break;
			}
		} else {				
			StringEntity entity = null;				
			try {
				entity = new StringEntity(payload.toString());
			} catch (UnsupportedEncodingException e) {}
			if (entity != null) {
				switch (type) {
				case POST:
					req = new HttpPost(url);
					((HttpPost) req).setEntity(entity);
					break;
				case PUT:
					req = new HttpPut(url);
					((HttpPut) req).setEntity(entity);
					break;
				default:
					break;
				}
			}
		}
		// Reached when a POST or PUT body could not be built.
		if (req == null) {
			return null;
		}		
		req.setHeader("Content-Type", "application/json");
		req.setHeader("Accept", "application/json");
		HttpResponse response = null;
		HttpClient client = null;
		HttpEntity responseEntity = null;
		JSONObject result = null; 
		try {			
			client = new DefaultHttpClient();
			response = client.execute(req);
			responseEntity = response.getEntity();			
			if (responseEntity != null) {				
				String respStr = EntityUtils.toString(responseEntity);
				int respCode = response.getStatusLine().getStatusCode();
				if (respCode == 200) {					
					try {
						result = new JSONObject(respStr);
					} catch (JSONException e) {
					}
				}
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * Adds a ? when the URL lacks one, then appends the payload's keys UTF-8 form-encoded; keys
	 * whose value fails getString are dropped. Example: "/x" with {"a":"1"} becomes "/x?a=1".
	 */
	private static String buildUrl(String url, JSONObject payload) {

		if (!url.endsWith("?")) {
			url = url + "?";
		}

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		JSONArray namesArr = payload.names();

		if (namesArr != null) {
			for (int i = 0; i < namesArr.length(); i++) {
				try {
					String k = namesArr.getString(i);
					params.add(new BasicNameValuePair(k, payload.getString(k)));
				} catch (JSONException e) {
				}
			}
		}

		String paramString = URLEncodedUtils.format(params, "utf-8");
		return url + paramString;
	}
}
