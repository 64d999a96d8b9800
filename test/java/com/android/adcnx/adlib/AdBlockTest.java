package com.android.adcnx.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.android.adcnx.adlib.AdCNXCountryManager.COUNTRY_CODE;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.AdServerStandIn;

/** AdBlock as an app uses it, against the ad-server stand-in; run by both parts. */
@RunWith(RobolectricTestRunner.class)
public class AdBlockTest {
	/**
	 * Known to the stand-in (stubs/inventory.json); "nobody" is not. With each part's production salt,
	 * the check of its first click (asID 1) is a SHA-512 whose hex begins with a zero digit.
	 */
	private static final String PUBLISHER = "app-643";

	/**
	 * Created anew for each test, so its recorded lists start empty and index 0 is always the
	 * first request of the current test.
	 */
	private AdServerStandIn server;
	private Activity activity;
	private final List<AdBlock> blocks = new ArrayList<AdBlock>();

	@Before
	public void start() throws Exception {
		server = new AdServerStandIn(new File(System.getProperty("stubs.dir")),
				System.getProperty("salt.prod"), System.getProperty("salt.test"));
		// setup() takes the activity through create, start and resume, so blocks are attached to a
		// running activity.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stop() {
		for (AdBlock block : blocks) {
			block.destroy();
		}
		server.stop();
	}

	/** Runs the main looper, where the library answers, until done or about the given time has passed. */
	private static void await(Callable<Boolean> done, int millis) throws Exception {
		// done is checked before any idling, so an already true condition returns at once. The
		// budget counts only the 20 ms sleeps, so 10000 allows at most 500 rounds and real time
		// runs a little longer. Passing () -> false just runs the looper for the whole time.
		for (int waited = 0; !done.call() && waited < millis; waited += 20) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** A block as an app makes one; waits for its first report, which is added to heard. */
	private AdBlock load(AdSize size, String publisher, AdRequest request, final List<Object> heard) throws Exception {
		AdBlock block = new AdBlock(activity, size, publisher);
		blocks.add(block);
		block.setAdListener(new AdListener() {
			public void onReceiveAd(Ad ad) {
				heard.add(ad);
			}

			public void OnFailedToReceiveAd(Ad ad, AdRequest.ErrorCode code) {
				heard.add(code);
			}

			public void onPresentScreen(Ad ad) {
			}

			public void onDismissScreen(Ad ad) {
			}

			public void onLeaveApplication(Ad ad) {
			}
		});
		// before is taken so the wait is for a new report from this load, even when heard already
		// holds earlier ones, as in reportsFailures. If none comes within 10 s, the block is still
		// returned and the caller's assertion fails.
		int before = heard.size();
		block.loadAd(request);
		await(() -> heard.size() > before, 10000);
		return block;
	}

	private AdBlock shown(AdSize size, String publisher, AdRequest request) throws Exception {
		List<Object> heard = new ArrayList<Object>();
		AdBlock block = load(size, publisher, request, heard);
		// onReceiveAd passes the block itself as the Ad, so a good load leaves exactly [block]; a
		// failure would leave an ErrorCode instead.
		assertEquals(Arrays.asList(block), heard);
		assertTrue(block.isReady());
		return block;
	}

	private static String page(AdBlock block) {
		return shadowOf((WebView) block.getChildAt(0)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void showsTheCreativeThatFitsTheBlock() throws Exception {
		assertTrue(page(shown(AdSize.BANNER, PUBLISHER, new AdRequest())).contains("link-320x50.png"));
		assertTrue(page(shown(AdSize.TABLET_RECT, PUBLISHER, new AdRequest())).contains("phone-300x250.png"));
	}

	@Test
	public void sendsTargetingWithTheAdRequest() throws Exception {
		AdRequest request = new AdRequest();
		request.setLanguage("fr");
		request.setGender(AdRequest.Gender.FEMALE);
		request.setBirthDate("19850121");
		// An unparseable birth date must not replace the earlier one: bd is still expected to be
		// the 19850121 date.
		request.setBirthDate("not a date");
		shown(AdSize.BANNER, PUBLISHER, request);

		JSONObject target = new JSONObject(server.adRequests.get(0).get("target"));
		assertEquals("fr", target.getString("la"));
		assertEquals("FEMALE", target.getString("g"));
		// bd is compared with Date.toString(), which is formatted in the JVM's default time zone
		// on both sides.
		assertEquals(new SimpleDateFormat("yyyyMMdd").parse("19850121").toString(), target.getString("bd"));
	}

	@Test
	public void testModeUsesTheTestServerAndPublisher() throws Exception {
		AdRequest request = new AdRequest();
		request.setTestMode(true);
		shown(AdSize.BANNER, "nobody", request);
		// the test address servers of both parts are the account servers
		assertTrue(server.addressHosts.get(0), server.addressHosts.get(0).startsWith("account"));
		assertEquals("12345", server.adRequests.get(0).get("ak"));
	}

	@Test
	public void reportsFailures() throws Exception {
		List<Object> heard = new ArrayList<Object>();
		load(AdSize.BANNER, PUBLISHER, null, heard);
		load(AdSize.BANNER, "nobody", new AdRequest(), heard);
		load(new AdSize(100, 20), PUBLISHER, new AdRequest(), heard);
		assertEquals(Arrays.asList(AdRequest.ErrorCode.INVALID_REQUEST, AdRequest.ErrorCode.INVALID_APP_KEY,
				AdRequest.ErrorCode.NO_AD_LOADED), heard);
	}

	@Test
	public void refreshesUntilStopped() throws Exception {
		List<Object> heard = new ArrayList<Object>();
		AdBlock block = load(AdSize.BANNER, PUBLISHER, new AdRequest(), heard);
		// There is no second loadAd call, so a second report within 16 s can only come from auto
		// refresh.
		await(() -> heard.size() > 1, 16000);
		assertEquals(Arrays.asList(block, block), heard);
		assertTrue(block.isAutoRefreshed());

		block.stopLoading();
		int requests = server.adRequests.size();
		// The ad-request count must stay unchanged for 14 s, longer than the refresh wait above.
		await(() -> false, 14000);
		assertEquals(requests, server.adRequests.size());
	}

	/** Touches the shown ad; returns the one screen it opens once the click is recorded. */
	private Intent tap(AdBlock block, final int clicks) throws Exception {
		final ShadowActivity screens = shadowOf(activity);
		// Only an ACTION_DOWN at (1,1) is sent; no ACTION_UP follows.
		block.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		await(() -> server.clicks.size() >= clicks && screens.peekNextStartedActivity() != null, 5000);
		// The extra second lets a duplicate start arrive, so the assertNull below can catch a
		// second screen.
		await(() -> false, 1000);
		Intent opened = screens.getNextStartedActivity();
		assertNull(screens.getNextStartedActivity());
		return opened;
	}

	@Test
	public void tapReportsTheClickAndOpensTheAd() throws Exception {
		AdBlock link = shown(AdSize.BANNER, PUBLISHER, new AdRequest());
		AdBlock phone = shown(AdSize.TABLET_RECT, PUBLISHER, new AdRequest());

		Intent opened = tap(link, 1);
		assertEquals(Arrays.asList(1), server.clicks);
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://localhost/landing/link", opened.getDataString());

		opened = tap(phone, 2);
		assertEquals(Arrays.asList(1, 2), server.clicks);
		assertEquals(Intent.ACTION_DIAL, opened.getAction());
		assertEquals("tel:5550100", opened.getDataString());
	}

	/** The answer to verifyLocation, or null when it came off the main thread. */
	private Boolean verify(Location where) throws Exception {
		final List<Boolean> heard = new ArrayList<Boolean>();
		AdBlock.verifyLocation(activity, new COUNTRY_CODE[] { COUNTRY_CODE.CHINA }, where,
				result -> heard.add(Looper.myLooper() == Looper.getMainLooper() ? result : null));
		await(() -> !heard.isEmpty(), 5000);
		return heard.get(0);
	}

	private static Location at(double latitude, double longitude) {
		Location location = new Location("test");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	@Test
	public void verifiesLocationAgainstTargetCountries() throws Exception {
		assertEquals(Boolean.TRUE, verify(at(39.9, 116.4)));
		assertEquals(Boolean.FALSE, verify(at(48.9, 2.35)));
		// A null location must still produce a FALSE answer on the main thread, not null or no
		// call at all.
		assertEquals(Boolean.FALSE, verify(null));
	}
}
