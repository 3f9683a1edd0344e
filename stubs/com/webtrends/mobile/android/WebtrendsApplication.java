/*
 * Stand-in for the Webtrends analytics SDK's application class, which is not to be had here.
 * It collects nothing: it is a plain android.app.Application.
 */
package com.webtrends.mobile.android;

import android.app.Application;

public class WebtrendsApplication extends Application {
}
