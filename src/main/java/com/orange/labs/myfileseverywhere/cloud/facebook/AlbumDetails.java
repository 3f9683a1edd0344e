package com.orange.labs.myfileseverywhere.cloud.facebook;

/**
 * A Facebook album. FacebookLoader only needs its id, to request the album's photos.
 */
public class AlbumDetails {
	private String albumId;

	public AlbumDetails(String albumId, String albumName, String albumDescription) {
		this.albumId = albumId;
	}

	public String getId() {
		return albumId;
	}
}
