package com.orange.labs.myfileseverywhere.wifi.server.handlers;

import com.orange.labs.myfileseverywhere.Debugger;
import com.orange.labs.myfileseverywhere.client.Client;
import com.orange.labs.myfileseverywhere.client.ClientManager;
import com.orange.labs.myfileseverywhere.wifi.server.ServerConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * En este handler, al recibir la petición del cliente se crea su contexto y se
 * le asigna su identificador ($sessionId)
 * 
 */
public class PrepareFilesHandler extends AbstractHandler{
	private String TAG = PrepareFilesHandler.class.getSimpleName();
	private Files serverFiles;
	
	public PrepareFilesHandler (Files files){
		serverFiles=files;
		
	}
	@Override
	public void handle(String target, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		
		Debugger.log(TAG, "Handling request");
		
		baseRequest.setHandled(true);
		// One handler serves every client, so each request keeps its own values in locals.
		int authCode= Integer.parseInt(request.getHeader(ServerConstants.AUTHCODE));
		if (authCode == (ServerConstants.AUTHENTICATIONCODE)){
			Debugger.log(TAG, "Code OK");
			String sessionId=request.getHeader(ServerConstants.SESSIONID);
			ClientManager connectedClientHandler=ClientManager.getInstance();
			//Si no está, se crea una sesión, se le asocian los ficheros y se le incluye
			if(connectedClientHandler.getClientById(sessionId)==null){
				Debugger.log(TAG,"new client "+sessionId);
				
				//Se comprueba si lo ficheros seleccionados existen y se crea una 
				//lista de "objetos"
				InputStream in;
				in = request.getInputStream();
				
				StringWriter sWriter = new StringWriter();
				IOUtils.copy(in, sWriter);
				String filesStr=sWriter.toString();
				
				//Es necesario decodificarlo ya que al enviarlo se ha codificado para evitar problemas con carácteres especiales
				filesStr= URLDecoder.decode(filesStr);
				String[]clientFilesStr = filesStr.split(":");
				List<File> clientFiles = new ArrayList<File>();
				selectFilesFromString (clientFilesStr,serverFiles.getFiles(),clientFiles);
				
				//Seguidamente se añade el cliente al manager con la dirección local de la petición
				connectClient(request.getLocalAddr(),sessionId,clientFiles);
				Debugger.log(TAG, connectedClientHandler.getClientById(sessionId).getIP());
				response.setStatus(HttpServletResponse.SC_OK);								
				
				}
		
		}
		else {
			Debugger.log(TAG,"Code NOT OK");

			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

		}
	}
		
		
		private void selectFilesFromString (String[]filesStr, List<File> files, List<File> retFiles){
			
			for (int i=0;i<filesStr.length;i++){
				for (int j=0; j<files.size();j++){
					
					if(filesStr[i].equals(files.get(j).getAbsoluteFile().toString())){
						retFiles.add(files.get(j));
						//Si no salimos, cuando queremos enviar fotos las duplica
						break;
					}
				}					
				
				
			}
		}
		
		private boolean connectClient(String ip, String sessionId,  List<File> files){
			
			ClientManager connectedClientHandler= ClientManager.getInstance();
			
			Debugger.log(TAG, "Session ID is :"+sessionId);
			Client client = new Client(ip, sessionId,files);
			Debugger.log(TAG, "Client= "+client);
			
			
			return connectedClientHandler.addClient(client);
		}
		

}
