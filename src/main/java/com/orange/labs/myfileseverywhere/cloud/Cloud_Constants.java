/*
 * Shared keys, values and process-wide state for the cloud screens and the Facebook loader: intent
 * extra keys, cloud type names, a single Facebook client built from the app id, and lists that
 * FacebookLoader fills with photos for other code to read.
 */
package com.orange.labs.myfileseverywhere.cloud;

import com.facebook.android.Facebook;
import com.orange.labs.myfileseverywhere.cloud.facebook.PhotoDetails;

import java.util.ArrayList;

public interface Cloud_Constants {
	/**
	 * FACEBOOK_APP_ID is a compile-time constant, so its value is available here even though it is
	 * declared further down.
	 */
	public final static Facebook globalFacebook = new Facebook(Cloud_Constants.FACEBOOK_APP_ID);
	public final static ArrayList<PhotoDetails> photos = new ArrayList<PhotoDetails>();
	public final static ArrayList<PhotoDetails> videos = new ArrayList<PhotoDetails>();
	
	public final static String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public final static String FACEBOOK_TOKEN = "Facebook_Token";
	public final static String CLOUDTYPEID = "CloudTypeId";
	public final static String CLOUDTYPENAME = "CloudTypeName";
	public final static String FACEBOOK = "Facebook";
	public final static String DROPBOX = "DropBox";
	public final static String FLICKR = "Flickr";
	public final static String PICASA = "Picasa";
	public final static String SUGARSYNC = "SugarSync";
}
