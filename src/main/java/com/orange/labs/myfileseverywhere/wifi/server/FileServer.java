/*
 * Runs a lazily created singleton Jetty HTTP server on port 8080 that serves shared files to
 * clients. startServer takes a partial wake lock, binds the connector, mounts four handlers by
 * path and starts Jetty. stopServer stops Jetty, empties the Files list and ClientManager,
 * releases the wake lock and clears the singleton. stopServer relies on startServer having run,
 * because it uses the files and wake lock that startServer stores.
 */
package com.orange.labs.myfileseverywhere.wifi.server;

import android.content.Context;
import android.os.PowerManager;

import com.orange.labs.myfileseverywhere.Debugger;
import com.orange.labs.myfileseverywhere.broadcastreceiver.ServerStarter;
import com.orange.labs.myfileseverywhere.client.ClientManager;
import com.orange.labs.myfileseverywhere.wifi.server.handlers.Files;
import com.orange.labs.myfileseverywhere.wifi.server.handlers.PrepareFilesHandler;
import com.orange.labs.myfileseverywhere.wifi.server.handlers.SendFileHandler;
import com.orange.labs.myfileseverywhere.wifi.server.handlers.SendFileNamesHandler;
import com.orange.labs.myfileseverywhere.wifi.server.handlers.SingleDoEverything;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;

public final class FileServer {

    private String TAG = FileServer.class.getSimpleName();

    /**
     * Cleared by stopServer, so a stopped server is never restarted; the next getInstance call
     * builds a new Server and connector.
     */
    private static FileServer instance;
    private Server server;
    private Connector connector = new SelectChannelConnector();
    /**
     * Set true just before Jetty starts and false in stopServer, so a failed start returns false.
     */
    private boolean isRunning;
    private ContextHandlerCollection contextsCollection;
    private HandlerCollection handlers;
    private Files files;
    public static final int PORT = 8080;
    private PowerManager myPowerManager;
    private PowerManager.WakeLock wakeLock;


    private FileServer() {
        contextsCollection = new ContextHandlerCollection();
        initializeServer();
    }

    public static FileServer getInstance() {
        if (instance == null) {
            instance = new FileServer();
        }
        return instance;
    }

    private void initializeServer() {
        server = new Server();
        server.setConnectors(new Connector[]{connector});
        Debugger.log(TAG, "server initiated");
    }

    /**
     * Each path becomes a ContextHandler in contextsCollection; the HandlerCollection offers every
     * request to it and then to DefaultHandler, which answers requests no context handled.
     */
    private void setupHandlers(Files files) {
        add("/sendfilenames", new SendFileNamesHandler(files));
        add("/prepareFiles", new PrepareFilesHandler(files));
        add("/send", new SendFileHandler());
        add("/singledoeverything", new SingleDoEverything());
        handlers = new HandlerCollection();
        handlers.setHandlers(new Handler[]{contextsCollection, new DefaultHandler()});
        Debugger.log(TAG, "added handlers");
    }

    private void setupConnector() {
        connector.setPort(PORT);
        // The bind address is read from ServerStarter.ipAddress, which must be set before
        // startServer runs.
        connector.setHost(ServerStarter.ipAddress);
    }

    public boolean startServer(Files files,String ipAddress, Context context){

    	myPowerManager = (PowerManager) context.getSystemService(context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off so transfers continue;
		// stopServer releases it.
		wakeLock = myPowerManager.newWakeLock(myPowerManager.PARTIAL_WAKE_LOCK, "My Tag");
		wakeLock.acquire();
    	setupConnector();
        setupHandlers(files);
        server.setHandler(handlers);
        // Stored before the start so that the failure path through stopServer can clear these
        // files.
        this.files = files;

        try {
            isRunning = true;
            server.start();

        } catch (Exception e) {
            e.printStackTrace();
            stopServer();
        }

        return isRunning;
    }

    public boolean stopServer() {
        try {
        	
         // Stops the one connector from initializeServer, then the server; errors are only
         // printed, so the cleanup below always runs.
         server.getConnectors()[0].stop();
         server.stop();
        
          Debugger.log(TAG, "server stopped");
     
        } catch (Exception e) {
            e.printStackTrace();
        }
        files.clearFiles();
        ClientManager.getInstance().removeAllClients();
        isRunning = false;
        instance = null;
        wakeLock.release();
        Debugger.log(TAG, "server stopped");
        return true;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public boolean add(String context, Handler handler) {
        ContextHandler contextHandler = new ContextHandler();
        contextHandler.setContextPath(context);
        // The client posts to the bare path ("/sendfilenames"), which Jetty would otherwise
        // answer with a redirect to "/sendfilenames/".
        contextHandler.setAllowNullPathInfo(true);
        contextHandler.setHandler(handler);
        contextsCollection.addHandler(contextHandler);
        return true;
    }
}
