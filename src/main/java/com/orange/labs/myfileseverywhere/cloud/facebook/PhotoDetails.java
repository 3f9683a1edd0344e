package com.orange.labs.myfileseverywhere.cloud.facebook;

/**
 * A Facebook photo: its small picture URL, its full-size source URL and its id.
 */
public class PhotoDetails {
	private String pictureUrl, sourceUrl, photoId;

	public PhotoDetails(String pictureUrl, String sourceUrl, String photoId) {
		this.pictureUrl = pictureUrl;
		this.sourceUrl = sourceUrl;
		this.photoId = photoId;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public String getPhotoId() {
		return photoId;
	}
}
