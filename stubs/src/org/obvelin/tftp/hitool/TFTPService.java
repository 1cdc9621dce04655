// Stand-in for the maker's platform: a small TFTP server on UDP port 69 that answers read requests for
// the one file it was started with. The packets are those of Apache commons-net.
package org.obvelin.tftp.hitool;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;

public enum TFTPService {
	TFTP;

	private static final int PORT = 69;
	private static final int BLOCK = 512;

	private volatile TFTP server;
	private volatile String application;

	/** Serves the file under its own name until the same application shuts the service down. */
	public synchronized void start(String application, File file) throws SocketException {
		shutDown(this.application);
		TFTP socket = new TFTP();
		socket.open(PORT);
		server = socket;
		this.application = application;
		Thread thread = new Thread(() -> serve(socket, file), "TFTP " + file.getName());
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void shutDown(String application) {
		if (server != null && application != null && application.equals(this.application)) {
			server.close();
			server = null;
		}
	}

	public boolean isStart() {
		return server != null;
	}

	public String getApplication() {
		return application;
	}

	private void serve(TFTP socket, File file) {
		while (socket.isOpen()) {
			try {
				TFTPPacket request = socket.receive();
				if (request instanceof TFTPReadRequestPacket) {
					send((TFTPReadRequestPacket) request, file);
				}
			} catch (IOException | TFTPPacketException e) {
				if (socket.isOpen()) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Each transfer runs on its own port: a block goes out, and again until its ack comes. */
	private void send(TFTPReadRequestPacket request, File file) throws IOException {
		TFTP transfer = new TFTP();
		transfer.open();
		try {
			if (!file.getName().equals(request.getFilename())) {
				transfer.send(new TFTPErrorPacket(request.getAddress(), request.getPort(), TFTPErrorPacket.FILE_NOT_FOUND,
						"File not found: " + request.getFilename()));
				return;
			}
			transfer.setSoTimeout(Duration.ofSeconds(1));
			byte[] data = Files.readAllBytes(file.toPath());
			int length;
			int block = 1;
			for (int offset = 0;; offset += BLOCK, block++) {
				length = Math.min(BLOCK, data.length - offset);
				TFTPDataPacket packet = new TFTPDataPacket(request.getAddress(), request.getPort(), block, data, offset, length);
				if (!acknowledged(transfer, packet) || length < BLOCK) {
					return;
				}
			}
		} finally {
			transfer.close();
		}
	}

	private boolean acknowledged(TFTP transfer, TFTPDataPacket packet) throws IOException {
		for (int attempt = 0; attempt < 5; attempt++) {
			transfer.send(packet);
			try {
				TFTPPacket answer = transfer.receive();
				if (answer instanceof TFTPAckPacket && ((TFTPAckPacket) answer).getBlockNumber() == packet.getBlockNumber()) {
					return true;
				}
			} catch (InterruptedIOException | TFTPPacketException e) {
				// resend
			}
		}
		return false;
	}
}
