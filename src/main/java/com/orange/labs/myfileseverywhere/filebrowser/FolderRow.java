/*
 * One list entry holding a folder's display name, its path and whether its checkbox is selected.
 * The flag starts false, CustomAdapter sets it, and SelectionUpdator reads it.
 */
package com.orange.labs.myfileseverywhere.filebrowser;

public class FolderRow {
	private String folderName;
	private String folderURI;
	private boolean isSelected = false;

	/**
	 * Leaves both strings empty rather than null.
	 */
	public FolderRow() {
		folderName = "";
		folderURI = "";
	}

	public FolderRow(String folderName, String folderURI) {
		this.folderName = folderName;
		this.folderURI = folderURI;

	}

	public void setFolderSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public boolean isFolderSelected() {
		return isSelected;
	}

	public void setFolderURI(String uri) {
		this.folderURI = uri;
	}

	public String getFolderURI() {
		return folderURI;
	}

	public void setFoldername(String name) {
		this.folderName = name;
	}

	public String getFolderName() {
		return folderName;
	}

}
