/*
 * Holds one video's id, name, URL and source cloud name, plus a file extension derived from the
 * URL once, in the constructor.
 */
package com.orange.labs.myfileseverywhere.cloud.facebook;

public class VideoDetails {
	private String videoId, videoName, videoUrl, videoExtension, cloudName;
	
	public VideoDetails (String videoId, String videoName, String cloudName, String videoUrl) {
		this.videoId = videoId;
		this.videoName = videoName;
		this.cloudName = cloudName;
		this.videoUrl = videoUrl;
		videoExtension = getExtensionFromUrl(videoUrl);
	}
	
	// extension of the last path segment, with the "?oh" query part cut off
	private String getExtensionFromUrl(String videoUrl) {
		return videoUrl.split("\\?oh")[0].split("/")[videoUrl.split("\\?oh")[0].split("/").length-1].split("\\.")[videoUrl.split("\\?oh")[0].split("/")[videoUrl.split("\\?oh")[0].split("/").length-1].split("\\.").length-1];
	}
	
	public String getVideoExtension() {
		return videoExtension;
	}

	public String getVideoId() {
		return videoId;
	}

	public String getVideoName() {
		return videoName;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public String getCloudName() {
		return cloudName;
	}
}
