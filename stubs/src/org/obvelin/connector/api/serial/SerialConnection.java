// Stand-in for the maker's platform: the serial connection, wired to the board stand-in instead of a port.
package org.obvelin.connector.api.serial;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.obvelin.connector.api.IConnection;
import org.obvelin.host.Board;

public class SerialConnection implements IConnection<Board> {

	private final Board board;
	private final Set<OutputStream> outputStreams = new CopyOnWriteArraySet<OutputStream>();
	private volatile boolean connected;
	private volatile boolean autoReceive;

	public SerialConnection(Board board) {
		this.board = board;
	}

	/** Opens the line; from then on the board's output goes to the added streams. */
	public void open() {
		connected = true;
		board.connect(this::receive);
	}

	private void receive(byte[] data) {
		if (!connected || !autoReceive) {
			return;
		}
		for (OutputStream stream : outputStreams) {
			try {
				stream.write(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void send(String text) throws IOException {
		getRemoteOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Raw bytes to the board, 0x03 being Ctrl+C. */
	public OutputStream getRemoteOutputStream() {
		return new OutputStream() {

			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				if (!connected) {
					throw new IOException("The serial connection is closed.");
				}
				board.receive(Arrays.copyOfRange(b, off, off + len));
			}
		};
	}

	@Override
	public void addOutputStream(OutputStream stream) {
		outputStreams.add(stream);
	}

	@Override
	public void removeOutputStream(OutputStream stream) {
		outputStreams.remove(stream);
	}

	@Override
	public void setAutoReceive(boolean autoReceive) {
		this.autoReceive = autoReceive;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void close() {
		connected = false;
	}
}
