/*
 * Static helpers that turn Facebook Graph API JSON responses into detail objects. parseAlbums,
 * parsePhotos and parseVideos each read the top-level "data" array and build one object per
 * element in order; a missing required field throws JSONException and aborts the whole list.
 * parseLatestStatus instead scans the raw text for a "message" string value without a JSON parser.
 */
package com.orange.labs.myfileseverywhere.cloud.facebook;

import com.orange.labs.myfileseverywhere.Debugger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FacebookJSONParser {

	private static final String TAG = "facebookJSONParser";
	
	public static String parseLatestStatus(String jsonLatestMessage) {
		String latestMessage = "";
		String statusMessageIndicator = "\"message\":\"";
		String endOfStatusString = "\",";
		// Example: in {"id":"1","message":"hi","x":2} the marker is found, the start moves past
		// it, and the end is the next quote-comma, giving hi; if the marker is absent or at index
		// 0 the result stays empty.
		int indexOfLastMessage = jsonLatestMessage.indexOf(statusMessageIndicator);
		int indexOfEndOfString;
		if(indexOfLastMessage > 0){
			indexOfLastMessage+=(statusMessageIndicator.length());
			indexOfEndOfString = jsonLatestMessage.indexOf(endOfStatusString, indexOfLastMessage);
			// The message may be the object's last field.
			if (indexOfEndOfString < 0)
				indexOfEndOfString = jsonLatestMessage.indexOf("\"}", indexOfLastMessage);
			latestMessage = jsonLatestMessage.substring(indexOfLastMessage, indexOfEndOfString);
		}
		
		return latestMessage;

	}
	
	public static ArrayList<AlbumDetails> parseAlbums(String jsonData) throws JSONException {
		ArrayList<AlbumDetails> myAlbums = new ArrayList<AlbumDetails>();
		JSONObject jsonStatus = new JSONObject(jsonData);
		Debugger.log(TAG, jsonStatus.toString());
		//parse json arrays
		
		JSONArray itemList = jsonStatus.getJSONArray("data");
		Debugger.log(TAG, String.valueOf(itemList.length()));
		int itemCounter = itemList.length();
		for(int i = 0; i<itemCounter; i++){
			JSONObject jsonItem = itemList.getJSONObject(i);
			String description = "";
			// Description is optional, so an album without one gets an empty string; id and name
			// are required and throw if missing.
			try{
			description = jsonItem.getString("description");
			} catch(JSONException e) {
				
			}
			AlbumDetails item = new AlbumDetails(jsonItem.getString("id"), jsonItem.getString("name"), description);
			myAlbums.add(item);
		}
		return myAlbums;
	}
	
	public static ArrayList<PhotoDetails> parsePhotos(String jsonData) throws JSONException {
		ArrayList<PhotoDetails> myPhotos = new ArrayList<PhotoDetails>();
		JSONObject jsonStatus = new JSONObject(jsonData);
		Debugger.log(TAG, jsonStatus.toString());
		//parse json arrays
		
		JSONArray itemList = jsonStatus.getJSONArray("data");
		int itemCounter = itemList.length();
		for(int i = 0; i<itemCounter; i++){
			JSONObject jsonItem = itemList.getJSONObject(i);
			// Every photo element must have picture, source and id fields, passed to PhotoDetails
			// in that order.
			PhotoDetails item = new PhotoDetails(jsonItem.getString("picture"), jsonItem.getString("source"), jsonItem.getString("id"));
			myPhotos.add(item);
		}
		return myPhotos;
	}
	
	public static ArrayList<VideoDetails> parseVideos(String jsonData, String videoType) throws JSONException {
		ArrayList<VideoDetails> myVideos = new ArrayList<VideoDetails>();
		//parse the given JSON
		JSONObject jsonStatus = new JSONObject(jsonData);
		Debugger.log(TAG, jsonStatus.toString());
		//parse json arrays
		
		JSONArray itemList = jsonStatus.getJSONArray("data");
		int itemCounter = itemList.length();
		for(int i = 0; i<itemCounter; i++){
			JSONObject jsonItem = itemList.getJSONObject(i);
			// videoType is stored as the VideoDetails cloud name, and the source URL also supplies
			// the video's file extension.
			VideoDetails item = new VideoDetails(jsonItem.getString("id"), jsonItem.getString("name"), videoType, jsonItem.getString("source"));
			myVideos.add(item);
		}
		return myVideos;
	}
}
