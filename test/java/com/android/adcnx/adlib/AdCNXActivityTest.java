/*
 * Checks that AdCNXActivity is declared in the manifest Robolectric loads, since getActivityInfo
 * throws NameNotFoundException otherwise. It also checks that taking the activity through create,
 * start and resume does not leave it finishing.
 */
package com.android.adcnx.adlib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.ComponentName;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 002's activity: the part's manifest declares it, and it starts. 001 holds no such activity. */
@RunWith(RobolectricTestRunner.class)
public class AdCNXActivityTest {
	@Test
	public void isDeclaredAndStarts() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertNotNull(context.getPackageManager().getActivityInfo(new ComponentName(context, AdCNXActivity.class), 0));
		assertFalse(Robolectric.buildActivity(AdCNXActivity.class).setup().get().isFinishing());
	}
}
