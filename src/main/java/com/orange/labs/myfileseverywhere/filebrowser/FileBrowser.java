/*
 * Lets the user browse readable folders, starting at "/", and pick some to save as shared folders.
 * getDir lists a directory's subfolders into folderItems and shows them through a CustomAdapter.
 * Tapping a row, pressing Back below the root, or pressing OK each runs a SelectionUpdator, which
 * copies the checked rows' paths into the static tempPath. It then either opens the next directory
 * or, for OK, stores tempPath in ServerConstants and SharedPreferences, sends a refresh broadcast
 * and closes. tempPath is seeded from ServerConstants in onCreate, so choices carry across
 * directories within one visit.
 */
package com.orange.labs.myfileseverywhere.filebrowser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.labs.myfileseverywhere.Debugger;
import com.orange.labs.myfileseverywhere.R;
import com.orange.labs.myfileseverywhere.wifi.server.ServerConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FileBrowser extends Activity implements View.OnClickListener {

	private Button ok_Button, cancel_Button;
	private TextView noFolder;
	private String TAG = "File Browser";
	private ArrayList<FolderRow> folderItems = new ArrayList<FolderRow>();
	private ArrayList<FolderRow> tempFolders = new ArrayList<FolderRow>();
	private ListView fileListView;
	private String root = "/";
	private File currentDirectory = new File(root);
	/**
	 * Static so CustomAdapter can read and edit it. Entries are folder paths ending in "/", and
	 * they are only added after a contains check, so none repeats.
	 */
	public static ArrayList<String> tempPath = new ArrayList<String>();
	private SelectionUpdator mySelectorUpdator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filebrowser);
		fileListView = (ListView) findViewById(R.id.folderlist);
		fileListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		ok_Button = (Button) findViewById(R.id.ok_button);
		cancel_Button = (Button) findViewById(R.id.cancel_button);
		ok_Button.setOnClickListener(this);
		cancel_Button.setOnClickListener(this);
		// Cleared and then reloaded, so choices left over from an earlier visit that were never
		// saved do not reappear.
		tempPath.clear();
		tempPath.addAll(ServerConstants.getFolder());

		noFolder = (TextView) findViewById(R.id.nofolder);

		getDir(root);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.ok_button) {
			addingToFolderList(true, null);

		} else if (v.getId() == R.id.cancel_button) {
			finish();
		}
	}

	public void getDir(String dirPath) {
		Debugger.log(TAG, "getDir: " + dirPath);

		folderItems.clear();
		// folderItems now points at a fresh list, while the previous adapter and a running task's
		// snapshot keep the old rows.
		folderItems = new ArrayList<FolderRow>();
		File f = new File(dirPath);
		File[] files = f.listFiles();
		// listFiles() returns null when the directory cannot be listed
		if (files == null) {
			files = new File[0];
		}
		Debugger.log(TAG, "file list size: " + files.length);
		// Sorted by File's natural path ordering, so rows appear in path name order.
		Arrays.sort(files);
		currentDirectory = f;
		for (int i = 0; i < files.length; i++) {

			File file = files[i];

			// Keeps readable directories that are not filesystem roots and not the Media folder
			// under external storage. Each URI gets a trailing "/", e.g. "/sdcard" becomes
			// "/sdcard/", which must match the form stored in tempPath.
			if (file.isDirectory() && !isItRoot(file) && file.canRead()
					&& !file.getPath().equals( Environment.getExternalStorageDirectory()+"/Media")) {

				folderItems.add(new FolderRow(file.getName(), file.getPath()
						+ "/"));
			}

		}

		if (folderItems.size() == 0) {
			noFolder.setVisibility(View.VISIBLE);

		} else {
			noFolder.setVisibility(View.GONE);

		}
		fileListView.setAdapter(new CustomAdapter(this,
				R.layout.folder_row, folderItems));
		fileListView.setClickable(true);

		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Tapping a row opens it, but only after the background task has gathered the
				// checked rows from this screen.
				String path = folderItems.get(position).getFolderURI();
				Debugger.log(TAG, "Item clicked path is: " + path);
				addingToFolderList(false, path);

			}

		});

	}

	private boolean isItRoot(File f) {
		boolean found = false;
		File[] root = File.listRoots();
		for (File r : root) {
			if (r.equals(f)) {
				found = true;
				break;
			}
		}
		return found;

	}

	/**
	 * finish true means OK, which persists the choices and closes. False means collect the choices
	 * and then show path.
	 */
	private void addingToFolderList(boolean finish, String path) {

		mySelectorUpdator = new SelectionUpdator(finish, path);
		mySelectorUpdator.execute();

	}

	class SelectionUpdator extends AsyncTask<Void, String, Void> {

		private ProgressDialog myProgressDialog;
		private boolean finish = false;
		private String path;

		public SelectionUpdator(boolean finish, String path) {
			this.finish = finish;
			this.path = path;
		}

		@Override
		protected void onPreExecute() {

			Debugger.log(TAG, "PreExecute");

			// The snapshot is taken on the UI thread before doInBackground runs, so the background
			// loop reads rows that getDir cannot swap out.
			tempFolders = new ArrayList<FolderRow>();
			tempFolders.clear();
			tempFolders.addAll(folderItems);
			myProgressDialog = new ProgressDialog(FileBrowser.this);
			myProgressDialog.setMessage("Please wait...");
			myProgressDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			Debugger.log(TAG, "PostExecute");
			if (finish) {

				sendBroadcast(new Intent("com.orange.labs.photo.refresh.reader"));
				myProgressDialog.dismiss();
				finish();
			} else {
				myProgressDialog.dismiss();
				getDir(path);
			}
			this.cancel(true);

		}

		@Override
		protected Void doInBackground(Void... params) {

			Debugger.log(TAG, "DoinBackground");

			ArrayList<FolderRow> folders = new ArrayList<FolderRow>();
			folders.addAll(tempFolders);


			for (FolderRow i : folders) {

				if (i.isFolderSelected()) {
					Debugger.log(TAG, "i name is:  "
							+ i.getFolderName());
					// This only adds paths. Unchecked rows were already removed by the adapter's
					// click listener.
					if (!tempPath.contains(i.getFolderURI()))

						tempPath.add(i.getFolderURI());

				}

			}

			if (finish) {
				ServerConstants.addFolder(FileBrowser.tempPath);

				String saved = ServerConstants.foldersToString();

				SharedPreferences sp = getSharedPreferences(
						"Shared_Folders_Prefrences",
						MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// Clearing drops every other key in this preferences file before the joined folder
				// string is written.
				editor.clear();
				editor.putString("Shared_Folders_Paths", saved);
				editor.commit();
			}

			Debugger.log(TAG, "Folder size: "+ServerConstants.getFolder().size());

			return null;
		}

	}

	@Override
	public void onBackPressed() {

		// File drops a trailing slash, so "/sdcard/DCIM/" has path "/sdcard/DCIM" and parent
		// "/sdcard". Parent of "/sdcard" is "/", whose next Back closes without saving.
		if (currentDirectory.getPath().equals(root))

			finish();

		else
			addingToFolderList(false, currentDirectory.getParent());

	}

	public File getCurrentDirectory() {
		return currentDirectory;

	}
}
