/*
 * Process-wide registry that maps id strings to Client objects and hands out random ids not
 * already in use. Each method is synchronized on the instance and also takes the ReentrantLock, so
 * map access is serialized. Ids are normally obtained from generateId before addClient stores a
 * client under its getId value.
 */
package com.orange.labs.myfileseverywhere.client;

import com.orange.labs.myfileseverywhere.Debugger;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class ClientManager {
	private static ClientManager instance;
	private volatile HashMap<String, Client> clients;
	private Lock lock;
	private final SecureRandom random;
	private int id;
	private static final int MIN = 1;
	private static final int MAX = 1000000;
	private static String TAG = "ClientManager";

	private ClientManager() {
		lock = new ReentrantLock();
		clients = new HashMap<String, Client>();
		random = new SecureRandom();
		// Seeds the last-issued id with a value from 1 to 1000000, so the first generated id
		// differs from it.
		id =  random.nextInt(MAX) + MIN;

	}

	public static synchronized ClientManager getInstance() {
		if (instance == null)
			instance = new ClientManager();
		return instance;

	}

	// Returns true if a client with the same id was replaced.
	public synchronized boolean addClient(Client source) {
		lock.lock();
		// HashMap.put returns the previous value for the key, so a non-null result means a client
		// with the same id was overwritten.
		boolean replaced = (clients.put(source.getId(), source) != null);
		lock.unlock();
		return replaced;
	}

	public synchronized Client getClientById(String id) {
		Client client;
		lock.lock();
		Debugger.log(TAG, "ID= " + id);
		client = clients.get(id);
		Debugger.log(TAG, "ID= " + clients.get(id));
		lock.unlock();
		return client;
	}

	public synchronized String generateId() {
		int next;
		do {
			// nextInt(Integer.MAX_VALUE - 1) + 1 gives a value from 1 to Integer.MAX_VALUE - 1.
			next = random.nextInt(Integer.MAX_VALUE - MIN) + MIN;
		} while (next == id || clients.containsKey(String.valueOf(next)));
		id = next;
		return String.valueOf(next);
	}

	public synchronized void removeAllClients() {
		lock.lock();
		clients.clear();
		lock.unlock();
	}
}
