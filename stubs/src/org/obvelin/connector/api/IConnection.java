// Stand-in for the maker's platform: a connection to a device; T is what sits at its other end.
package org.obvelin.connector.api;

import java.io.IOException;
import java.io.OutputStream;

public interface IConnection<T> {

	/** Sends the characters to the device. */
	void send(String text) throws IOException;

	/** Everything the device prints reaches this stream while auto-receive is on. */
	void addOutputStream(OutputStream stream);

	void removeOutputStream(OutputStream stream);

	void setAutoReceive(boolean autoReceive);

	boolean isConnected();

	void close();
}
