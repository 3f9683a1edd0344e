package com.orange.labs.myfileseverywhere.wifi.server.handlers;

import com.orange.labs.myfileseverywhere.Debugger;
import com.orange.labs.myfileseverywhere.client.Client;
import com.orange.labs.myfileseverywhere.client.ClientManager;
import com.orange.labs.myfileseverywhere.wifi.server.ServerConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Aqui se tramitan las peticiones de ficheros por parte del cliente y se
 * copia éste a la salida a través Jetty
 * 
 */
public class SendFileHandler extends AbstractHandler {
	private String TAG = SendFileHandler.class.getSimpleName();
	
	@Override
	public void handle(String target, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		Debugger.log(TAG, "Handling send");
		baseRequest.setHandled(true);
		// One handler serves every client, so each request keeps its own values in locals.
		ClientManager connectedClientsHandler = ClientManager.getInstance();
		response.setContentType("application/octet-stream");
		String clientId = request.getHeader(ServerConstants.SESSIONID);
		
		Debugger.log(TAG, "Client ID= "+clientId);
		
		Client client = connectedClientsHandler.getClientById(clientId);
		
		if (client != null) {
			Debugger.log(TAG, "cilent id "+client.getId());
			//Se añade al header el nombre del fichero para que el cliente guarde el nombre
			if(client.nextFile()){
				File file = client.getCurrentFile();
				Debugger.log(TAG, "Sending file: "+file.getAbsolutePath()+" Size: "+file.length());
				response.addHeader(ServerConstants.FILEPATH, file.getAbsolutePath());
				//Se envía el tamaño para poder controlar el progreso de la descarga
				response.addHeader(ServerConstants.FILESIZE, (""+file.length()));
				OutputStream os = response.getOutputStream();
				//Se envia el fichero
				sendFile(file, os);
				Debugger.log(TAG, "File sent");
				response.setStatus(HttpServletResponse.SC_OK);
			}
		}
		else
		{    
			 Debugger.log(TAG, "sessionId NOT OK");		
			 response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}
	
	private void sendFile(File file, OutputStream os) throws IOException {
		try {
	        byte[] buffer = new byte[ServerConstants.BUFFERSIZE];
	        FileInputStream fis = new FileInputStream(file);
	        try {
	            int len;
	            while((len=fis.read(buffer))>-1){
	                os.write(buffer, 0, len);
	            }
	            os.flush();
	            os.close();
	        } finally {
	            fis.close();
	        }
		} catch (IOException e) {
			Debugger.log(TAG, e.getMessage());
			// Rethrown, so the request fails instead of ending as a complete file.
			throw e;
		}
	}
}
