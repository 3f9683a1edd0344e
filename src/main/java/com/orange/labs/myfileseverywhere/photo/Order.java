package com.orange.labs.myfileseverywhere.photo;

import android.net.Uri;

import java.net.URL;

/**
 * This Object class saves images attributes for displaying to user.
 *
 */
public class Order {
    /**
     * Text fields default to "", so their getters return a non-null String unless a setter was
     * given null.
     */
    private String fileName = "";
    private String fileSize = "";
    private String deviceName = "";
    private String lastModified = "";
    private String fileExtension = "";
    /**
     * The Uri and URL fields stay null until they are set.
     */
    private Uri fileUri = null;
    private Uri thumbnailsUri = null;
    private URL photoURL = null;
    private String ipAddress = "";

    /**
     * Sets IP address of a media server.
     * @param ipAddress specifies the IP address of a media server where the photo is located.
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Gets IP address of a media server, where the photo is located.
     * @return the IP address of a media server where the photo is located (if it is available).
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Sets extension of the file.
     * @param extension specifies the extension of the file.
     */
    public void setFileExtension(String extension) {
        this.fileExtension = extension;
    }

    /**
     * Gets extension of a file.
     * @return the extension of the file (for example you can have .jpg etc).
     */
    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * Gets last saving/creation of the file.
     * @return last saving/creation of the file.
     */
    public String getLastModified() {
        return  lastModified;
    }

    /**
     * Setter for last saving/creation of the file.
     * @param lastmodified specifies last saving/creation of the file.
     */
    public void setModified (String lastmodified) {
        // Pairs with getLastModified despite the different name.
        this.lastModified = lastmodified;
    };

    /**
     * Gets name of a file.
     * @return the name of a file as a String object.
     */
    public String getFileName() {
        return  fileName;
    }

    /**
     * Sets name if a file.
     * @param orderName specifies the name of the file.
     */
    public void setFileName (String orderName) {
        this.fileName = orderName;
    }

    /**
     * Gets size of a file.
     * @return the size of a file.
     */
    public String getFileSize () {
        return fileSize;
    }

    /**
     * Sets file size.
     * @param fileSize specifies the file size.
     */
    public void setFileSize(String fileSize){
        // Stores the size as text exactly as given; no format is checked.
        this.fileSize = fileSize;
    }

    /**
     * Sets the Uri of a file.
     * @param fileUri specifies Uri of a file.
     */
    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    /**
     * Gets the Uri of a file.
     * @return Uri of a file.
     */
    public Uri getFileUri() {
        return this.fileUri;
    }
    
    /**
     * Sets the name of the device in which a photo is located.
     * @param deviceName specifies the name of the device.
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
    
    /**
     * Gets a device name, in which a photo is located.
     * @return name of a device as a String.
     */
    public String getDeviceName() {
        return  deviceName;
    }

    /**
     * Sets a Uri of a photo thumbnail
     * @param thumbnailsUri specifies a Uri of a thumbnail.
     */
    public void setThumbnailsUri (Uri thumbnailsUri){
        this.thumbnailsUri = thumbnailsUri;
    }

    /**
     * Gets a Uri of a thumbnail
     * @return a Uri of a thumbnail
     */
    public Uri getThumbnailsUri(){
        return  thumbnailsUri;
    }

    /**
     * Sets URL of a photo
     * @param url specifies a url of a photo to set to current Order
     */
    public void setURL (URL url) {
        photoURL = url;
    }

    /**
     * Returns the photo URL, or null if setURL was never called.
     */
    public URL getURL () {
        return photoURL;
    }

}
