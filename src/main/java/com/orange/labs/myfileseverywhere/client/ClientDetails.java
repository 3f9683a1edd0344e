/*
 * Holds a copied list of files and a cursor that starts before the first entry and is moved
 * forward by nextFile. For three files, nextFile returns true three times (cursor 0, 1, 2) and
 * then false, and getCurrentFile returns null until the first advance.
 */
package com.orange.labs.myfileseverywhere.client;

import com.orange.labs.myfileseverywhere.Debugger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ClientDetails {
	private List<File> files;
	private int currentFile;
	private final String TAG = "ClientDetails";

	public ClientDetails(List<File> files) {
		this.files = new ArrayList<File>(files);
		currentFile = -1;
	}

	public synchronized File getCurrentFile() {
		return currentFile >= 0 && currentFile < files.size() ? files.get(currentFile) : null;
	}

	public synchronized List<File> getFiles() {
		return files;
	}

	public synchronized boolean nextFile() {
		// With an empty list this branch is skipped, and the next check (-1 + 1 >= 0) returns
		// false, so the cursor stays at -1.
		if (currentFile < 0 && !files.isEmpty()) {
			currentFile++;

			Debugger.log(TAG, "next file " + currentFile);
		} else if (currentFile + 1 >= files.size()) {
			Debugger.log(TAG, "no more files ");
			return false;
		} else
			currentFile++;
		return true;
	}
}
