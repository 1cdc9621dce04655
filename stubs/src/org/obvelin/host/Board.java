// Stand-in for the board on the serial line: 32-bit word memory, a Linux shell and U-Boot.
// Its memory, the stable range of some words and the files it starts with come from a plain data file:
//   word <address> <initial value> [<lowest stable value> <highest stable value>]
//   file <name>
// Lines end with \r\n, each command line is echoed, and a prompt follows each command's output.
package org.obvelin.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;

public class Board {

	private static final String PROMPT = "# ";
	private static final String UBOOT_PROMPT = "fastboot# ";
	private static final int CTRL_C = 3;

	private final Map<Long, Long> initial = new TreeMap<Long, Long>();
	private final Map<Long, long[]> stable = new TreeMap<Long, long[]>();
	private final Map<Long, Long> memory = new ConcurrentHashMap<Long, Long>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final BlockingQueue<Byte> input = new LinkedBlockingQueue<Byte>();
	private volatile Consumer<byte[]> line = data -> {
	};
	private boolean uboot;
	private volatile String address = "";
	private volatile String netmask = "";
	private volatile String gateway = "";

	public Board(File data) throws IOException {
		for (String text : Files.readAllLines(data.toPath())) {
			String[] words = text.trim().split("\\s+");
			if (words[0].equals("word")) {
				initial.put(hex(words[1]), hex(words[2]));
				if (words.length > 4) {
					stable.put(hex(words[1]), new long[] { hex(words[3]), hex(words[4]) });
				}
			} else if (words[0].equals("file")) {
				files.put(words[1], new byte[0]);
			}
		}
		memory.putAll(initial);
		Thread worker = new Thread(this::run, "Board " + data.getName());
		worker.setDaemon(true);
		worker.start();
	}

	/** Where the board's output goes. */
	public void connect(Consumer<byte[]> line) {
		this.line = line;
	}

	/** Bytes typed on the serial line. */
	public void receive(byte[] data) {
		for (byte b : data) {
			input.add(b);
		}
	}

	public long read(long address) {
		return memory.getOrDefault(address, 0L);
	}

	public byte[] getFile(String name) {
		return files.get(name);
	}

	public String getNetwork() {
		return address + " " + netmask + " " + gateway;
	}

	private void run() {
		StringBuilder command = new StringBuilder();
		while (true) {
			int b = take();
			if (b == CTRL_C) {
				command.setLength(0);
				print(uboot ? "\r\n" + UBOOT_PROMPT : "^C\r\n" + PROMPT);
			} else if (b == '\n') {
				print(command + "\r\n");
				String[] words = command.toString().trim().split("\\s+");
				command.setLength(0);
				try {
					if (uboot ? uboot(words) : shell(words)) {
						print(uboot ? UBOOT_PROMPT : PROMPT);
					}
				} catch (RuntimeException e) {
					print("error: " + e.getMessage() + "\r\n" + (uboot ? UBOOT_PROMPT : PROMPT));
				}
			} else if (b != '\r') {
				command.append((char) b);
			}
		}
	}

	/** Runs a Linux command; false when the board restarted instead of prompting. */
	private boolean shell(String[] words) {
		switch (words[0]) {
		case "himd.l":
			long start = hex(words[1]);
			long length = words.length > 2 ? hex(words[2]) : 0xFF;
			for (int offset = 0; offset < length; offset += 16) {
				StringBuilder dump = new StringBuilder(String.format("%04x:", offset));
				for (int word = 0; word < 16; word += 4) {
					dump.append(String.format(" %08x", read(start + offset + word)));
				}
				print(dump + "\r\n");
			}
			print("[END]\r\n");
			return true;
		case "himm":
			long address = hex(words[1]);
			long value = hex(words[2]);
			Long old = memory.put(address, value);
			print(String.format("0x%08X: 0x%08X --> 0x%08X\r\n[END]\r\n", address, old == null ? 0 : old, value));
			long[] range = stable.get(address);
			if (range != null && (value < range[0] || value > range[1])) {
				pause(200);
				startKernel();
				return false;
			}
			return true;
		case "busybox":
			busybox(words);
			return true;
		case "reboot":
			print("Restarting system.\r\n");
			restart();
			return false;
		default:
			// ./<file> runs a program of the board; the one program it has is its watchdog
			if (words[0].startsWith("./")) {
				print(files.containsKey(words[0].substring(2)) ? "Watchdog enabled, feeding dog^-^\r\n"
						: "sh: can't open '" + words[0] + "'\r\n");
			}
			return true;
		}
	}

	private void busybox(String[] words) {
		if (words[1].equals("ifconfig") && words[4].equals("netmask")) {
			address = words[3];
			netmask = words[5];
		} else if (words[1].equals("route") && words[4].equals("gw")) {
			gateway = words[5];
		} else if (words[1].equals("tftp") && words[2].equals("-r")) {
			TFTPClient client = new TFTPClient();
			client.setDefaultTimeout(Duration.ofSeconds(1));
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			try {
				client.open();
				client.receiveFile(words[3], TFTP.BINARY_MODE, file, words[4]);
				files.put(words[3], file.toByteArray());
			} catch (IOException e) {
				print("tftp: " + e.getMessage() + "\r\n");
			} finally {
				client.close();
			}
		}
	}

	/** Runs a U-Boot command; false when the board restarted instead of prompting. */
	private boolean uboot(String[] words) {
		String command = String.join(" ", words);
		if (command.startsWith("ddr training")) {
			print("DDR Training:\r\n");
			for (Map.Entry<Long, long[]> entry : stable.entrySet()) {
				long[] range = entry.getValue();
				pause(100);
				print(String.format("0x%08X: [0x%08X, 0x%08X] --> 0x%08X\r\n", entry.getKey(), range[0], range[1],
						(range[0] + range[1]) / 2));
			}
			print("save flag\r\n");
			restart();
			return false;
		} else if (command.startsWith("ddr pressure")) {
			int rounds = words.length > 2 ? Integer.parseInt(words[2]) : 3;
			for (int round = 1; round <= rounds; round++) {
				pause(300);
				print("DDR pressure round " + round + ": " + memory.size() + " words OK\r\n");
			}
		} else if (command.equals("reset")) {
			restart();
			return false;
		} else if (!command.isEmpty()) {
			print("Unknown command '" + words[0] + "' - try 'help'\r\n");
		}
		return true;
	}

	/** U-Boot counts down to autoboot; a key stops it at the U-Boot prompt. */
	private void restart() {
		uboot = false;
		print("\r\nU-Boot 2010.06 (board stand-in)\r\n\r\nDRAM:  256 MiB\r\nHit any key to stop autoboot: ");
		for (int second = 3; second > 0; second--) {
			print(second + " ");
			try {
				if (input.poll(500, TimeUnit.MILLISECONDS) != null) {
					uboot = true;
					print("\r\n" + UBOOT_PROMPT);
					return;
				}
			} catch (InterruptedException e) {
				return;
			}
		}
		print("0\r\n");
		startKernel();
	}

	/** Linux starts with the memory as it was at power-on. */
	private void startKernel() {
		uboot = false;
		memory.clear();
		memory.putAll(initial);
		print("Starting kernel ...\r\n\r\n");
		pause(300);
		print("Uncompressing Linux... done, booting the kernel.\r\n");
		pause(500);
		print("Mounting root file system... done\r\n");
		pause(200);
		print("Welcome to Linux\r\n" + PROMPT);
	}

	private int take() {
		try {
			return input.take();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Output takes its time on the line: at 115200 baud about 11 characters a millisecond. */
	private void print(String text) {
		pause(1 + text.length() / 11);
		line.accept(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static long hex(String text) {
		return Long.parseLong(text.replaceFirst("^0[xX]", ""), 16);
	}
}
