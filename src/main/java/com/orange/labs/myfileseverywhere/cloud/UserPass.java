/*
 * Login screen for a chosen cloud type; for Facebook it hides the username and password form and
 * shows a login or a logout button depending on whether the shared Facebook session is valid.
 * onCreate reads the logo id and type name from the extras set by CloudListActivity, and onClick
 * starts Facebook authorization or a background logout. A successful login, reported either
 * through the dialog listener or through onActivityResult, sets the access token on the shared
 * client and starts a FacebookLoader; logout cancels that loader before ending the session.
 */
package com.orange.labs.myfileseverywhere.cloud;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.orange.labs.myfileseverywhere.Debugger;
import com.orange.labs.myfileseverywhere.R;
import com.orange.labs.myfileseverywhere.cloud.facebook.FacebookLoader;
import com.webtrends.mobile.android.WebtrendsActivity;

import java.io.IOException;
import java.net.MalformedURLException;

public class UserPass extends WebtrendsActivity implements  View.OnClickListener{
	private Button loginButton, logoutButton;
	private ImageView logoImageView;
	private CheckBox rememberBox;
	private String accessToken;
	private LinearLayout usernameLinear, passwordLinear;
	private FacebookLoader myFacebookLoader;
	private String cloudType;
	private final String TAG = "UserPass";
	/**
	 * Set true by FacebookLoader.onPreExecute and false when the loader finishes or is cancelled;
	 * being static, it can be read without a reference to this activity.
	 */
	public static boolean somethinIsDownloading=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.username_password);

		logoImageView = (ImageView)findViewById(R.id.cloud_logo);
		passwordLinear = (LinearLayout)findViewById(R.id.linearLayoutpassword);
		usernameLinear = (LinearLayout)findViewById(R.id.linearLayoutusername);
		rememberBox = (CheckBox)findViewById(R.id.rememberusernamepass);
		loginButton = (Button)findViewById(R.id.login);
		logoutButton = (Button)findViewById(R.id.id_logout_button);
		loginButton.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
		Bundle extras = getIntent().getExtras();
		int imageId = extras.getInt(Cloud_Constants.CLOUDTYPEID);

		logoImageView.setImageResource(imageId);
		// cloudType is compared with equals in onResume, onClick and onActivityResult, so the
		// starting intent must carry CLOUDTYPENAME.
		cloudType = getIntent().getStringExtra(Cloud_Constants.CLOUDTYPENAME);

	}

	@Override
	protected void onResume() {
		// Runs on every resume so the buttons match a session that changed while the activity was
		// in the background, for example after returning from the authorization screen.
		if (cloudType.equals(Cloud_Constants.FACEBOOK)) {
			hideLoginBringButton();
		}
		super.onResume();
	}

	public void hideLoginBringButton() {
		passwordLinear.setVisibility(View.GONE);
		usernameLinear.setVisibility(View.GONE);
		rememberBox.setVisibility(View.GONE);
		// Exactly one of the two buttons is visible: login while the session is not valid, logout
		// once it is.
		if (!Cloud_Constants.globalFacebook.isSessionValid()) {
			loginButton.setVisibility(View.VISIBLE);
		logoutButton.setVisibility(View.GONE);
		} else {
			logoutButton.setVisibility(View.VISIBLE);
			loginButton.setVisibility(View.GONE);
		}
		
		
	}

	public void logintoFacebook() {
		// Asks for read access to the user's and friends' photos and photo or video tags, and to
		// the user's videos.
		Cloud_Constants.globalFacebook.authorize(this,
				new String[] {"user_photos", "user_photo_video_tags", "friends_photos", "friends_photo_video_tags", "user_videos"},
				new Facebook.DialogListener(){

			@Override
			public void onComplete(Bundle values) {
				Debugger.log(TAG, "Facebook: onComplete()");
				// The token is set on the shared client so that later requests through it,
				// including the loader's, are made as this user.
				accessToken = values.getString("access_token");
				Cloud_Constants.globalFacebook.setAccessToken(accessToken);
				Toast.makeText(UserPass.this, "Logged in successfully", Toast.LENGTH_SHORT).show();
				hideLoginBringButton();
				// Only the first successful login of this activity instance starts a loader,
				// because the field stays set afterwards.
				if (myFacebookLoader == null){
					myFacebookLoader = new FacebookLoader(accessToken, UserPass.this, Cloud_Constants.globalFacebook);
					myFacebookLoader.execute("");
				}
			}

			@Override
			public void onFacebookError(FacebookError error) {
				error.fillInStackTrace().printStackTrace();
				Debugger.log(TAG, "Facebook: onFacebookError()");
			}

			@Override
			public void onError(DialogError e) {
				e.fillInStackTrace().printStackTrace();
				Debugger.log(TAG, "Facebook: onError()");
			}

			@Override
			public void onCancel() {
				Debugger.log(TAG, "Facebook: onCancel()");
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Login acts only for the Facebook type and does nothing for other types; logout always
		// goes to Facebook.
		switch (v.getId()) {
		case R.id.login:
			if (cloudType.equals(Cloud_Constants.FACEBOOK)) {
				logintoFacebook();
			}
			break;
		case R.id.id_logout_button:
			logoutFromFacebook();
			break;  
			
		}
	}

	private void logoutFromFacebook(){
		// Logout runs in an AsyncTask, off the UI thread, since Facebook.logout can throw
		// IOException from network use.
		new FacebookLogout().execute();
	}
	
	private class FacebookLogout extends AsyncTask<Void, Void, Void> {
		private ProgressDialog logoutDialog;
		
		@Override
	    protected void onPreExecute() {
			logoutDialog = new ProgressDialog(UserPass.this);
			logoutDialog.setMessage("Logging out....");
			logoutDialog.show();
			super.onPreExecute();
	    }
		
		@Override
		protected void onPostExecute(Void result) {
			logoutDialog.dismiss();
			Toast.makeText(UserPass.this, "Logout successful", Toast.LENGTH_SHORT).show();
			hideLoginBringButton();
			super.onPostExecute(result);
		}
		
		@Override
		protected void onCancelled() {
			Toast.makeText(UserPass.this, "Logout unsuccessful", Toast.LENGTH_SHORT).show();
			logoutDialog.dismiss();
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Cancelling the loader first makes its picture loop stop at its next isCancelled
				// check, so no pictures are stored after the session ends.
				if (myFacebookLoader != null)
					myFacebookLoader.cancel(true);
				Cloud_Constants.globalFacebook.logout(UserPass.this);
			} catch (MalformedURLException e) {
				// Cancelling on failure makes the task call onCancelled instead of onPostExecute,
				// so the user sees "Logout unsuccessful" and the buttons are left unchanged.
				cancel(true);
				e.printStackTrace();
			} catch (IOException e) {
				cancel(true);
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		Debugger.log(TAG,"OnActivityResult");
		Debugger.log(TAG,"resultCode: "+resultCode);
		if(cloudType.equals(Cloud_Constants.FACEBOOK)){
			if (resultCode == RESULT_OK){
				Debugger.log(TAG, "Facebook OK");
				hideLoginBringButton();
				Toast.makeText(this, "Logged in successfully", Toast.LENGTH_SHORT).show();
				// The client completes its authorization flow first; the token is then read from
				// the result intent's extras and set on the shared client as in the dialog path.
				Cloud_Constants.globalFacebook.authorizeCallback(requestCode, resultCode, data);
				accessToken = data.getExtras().getString("access_token");
				Cloud_Constants.globalFacebook.setAccessToken(accessToken);
				Debugger.log(TAG,"Access token received");
				// Same guard as the dialog path: a loader already started by this activity is not
				// started again.
				if (myFacebookLoader == null){
					myFacebookLoader = new FacebookLoader(accessToken, UserPass.this, Cloud_Constants.globalFacebook);
					myFacebookLoader.execute("");
				}
			}
		}
	}

}
