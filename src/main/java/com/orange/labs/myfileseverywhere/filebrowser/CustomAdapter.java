/*
 * Binds each FolderRow in the list to a row view with its name, a folder icon and a checkbox, and
 * keeps the checkbox and the row's selected flag in step. Clicking the checkbox sets the row's
 * flag. Unchecking also removes the row's path from FileBrowser's static tempPath at once. When a
 * row is drawn, a path found in tempPath is shown checked whatever its flag says.
 */
package com.orange.labs.myfileseverywhere.filebrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.labs.myfileseverywhere.Debugger;
import com.orange.labs.myfileseverywhere.R;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<FolderRow> {
	private Context context;
	private ArrayList<FolderRow> folderList;
	private LayoutInflater inflater;
	private String TAG = "CustomAdapter";

	public CustomAdapter(Context context, int textViewResourceId,
			ArrayList<FolderRow> objects) {
		super(context, textViewResourceId, objects);

		this.context = context;
		// Keeps the same list given to the superclass, so getView reads rows by position from the
		// caller's list.
		this.folderList = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.folder_row, null);
		}
		// A new holder is built and filled on every call, including for recycled views, so the
		// child views are looked up each time.
		ItemHolder holder = new ItemHolder();
		final FolderRow fo = folderList.get(position);
		if (fo != null) {

			holder.folderName = (TextView) v.findViewById(R.id.foldername);
			holder.checkBox = (CheckBox) v.findViewById(R.id.checkBox1);
			holder.folderImage = (ImageView) v.findViewById(R.id.folderimage);
			v.setTag(holder);
			if (holder.folderName != null) {
				holder.folderName.setText(fo.getFolderName());
			}
			if (holder.folderImage != null) {

				holder.folderImage.setImageResource(R.drawable.folder);
			}

			if (holder.checkBox != null) {

				// The listener is replaced on each call, so a recycled checkbox acts on the row
				// now shown (fo) rather than the row it was first drawn for.
				holder.checkBox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Here v is the clicked checkbox itself, and findViewById on a view whose
						// own id matches returns that view.
						CheckBox tCheck = (CheckBox) v
								.findViewById(R.id.checkBox1);
						if (tCheck.isChecked()) {
							fo.setFolderSelected(true);
							Debugger.log(TAG, "Item Selected");
						} else {
							fo.setFolderSelected(false);
							Debugger.log(TAG, "Item Deselected");
							// Checking only sets the flag, and the path is added to tempPath later
							// by SelectionUpdator. Unchecking removes the path straight away.
							if (FileBrowser.tempPath.contains(fo.getFolderURI()))
								FileBrowser.tempPath.remove(fo.getFolderURI());
						}
						Debugger.log(TAG, "fo Name:" + fo.getFolderName());

					}
				});
				// tempPath takes priority over the flag, so a path saved earlier or collected on
				// another screen shows checked even when this row's flag is false.
				if (!FileBrowser.tempPath.contains(fo.getFolderURI())) {
					holder.checkBox.setChecked(fo.isFolderSelected());
					Debugger.log(TAG, "is not in the serverconstants: ");

				} else {

					holder.checkBox.setChecked(true);
					Debugger.log(TAG, "It is in the server constants");
					Debugger.log(TAG, "fo name is:  " + fo.getFolderName());
				}

			}
		}
		return v;
	}

	class ItemHolder {
		TextView folderName;
		ImageView folderImage;
		CheckBox checkBox;
	}

}
