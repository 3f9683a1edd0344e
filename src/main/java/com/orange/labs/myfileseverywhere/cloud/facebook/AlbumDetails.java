package com.orange.labs.myfileseverywhere.cloud.facebook;

public class AlbumDetails {
	private String albumId, albumName, albumDescription;

	public AlbumDetails(String albumId, String albumName, String albumDescription) {
		this.albumId = albumId;
		this.albumName = albumName;
		this.albumDescription = albumDescription;
	}

	public String getId() {
		return albumId;
	}
}
