package com.orange.labs.myfileseverywhere.wifi.server.handlers;

import com.orange.labs.myfileseverywhere.Debugger;
import com.orange.labs.myfileseverywhere.client.ClientManager;
import com.orange.labs.myfileseverywhere.wifi.server.ServerConstants;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * En este handler, al recibir la peticion del cliente se crea su contexto y se
 * le asigna su identificador (sessionId) despues se le devuelven al cliente la lista de ficheros
 * 
 */
public class SendFileNamesHandler extends AbstractHandler {
	private Files files;
	private String TAG = SendFileNamesHandler.class.getSimpleName();

	public SendFileNamesHandler(Files files) {
		this.files = files;
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

	Debugger.log(TAG, "Handling request");
		// One handler serves every client, so each request keeps its own values in locals.
		ClientManager connectedClientHandler = ClientManager.getInstance();
		baseRequest.setHandled(true);

		int authCode = Integer.parseInt(request.getHeader(ServerConstants.AUTHCODE));

		//Si el codigo de autentificacion (compartido previamente entre cliente
		// y servidor) es correcto se crea la session y se "provee" al cliente
		// de su session
		if (authCode == (ServerConstants.AUTHENTICATIONCODE)) {

			Debugger.log(TAG, "Code OK");
			Debugger.log(TAG, "Message received");
			// Se anade al manager de clientes un nuevo id
			String sessionId = connectedClientHandler.generateId();

			//Y se le envia al cliente su identificador
			response.setHeader(ServerConstants.SESSIONID, sessionId);
			// El server conoce el número de ficheros que compartimos para que
			// el cliente pueda recomponer la lista
            response.addHeader(ServerConstants.FILESNUMBER, Long.toString(files.getSize()));

			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();

			//Se necesita codificar porque puede contener caracteres raros que no se pueden utilizar en la red
			out.println(URLEncoder.encode(files.toString()));
			out.close();
			response.setStatus(HttpServletResponse.SC_OK);

		}
		else {
			Debugger.log(TAG,"Code NOT OK");

			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.addHeader(ServerConstants.MESSAGE, "invalid authCode");

		}
	}
}
