package com.orange.labs.myfileseverywhere.cloud;

/**
 * One row of CloudListActivity: a cloud service's name and the id of its icon.
 */
public class IconText {
	private final String text;
	private final int imageId;

	public IconText(String text, int imageId) {
		this.text = text;
		this.imageId = imageId;
	}

	public String getText() {
		return text;
	}

	public int getImageId() {
		return imageId;
	}
}
