// Stand-in for the maker's platform: the connection manager with the active connection and its listeners.
// Connecting and disconnecting are the platform's calls, made on the UI thread.
package org.obvelin.connector.manager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.obvelin.connector.api.IConnection;
import org.obvelin.connector.api.serial.SerialConnection;

public class ConnectionManager {

	public static final ConnectionManager INSTANCE = new ConnectionManager();

	private final List<IManagerChangedListener2> listeners = new CopyOnWriteArrayList<IManagerChangedListener2>();
	private volatile IConnection<?> activeConnection;

	public IConnection<?> getActiveConnection() {
		return activeConnection;
	}

	public void addManagerChangedListener(IManagerChangedListener2 listener) {
		listeners.add(listener);
	}

	public void removeManagerChangedListener(IManagerChangedListener2 listener) {
		listeners.remove(listener);
	}

	/** Opens the connection and makes it the active one. */
	public void connect(SerialConnection connection) {
		connection.open();
		activeConnection = connection;
		for (IManagerChangedListener2 listener : listeners) {
			listener.activeConnectionChanged();
			listener.connected(connection);
		}
	}

	/**
	 * Closes the active connection. A closing the user asked for is announced first; a lost
	 * connection is already gone when the listeners hear of it.
	 */
	public void disconnect(boolean lost) {
		IConnection<?> connection = activeConnection;
		if (connection == null) {
			return;
		}
		if (!lost) {
			for (IManagerChangedListener2 listener : listeners) {
				listener.unconnectioning(connection);
			}
		}
		connection.close();
		activeConnection = null;
		for (IManagerChangedListener2 listener : listeners) {
			listener.unconnectioned(connection);
		}
	}
}
