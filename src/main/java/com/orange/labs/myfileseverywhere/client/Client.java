/*
 * Client record that adds an IP address and an id string to the file list and cursor it inherits.
 */
package com.orange.labs.myfileseverywhere.client;

import java.io.File;
import java.util.List;

public class Client extends ClientDetails {
	private String Ip;
	private String id;

	public Client(String Ip, String id, List<File> files) {
		super(files);
		this.Ip = Ip;
		this.id = id;
	}

	public String getId() {
		return id;

	}

	public String getIP() {
		return Ip;
	}
}
