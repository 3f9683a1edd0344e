/*
 * Stand-in for the Webtrends analytics SDK's activity class, which is not to be had here.
 * It collects nothing: it is a plain android.app.Activity.
 */
package com.webtrends.mobile.android;

import android.app.Activity;

public class WebtrendsActivity extends Activity {
}
