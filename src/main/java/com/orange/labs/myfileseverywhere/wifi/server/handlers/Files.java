/*
 * Keeps the files the server shares as parallel lists, one entry per file in each of path, URI,
 * size, modification time and extension. addFile fills the lists and clearFiles empties them. The
 * handlers read it through getFiles and toString, whose text is the file list sent to clients.
 */
package com.orange.labs.myfileseverywhere.wifi.server.handlers;

import android.net.Uri;

import com.orange.labs.myfileseverywhere.remote.service.UnifiedViewService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Clase que engloba a todos los ficheros a ser accesibles por el server
 * 
 */
public class Files {
	private List<File> addedFiles;
	private List<Uri> addedUri;
	private List<String> addedSize;
	private List<Long> addedModified;
	private List<String>addedExtension;
	
public Files(){
		
		addedFiles= new ArrayList<File>();
		addedUri = new ArrayList<Uri>();
		addedSize = new ArrayList<String>();
		addedModified=new ArrayList<Long>();
		addedExtension=new ArrayList<String>();
	}

	/**
	 * All five lists grow together, so index i describes the same file in each; toString relies on
	 * this.
	 */
	public boolean addFile(File file,Uri fileUri,String fileSize,long modfiedDate,String extension) {
		addedFiles.add(file);
		addedUri.add(fileUri);
		addedSize.add(fileSize);
		addedModified.add(modfiedDate);
		addedExtension.add(extension);
		return true;
	}
	
	 public List<File> getFiles() {
		return addedFiles;
	}
	 
	 public void clearFiles(){
		 addedFiles.clear();
		 addedUri.clear();
		 addedSize.clear();
		 addedModified.clear();
		 addedExtension.clear();
	 }
	
	/**
	 * E.g. /a.jpg with size "10", modified 5 and extension jpg gives "/a.jpg<10<5<jpg:" before the
	 * device name; with no files only the device name remains.
	 */
	@Override
	public String toString() {
		String files = "";
		// Every file as path<size<modified<extension, then the device name as the last part.
		for (int i = 0; i < addedFiles.size(); i++) {
                files += addedFiles.get(i).getAbsolutePath()+"<"+addedSize.get(i) +"<"+ addedModified.get(i)+ "<"+ addedExtension.get(i)+":";
		}
		files+=UnifiedViewService.DEVICENAME;
		return files;
	}
	
	/**
	 * Count of File entries, sent to clients in the filesnumber header.
	 */
	public long getSize(){
		return addedFiles.size();
	}

	public boolean addList(List<File> fileArray) {
		addedFiles.addAll(fileArray);
		return true;
	}
	
	public boolean setList ( List<File> fileList){
		addedFiles=fileList;
		return true;
		
	}
	
	public List<Uri> getUri(){
		return addedUri;
		
		
	}
	
}
