/*
 * Activity whose onCreate only passes the saved state to the platform Activity.
 */
package com.android.adcnx.adlib;

import android.app.Activity;
import android.os.Bundle;

public class AdCNXActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
	}
	
}
