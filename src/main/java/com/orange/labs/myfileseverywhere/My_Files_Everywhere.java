/*
 * Application class that, after its parent's startup, calls AppRater.app_launched once per process
 * start, before any activity is created.
 */
package com.orange.labs.myfileseverywhere;

import com.webtrends.mobile.android.WebtrendsApplication;

public class My_Files_Everywhere extends WebtrendsApplication{
	/*
	 * (non-Javadoc)
	 * @see com.webtrends.mobile.android.WebtrendsApplication#onCreate()
	 * 
	 * Application rater 
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		AppRater.app_launched(this);
	}
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
