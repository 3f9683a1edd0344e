/*
 * Shows a list of cloud services, each row an icon and a name, and opens the login screen for the
 * one the user taps. onCreate pairs each name from the cloudnames string array with the icon at
 * the same index and stores the pairs in myArrayList, which the adapter renders. onListItemClick
 * reads the tapped row's icon id back from that same list to choose the cloud-type name and id
 * passed to UserPass as intent extras.
 */
package com.orange.labs.myfileseverywhere.cloud;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.labs.myfileseverywhere.R;

import java.util.ArrayList;

public class CloudListActivity extends ListActivity  {
	private String TAG = "CloudListActivity";
	private ArrayList<IconText> myArrayList = new ArrayList<IconText>();
	private IconTextAdapter myIconTextAdapter;
	private final int USERNAME_PASSWORD = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cloud_accounts);

		// Names and icons are matched by index, so cloudIconIds needs an entry for every name in
		// the string array.
		String[] cloudNames = getResources().getStringArray(R.array.cloudnames);
		int[] cloudIconIds = { R.drawable.facebook };

		for (int i = 0; i < cloudNames.length; i++){
			myArrayList.add(new IconText(cloudNames[i], cloudIconIds[i]));
		}

		myIconTextAdapter = new IconTextAdapter(this, R.layout.cloud_row, myArrayList);

		setListAdapter(myIconTextAdapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent passwordIntent = new Intent(this, UserPass.class);
		// The list position indexes myArrayList directly, which holds because the adapter was
		// built on this same list in the same order.
		IconText it = myArrayList.get(position);
		int imageId = it.getImageId();
		// The icon resource id doubles as the cloud type key: each case stores the matching type
		// name plus the id itself, which UserPass shows as its logo; an id matching no case leaves
		// both extras unset.
		switch(imageId) {
		case R.drawable.facebook:
			passwordIntent.putExtra(Cloud_Constants.CLOUDTYPENAME, Cloud_Constants.FACEBOOK);
			passwordIntent.putExtra(Cloud_Constants.CLOUDTYPEID, it.getImageId());
			break;
		case R.drawable.dropbox_logo:
			passwordIntent.putExtra(Cloud_Constants.CLOUDTYPENAME, Cloud_Constants.DROPBOX);
			passwordIntent.putExtra(Cloud_Constants.CLOUDTYPEID, it.getImageId());
			break;
		case R.drawable.flickr_128:
			passwordIntent.putExtra(Cloud_Constants.CLOUDTYPENAME, Cloud_Constants.FLICKR);
			passwordIntent.putExtra(Cloud_Constants.CLOUDTYPEID, it.getImageId());
			break;
		case R.drawable.picasa:
			passwordIntent.putExtra(Cloud_Constants.CLOUDTYPENAME, Cloud_Constants.PICASA);
			passwordIntent.putExtra(Cloud_Constants.CLOUDTYPEID, it.getImageId());
			break;
		case R.drawable.sugarsync:
			passwordIntent.putExtra(Cloud_Constants.CLOUDTYPENAME, Cloud_Constants.SUGARSYNC);
			passwordIntent.putExtra(Cloud_Constants.CLOUDTYPEID, it.getImageId());
			break;
		}
		startActivityForResult(passwordIntent, USERNAME_PASSWORD);
	}

	private class IconTextAdapter extends ArrayAdapter<IconText> {

		private ArrayList<IconText> items;

		public IconTextAdapter(Context context, int textViewResourceId,
				ArrayList<IconText> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is and only a null convertView inflates a new cloud_row;
			// text and image are overwritten below for the current position either way.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.cloud_row, null);
			}
			IconText o = items.get(position);
			if (o != null) {
				TextView cloudName = (TextView) v.findViewById(R.id.cloud_text);
				ImageView cloudIcon = (ImageView) v.findViewById(R.id.cloud_image);
				// Each view is set only if the layout has it, so a row layout lacking one of them
				// still renders the other.
				if (cloudName != null) {
					cloudName.setText(o.getText());                            
				}
				if (cloudIcon != null) {
					cloudIcon.setImageResource(o.getImageId());
				}
			}
			return v;
		}
	}
}
