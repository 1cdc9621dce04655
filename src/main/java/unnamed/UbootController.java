package unnamed;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.obvelin.connector.api.IConnection;
import org.obvelin.connector.api.serial.SerialConnection;
import org.obvelin.connector.manager.ConnectionManager;
import org.obvelin.connector.manager.IConnectorSetting;
import org.obvelin.connector.manager.IManagerChangedListener2;
import org.obvelin.exceptions.InvalidHexStringException;
import org.obvelin.exceptions.NullResultException;
import org.obvelin.exceptions.RemoteNoResponseException;
import org.obvelin.exceptions.TimeoutException;
import org.obvelin.preferences.HiToolPreferences;

/**
 * Implements both JobCallback, whose onJobStarted and onDone flip running, and
 * IManagerChangedListener2, whose callbacks attach or detach console streams, close the
 * serial-data file and cancel the job when the connection goes away.
 */
public class UbootController implements JobCallback, IManagerChangedListener2 {

	/**
	 * Boot markers matched case-sensitively against receivedBuffer by waitForReboot and
	 * waitForKernelStart: the starting flag opens a reboot wait, and the ready flag ends it.
	 */
	private String kernelReadyFlag = "Welcome to";
	private String kernelStartingFlag = "Starting kernel ...";
	/**
	 * watchdogFlag and cantOpenFlag are lowercased before matching in waitForWatchdog, so their
	 * case does not matter; only watchdogFlag counts as success.
	 */
	private String watchdogFlag = "Watchdog enabled, feeding dog^-^";
	private String cantOpenFlag = "can't open";
	/**
	 * Compared with lowercased lines in waitForFastboot, so this prompt, hisiliconPrompt and both
	 * keywords below must stay in lower case to match at all.
	 */
	private String fastbootPrompt = "fastboot#";
	/**
	 * Job tracked for cancellation; set through setJob and cleared by cancelJob once cancelled.
	 */
	private Job uBootJob;
	private String hisiliconPrompt = "hisilicon #";
	private static String ubootKeyword = "u-boot";
	private static String fastbootKeyword = "fastboot";

	/**
	 * Timeouts in milliseconds: 60000 for waitForWatchdog, 60000 for readResponse and
	 * readResponseLines, and 10000 for checkRegtool.
	 */
	private int execTimeout = 1000 * 60;
	private int receiveTimeout = 1000 * 60;
	private int shortTimeout = 1000 * 10;
	/**
	 * Number of retries after a failed first attempt in executeWithRebootCheck,
	 * readResponseWithRetry and resetConnection, and the attempt count in startKernel.
	 */
	static final int maxRetries = 4;

	/**
	 * Fills the addresses in readData by reading 64-word blocks. Each pass asks the store for the
	 * first address still unset, reads the block starting there, and stores the words whose
	 * addresses the store contains. It then asks again until none is unset. Word indices 0 to 63
	 * map to byte offsets 0 to 252 from the start address. Returns false as soon as the monitor is
	 * cancelled and true when nothing is left unset; read errors propagate to the caller.
	 */
	public synchronized boolean readRegisters(IProgressMonitor monitor, SerialConnection connection, AddressValueStore readData) throws InvalidHexStringException, NullResultException, IOException, TimeoutException, RemoteNoResponseException {
		String minAddress = readData.findFirstUnsetAddress();
		while (minAddress != null) {
			if (monitor.isCanceled())
				return false;
			String[] readWordValuesAt = readMemoryWords(monitor, connection, minAddress);
			// Only a full 64-word reply is stored; a shorter or longer one leaves the store
			// unchanged, so the next pass gets the same unset address and repeats the read.
			if (readWordValuesAt.length == 64) {
				for (int i = 0; i < readWordValuesAt.length; i++) {
					if (monitor.isCanceled())
						return false;
					// each word is 4 bytes
					String addHexString = RegisterUtil.offsetAddress(minAddress, i * 4);
					// The store key is matched in the form formatAddress(..., true) produces, and
					// values are stored in that same form; addresses in the block that the store
					// does not hold are skipped.
					String regularHexString = RegisterUtil.formatAddress(addHexString, true);
					if (readData.getAddresses().contains(regularHexString)) {
						readData.putValue(regularHexString, RegisterUtil.formatAddress(readWordValuesAt[i], true));
					}
				}
			} else {
				ConsoleLogger.printlnInfo("Read words count is not 64 \n" + Arrays.toString(readWordValuesAt));
				logger.debug("Read words count is not 64 \n" + Arrays.toString(readWordValuesAt));
			}
			minAddress = readData.findFirstUnsetAddress();
		}
		return true;
	}

	/**
	 * Does not wait for a reply: it turns on auto-receive so output keeps flowing into the
	 * attached streams, clears receivedBuffer so later polling starts from this command's output,
	 * then sends the command text unchanged.
	 */
	public synchronized void sendCommand(IConnection<?> connection, String command) throws IOException {
		connection.setAutoReceive(true);
		clearBuffer();
		connection.send(command);
	}

	/**
	 * Runs the command through waitForWatchdog up to three times: one first try plus two retries
	 * while times counts from 2 down to 0. After a run that sees the watchdog flag, it calls
	 * resetConnection. Because the finally block contains a return, a cancelled monitor always
	 * yields false and also discards any IOException thrown by an attempt.
	 */
	public boolean runCommand(IProgressMonitor monitor, SerialConnection connection, String command) throws IOException {
		boolean success = false;
		int times = 2;
		try {
			if (monitor.isCanceled())
				return false;
			success = waitForWatchdog(monitor, connection, command);
			while (times-- > 0 && !success) {
				if (monitor.isCanceled())
					return false;
				success = waitForWatchdog(monitor, connection, command);
			}

			return success;

		} finally {
			if (monitor.isCanceled())
				return false;
			if (success) {
				resetConnection(connection);
			}
		}
	}

	/**
	 * Sends the command followed by four newlines and polls receivedBuffer for up to execTimeout
	 * (60 s) or until cancel. It stops early on the watchdog flag, the cantOpen flag or "[end]",
	 * all compared in lower case. Only the watchdog flag makes it return true; cantOpen just adds
	 * a warning. The finally block logs the exchange through logBuffer and prints it on failure.
	 */
	private boolean waitForWatchdog(IProgressMonitor monitor, SerialConnection connection, String command) throws IOException {
		boolean isSuccess = false;
		try {
			clearBuffer();
			ConsoleLogger.printlnInfo("Execute Command:\t" + command);
			connection.send(command + "\n\n\n\n");
			logger.info("Sending command:\t" + command + "\n");
			ConsoleLogger.printlnInfo("Sending Command:\t" + command);
			long start = System.currentTimeMillis();
			String executeStr = "";
			int len = receivedBuffer.length();
			String watchdog = this.watchdogFlag.toLowerCase();
			ConsoleLogger.printlnInfo("Please be patient, receiving executing result timeout is " + execTimeout / 1000 + "s.");
			while (System.currentTimeMillis() - start < execTimeout && !monitor.isCanceled()) {
				if (len < receivedBuffer.length())
					len = receivedBuffer.length();
				executeStr = receivedBuffer.toString().toLowerCase();
				if (executeStr.indexOf(watchdog) != -1 || executeStr.indexOf(this.cantOpenFlag.toLowerCase()) != -1 || executeStr.indexOf("[end]") != -1) {
					break;
				}
			}
			// The buffer is read again after the loop because output may have arrived since the
			// last check, and it is this fresh copy that decides the result.
			String string = receivedBuffer.toString();
			executeStr = string.toLowerCase();
			if (executeStr.indexOf(watchdog) != -1) {
				ConsoleLogger.println(string);
				isSuccess = true;
				return isSuccess;
			}
			if (executeStr.indexOf(this.cantOpenFlag.toLowerCase()) != -1) {
				ConsoleLogger.printlnWarning("Warning: watchdog file does not exist in the device.");
			}
			return isSuccess;
		} finally {
			// Any Throwable from logging is caught and printed so it cannot replace the method's
			// return value or exception.
			try {
				logCommand(command);
				logger.info(logBuffer.toString());
				if (!isSuccess) {
					ConsoleLogger.printlnWarning("No flag [" + this.watchdogFlag + "] received:");
					ConsoleLogger.println(logBuffer.toString());
				}
				logBuffer.delete(0, logBuffer.length());
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	}

	String regtoolCommand = "regtool\n";

	/**
	 * Sends himd.l with the start address and 0xFF, collects reply lines up to "[END]" through
	 * readResponseLines, and turns them into the list of hex strings that readRegisters treats as
	 * words. No lines, or no parsed strings, both raise NullResultException; the count is checked
	 * by readRegisters, not here.
	 */
	private String[] readMemoryWords(IProgressMonitor monitor, SerialConnection connection, String hexAddress) throws IOException, TimeoutException, NullResultException, RemoteNoResponseException {
		ConsoleLogger.printlnInfo("hexAddress\t" + hexAddress);
		String command = "himd.l " + hexAddress + " " + "0xFF";
		List<String> receivedLines = readResponseLines(monitor, connection, command + "\n");
		if (receivedLines.isEmpty())
			throw new NullResultException("RegisterComm_Invalid_Data_Format_Received");

		List<String> hexByteStrings = RegisterUtil.parseReceivedLines(receivedLines);
		if (hexByteStrings.isEmpty()) {
			ConsoleLogger.printWarning("RegisterComm_Invalid_Data_Format_Received");
			String bind = "RegisterComm_None_HexByteStrings_Get_From:\t" + receivedLines;
			throw new NullResultException(bind);
		}
		return hexByteStrings.toArray(new String[hexByteStrings.size()]);
	}

	/**
	 * Writes each row of writedata, an address in column 0 and a value in column 1, as a himm
	 * command through executeWithRebootCheck; rebootCheck is the time in milliseconds to watch for
	 * a reboot. A cancelled monitor returns true at any point. When retries end in
	 * TimeoutException or RemoteNoResponseException, waitForReboot runs once more. It either
	 * throws DeviceRebootedException, which propagates, or returns false, which becomes
	 * DeviceNoResponseException. receivedBuffer is cleared in every case.
	 */
	public synchronized boolean writeRegisters(IProgressMonitor monitor, SerialConnection connection, String[][] writedata, int rebootCheck) throws IOException, NullResultException, InvalidHexStringException, DeviceRebootedException, DeviceNoResponseException {
		if (monitor.isCanceled())
			return true;
		try {
			for (int i = 0; i < writedata.length; i++) {
				String command = "himm " + writedata[i][0] + " " + writedata[i][1] + "\n";
				if (monitor.isCanceled())
					return true;
				executeWithRebootCheck(monitor, connection, command, rebootCheck);
				if (monitor.isCanceled())
					return true;
			}

			return true;

		} catch (TimeoutException e) {
			boolean checkReboot = waitForReboot(monitor, rebootCheck);
			if (!checkReboot) {
				logger.info("No auto reboot, throw NoAutoRebootException");
				throw new DeviceNoResponseException(e);
			}
			return true;
		} catch (RemoteNoResponseException e) {
			boolean checkReboot = waitForReboot(monitor, rebootCheck);
			if (!checkReboot) {
				logger.info("No auto reboot, throw NoAutoRebootException");
				throw new DeviceNoResponseException(e);
			}
			return true;
		} finally {
			clearBuffer();
		}

	}

	/**
	 * Sends the command through readResponse and treats an empty reply as a timeout. Any failure
	 * of the first try starts up to maxRetries (4) retries. Each retry waits for a reboot unless
	 * the last failure was a TrainingException, resets the connection and resends. The retry whose
	 * count reaches 0 rethrows, with IOException and TrainingException turned into
	 * TimeoutException. A DeviceRebootedException from any reboot wait stops everything and
	 * propagates.
	 */
	private List<String> executeWithRebootCheck(IProgressMonitor monitor, SerialConnection connection, String command, int rebootCheck) throws IOException, TimeoutException, RemoteNoResponseException, DeviceRebootedException {
		List<String> list = Collections.emptyList();
		boolean success = false;
		boolean shouldCheckDevice = true;
		int count = maxRetries;
		try {
			if (monitor.isCanceled())
				return list;
			list = readResponse(monitor, connection, command);
			if (list.isEmpty()) {
				throw new TimeoutException();
			}
			success = true;

		} catch (Exception exp) {
			// count-- > 0 gives retries with count at 3, 2, 1 and 0 after the decrement, so the
			// fourth failed retry is the one that throws.
			while (count-- > 0 && !success) {
				try {
					if (monitor.isCanceled())
						return list;
					if (shouldCheckDevice) {
						try {
							waitForReboot(monitor, rebootCheck);
						} catch (DeviceRebootedException e) {
							throw e;
						}
					}
					shouldCheckDevice = true;
					if (monitor.isCanceled())
						return list;
					resetConnection(connection);
					list = readResponse(monitor, connection, command);
					if (monitor.isCanceled())
						return list;
					if (list.isEmpty()) {
						throw new TimeoutException();
					}
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
					if (count == 0)
						throw new TimeoutException();
				} catch (TimeoutException e) {
					e.printStackTrace();
					if (count == 0)
						throw e;
				} catch (RemoteNoResponseException e) {
					e.printStackTrace();
					if (count == 0)
						throw e;
				} catch (TrainingException e) {
					// A mismatched himm echo means the device answered, so the next retry skips
					// the reboot wait; shouldCheckDevice is set back to true partway through that
					// retry.
					shouldCheckDevice = false;
					e.printStackTrace();
					if (count == 0)
						throw new TimeoutException(e);
				}
			}
		} finally {
			// The finally block runs a reboot wait even after a first-try success, and
			// waitForReboot polls for the full rebootCheck unless the starting flag shows up; with
			// rebootCheck 5000, every himm write takes at least about 5 s. A cancelled monitor
			// returns list here, which also drops any exception in flight.
			if (monitor.isCanceled())
				return list;
			if (shouldCheckDevice) {
				try {
					waitForReboot(monitor, rebootCheck);
				} catch (DeviceRebootedException e) {
					throw e;
				}

			}
		}
		return list;

	}

	/**
	 * Polls receivedBuffer once a second for up to rebootCheck ms for the kernel starting flag,
	 * and returns false if it never appears. Once it appears, the device is treated as rebooted:
	 * the method waits for the ready flag, then for a fixed 15 s if the flag came. It throws
	 * DeviceRebootedException whether or not the ready flag came, so it never returns true. The
	 * finally block logs the buffer with the check result.
	 */
	boolean waitForReboot(IProgressMonitor monitor, int rebootCheck) throws DeviceRebootedException {
		boolean rebooted = false;
		long time = System.currentTimeMillis();
		try {
			ConsoleLogger.printlnInfo("Please wait for " + rebootCheck / 1000 + "s" + " to check the flag of '" + kernelStartingFlag + "'");
			while (System.currentTimeMillis() - time < rebootCheck && !monitor.isCanceled() && receivedBuffer.indexOf(kernelStartingFlag) <= -1) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (receivedBuffer.indexOf(kernelStartingFlag) > -1) {
				int timeoutMIN = 3;
				int timeout = 1000 * 60 * timeoutMIN;
				ConsoleLogger.printlnInfo(kernelStartingFlag + ", Please wait kernel to start for " + timeoutMIN + " minutes.");
				// time is not reset before this phase, so the 3-minute limit (180000 ms) counts
				// from the start of the first wait; with rebootCheck 10000 and the flag seen after
				// 8 s, about 172 s remain for the ready flag.
				while (System.currentTimeMillis() - time < timeout && !monitor.isCanceled() && receivedBuffer.indexOf(kernelReadyFlag) <= -1) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The 15-second pause is a plain wait that runs until time is up or the monitor is
				// cancelled; it does not look at the buffer.
				time = System.currentTimeMillis();
				timeout = 15000;
				if (receivedBuffer.indexOf(kernelReadyFlag) > -1) {
					ConsoleLogger.printlnWarning(ConsoleMessages.deviceRebootedMessage);
					ConsoleLogger.printlnInfo("Waiting kernel ready for " + timeout / 1000 + " seconds.");
					logger.info("Waiting kernel ready for " + timeout / 1000 + "seconds.");
					while (System.currentTimeMillis() - time < timeout && !monitor.isCanceled()) {
						try {
							Thread.sleep(1000);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					rebooted = true;
					throw new DeviceRebootedException();
				} else {
					ConsoleLogger.printlnWarning("No flag '" + kernelReadyFlag + "' received, kernel may not work well.");
					rebooted = true;
					throw new DeviceRebootedException();
				}
			} else {
				return false;
			}
		} finally {
			try {
				logRebootCheck(rebootCheck, rebooted);
				logger.info(logBuffer);
				logBuffer.delete(0, logBuffer.length());
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Scratch text shared by clearBuffer, logCommand and logRebootCheck; each caller empties it,
	 * builds one block, logs it and empties it again.
	 */
	StringBuilder logBuffer = new StringBuilder();

	/**
	 * Logs the current contents between banners and then deletes only the first length characters,
	 * so output that arrives between reading the length and the delete stays in the buffer. An
	 * empty buffer returns at once without logging.
	 */
	public void clearBuffer() {
		int length = receivedBuffer.length();
		if (length == 0)
			return;
		logBuffer.delete(0, logBuffer.length());
		logBuffer.append("\n" + "==================Clear Buffer Start======================\n");
		logBuffer.append(receivedBuffer.substring(0, length));
		logBuffer.append("\n" + "==================Clear Buffer End========================\n");
		logger.info(logBuffer.toString());
		logBuffer.delete(0, logBuffer.length());

		receivedBuffer.delete(0, length);
	}

	/**
	 * With count starting at 1, this makes exactly one attempt. After count-- it is 0, so an
	 * IOException, TimeoutException or RemoteNoResponseException is rethrown, and a false result
	 * ends the loop.
	 */
	public boolean sendCommandWithRetry(IProgressMonitor monitor, SerialConnection connection, String command, int timeout) throws IOException, TimeoutException, RemoteNoResponseException {
		int count = 1;
		boolean success = false;
		while (!success && count-- > 0) {
			try {
				success = waitForResponse(monitor, connection, command, timeout);
			} catch (IOException e) {
				e.printStackTrace();
				if (count == 0)
					throw e;
			} catch (TimeoutException e) {
				e.printStackTrace();
				if (count == 0)
					throw e;
			} catch (RemoteNoResponseException e) {
				e.printStackTrace();
				if (count == 0)
					throw e;
			}

		}
		return success;
	}

	/**
	 * Sends the command and splits the output into lines. Success means exactly one line has been
	 * split and the trimmed buffer ends with a newline followed by "#". If the wait runs out, an
	 * empty buffer raises RemoteNoResponseException, and any other output is printed and gives
	 * false. lastIndex stays 0, so the continue only skips passes while nothing has arrived.
	 */
	private boolean waitForResponse(IProgressMonitor monitor, SerialConnection connection, String command, int timeout) throws IOException, TimeoutException, RemoteNoResponseException {
		try {
			clearBuffer();
			if (monitor.isCanceled())
				return false;
			ConsoleLogger.printlnInfo("Execute command:\t" + command);
			connection.send(command);
			ConsoleLogger.printInfo("Sending command:\t" + command);
			logger.info("Sending command:\t" + command);
			int totalLen = receivedBuffer.length();
			int lastIndex = 0;
			int lastLineIndex = 0;
			int tempLineIndex = -1;
			List<String> lines = new ArrayList<String>();
			String tempLine = "";
			long start = System.currentTimeMillis();
			ConsoleLogger.printlnInfo("Please be patient, receiving executing result timeout is " + timeout / 1000 + "s.");
			// This is an inactivity timeout: start is reset whenever the buffer grows, so steady
			// output can keep the loop running past timeout.
			while (System.currentTimeMillis() - start <= timeout) {
				if (receivedBuffer.length() > totalLen) {
					start = System.currentTimeMillis();
					totalLen = receivedBuffer.length();
				}
				if (monitor.isCanceled())
					return false;
				if (totalLen == lastIndex) {
					continue;
				}
				// Splitting works from lastLineIndex: the next "\r\n" is searched from one past
				// it, and the text up to that terminator becomes a line. lastLineIndex then moves
				// onto the terminator's "\r". With "ab\r\ncd\r\n", the first line is "ab" (indices
				// 0 to 2). The second search starts at 3 and finds 6, giving "\r\ncd", so every
				// line after the first keeps the previous terminator at its front.
				while ((tempLineIndex = receivedBuffer.indexOf("\r\n", lastLineIndex + 1)) > -1 && System.currentTimeMillis() - start <= timeout) {
					if (monitor.isCanceled())
						return false;
					if (lastLineIndex == tempLineIndex || tempLineIndex == -1) {
						break;
					}
					tempLine = receivedBuffer.substring(lastLineIndex, tempLineIndex);
					lastLineIndex += tempLine.length();
					lines.add(tempLine);
				}
				// Once two or more lines have been split this test can no longer pass, and the
				// loop runs on until the quiet timeout expires.
				if (lines.size() == 1 && receivedBuffer.toString().trim().endsWith("\n#")) {
					ConsoleLogger.printInfo(receivedBuffer.toString());
					return true;
				}
			}
			if (receivedBuffer.length() == 0) {
				ConsoleLogger.printlnWarning("Nothing received from the device for the command:\t" + command);
				throw new RemoteNoResponseException();
			} else {
				ConsoleLogger.printlnWarning(receivedBuffer.toString());
				return false;
			}
		} finally {
			try {
				logCommand(command);
				logger.info(logBuffer.toString());
				logBuffer.delete(0, logBuffer.length());
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sends the command and collects split lines, using the same scheme as waitForResponse, until
	 * a line containing "[END]"; that line is returned with the rest. A line containing the
	 * lowercase word "error" raises TimeoutException at once. Unlike waitForResponse, the timeout
	 * runs from the send and is not extended by new output. After the timeout, an empty buffer
	 * gives RemoteNoResponseException and a buffer without "[END]" gives TimeoutException. If
	 * "[END]" is present but not yet on a terminated line, the lines split so far are returned.
	 */
	private List<String> readResponseLines(IProgressMonitor monitor, SerialConnection connection, String command) throws IOException, TimeoutException, RemoteNoResponseException {
		try {
			clearBuffer();
			ConsoleLogger.printInfo("Execute command:\t" + command);
			connection.send(command);
			ConsoleLogger.printInfo("Sending command:\t" + command);
			logger.info("Sending command:\t" + command);
			int totalLen = receivedBuffer.length();
			int lastIndex = 0;
			int lastLineIndex = 0;
			int tempLineIndex = -1;
			List<String> lines = new ArrayList<String>();
			String tempLine = "";
			long start = System.currentTimeMillis();
			ConsoleLogger.printlnInfo("Please be patient, receiving executing result timeout is " + receiveTimeout / 1000 + "s.");
			while (System.currentTimeMillis() - start < receiveTimeout) {
				if (receivedBuffer.length() > totalLen) {
					totalLen = receivedBuffer.length();
				}
				if (monitor.isCanceled())
					return Collections.emptyList();
				if (totalLen == lastIndex) {
					continue;
				}
				while ((tempLineIndex = receivedBuffer.indexOf("\r\n", lastLineIndex + 1)) > -1 && System.currentTimeMillis() - start < receiveTimeout) {
					if (monitor.isCanceled())
						return Collections.emptyList();
					if (lastLineIndex == tempLineIndex || tempLineIndex == -1) {
						break;
					}
					tempLine = receivedBuffer.substring(lastLineIndex, tempLineIndex);
					lastLineIndex += tempLine.length();
					lines.add(tempLine);
					if (tempLine.contains("error")) {
						throw new TimeoutException("error received:\t" + command);
					}
					if (tempLine.contains("[END]")) {
						return lines;
					}
				}
			}
			if (receivedBuffer.length() == 0) {
				ConsoleLogger.printlnWarning("Nothing received from the device for the command:\t" + command);
				throw new RemoteNoResponseException();
			} else {
				ConsoleLogger.printlnWarning("Received:\t" + receivedBuffer.toString());
				if (receivedBuffer.indexOf("[END]") == -1) {
					throw new TimeoutException("No end flag gotten:\t" + command);
				} else {
					return lines;
				}
			}
		} finally {
			try {
				logCommand(command);
				logger.info(logBuffer.toString());
				logBuffer.delete(0, logBuffer.length());
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Like readResponseLines, but a "[END]" line only ends the receive loop so that the reply can
	 * be checked afterwards; an empty buffer or a missing "[END]" still raises
	 * RemoteNoResponseException or TimeoutException.
	 */
	private List<String> readResponse(IProgressMonitor monitor, SerialConnection connection, String command) throws IOException, TimeoutException, RemoteNoResponseException, TrainingException {
		try {
			clearBuffer();
			ConsoleLogger.printInfo("Execute command:\t" + command);
			connection.send(command);
			ConsoleLogger.printInfo("Sending command:\t" + command);
			logger.info("Sending command:\t" + command);
			int totalLen = receivedBuffer.length();
			int lastIndex = 0;
			int lastLineIndex = 0;
			int tempLineIndex = -1;
			List<String> lines = new ArrayList<String>();
			String tempLine = "";
			long start = System.currentTimeMillis();
			ConsoleLogger.printlnInfo("Please be patient, receiving executing result timeout is " + receiveTimeout / 1000 + "s.");
			receiving: while (System.currentTimeMillis() - start < receiveTimeout) {
				if (receivedBuffer.length() > totalLen) {
					totalLen = receivedBuffer.length();
				}
				if (monitor.isCanceled())
					return Collections.emptyList();
				if (totalLen == lastIndex) {
					continue;
				}
				while ((tempLineIndex = receivedBuffer.indexOf("\r\n", lastLineIndex + 1)) > -1 && System.currentTimeMillis() - start < receiveTimeout) {
					if (monitor.isCanceled())
						return Collections.emptyList();
					if (lastLineIndex == tempLineIndex || tempLineIndex == -1) {
						break;
					}
					tempLine = receivedBuffer.substring(lastLineIndex, tempLineIndex);
					lastLineIndex += tempLine.length();
					lines.add(tempLine);
					if (tempLine.contains("error")) {
						ConsoleLogger.printlnWarning("Received:\t" + receivedBuffer.toString());
						throw new TimeoutException("error received:\t" + command);
					}
					if (tempLine.contains("[END]")) {
						break receiving;
					}
				}
			}
			if (receivedBuffer.length() == 0) {
				ConsoleLogger.printlnWarning("Nothing received from the device for the command:\t" + command);
				throw new RemoteNoResponseException();
			} else {
				// a himm write is verified against the echoed "--> value" line
				String[] split = command.replace("\n", "").split(" ");
				// For "himm 0x10 0x5\n", the split gives ["himm", "0x10", "0x5"]. Both operands
				// are formatted, and the line before the last split line must hold the address and
				// "--> " plus the value. A mismatch is a TrainingException, which callers retry
				// without a reboot wait; two or fewer lines give TimeoutException.
				if (split[0].equals("himm")) {
					try {
						String targetAddress = RegisterUtil.formatAddress(split[1], true);
						String value = RegisterUtil.formatAddress(split[2], true);
						logger.debug("address=\t" + targetAddress + "\tValue=\t" + value);
						String validValue = "--> " + value;
						if (lines.size() > 2) {
							String string = lines.get(lines.size() - 2);
							logger.debug("Find values \"" + validValue + "\"" + "," + "\"" + targetAddress + "\"" + " at " + "\"" + string + "\".");
							if (string.indexOf("--> " + value) != -1 && string.indexOf(targetAddress) != -1)
								return lines;
							else {
								ConsoleLogger.printlnWarning("Received:\t" + receivedBuffer.toString());
								throw new TrainingException("Himm result unmatch with the expected result");
							}
						} else {
							ConsoleLogger.printlnWarning("Received:\t" + receivedBuffer.toString());
							throw new TimeoutException();
						}

					} catch (InvalidHexStringException e) {
						e.printStackTrace();
					}
				}
				if (receivedBuffer.indexOf("[END]") == -1) {
					ConsoleLogger.printlnWarning("Received:\t" + receivedBuffer.toString());
					throw new TimeoutException("No end flag gotten:\t" + command);
				} else {
					return lines;
				}
			}
		} finally {
			try {
				logCommand(command);
				logger.info(logBuffer.toString());
				logBuffer.delete(0, logBuffer.length());
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * After a 1-second pause, writes every address in readdata with its stored value as a himm
	 * command through readResponseWithRetry, in the order the store's address set iterates.
	 * Returns false if cancelled before or between writes, and true after the last write. A write
	 * that still fails after its retries throws and stops the rest.
	 */
	public boolean writeRegisterValues(IProgressMonitor monitor, SerialConnection connector, AddressValueStore readdata) throws IOException, TimeoutException, InvalidHexStringException, RemoteNoResponseException {
		if (monitor.isCanceled())
			return false;
		try {
			Thread.sleep(1000);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (monitor.isCanceled())
			return false;
		Set<String> keySet = readdata.getAddresses();
		for (String address : keySet) {
			if (monitor.isCanceled())
				return false;
			readResponseWithRetry(monitor, connector, "himm " + address + " " + readdata.getValue(address) + "\n");
		}
		return true;

	}

	/**
	 * Same retry pattern as executeWithRebootCheck but without reboot waits: one first try, then,
	 * after any failure, up to maxRetries (4) retries, each preceded by resetConnection. The retry
	 * with count 0 rethrows, with TrainingException wrapped in TimeoutException. An empty reply is
	 * not treated as a failure here.
	 */
	private List<String> readResponseWithRetry(IProgressMonitor monitor, SerialConnection connection, String command) throws IOException, TimeoutException, RemoteNoResponseException {
		List<String> list = Collections.emptyList();
		boolean success = false;
		int count = maxRetries;
		try {
			list = readResponse(monitor, connection, command);
			success = true;
		} catch (Exception e1) {
			while (count-- > 0 && !success) {
				resetConnection(connection);
				try {
					list = readResponse(monitor, connection, command);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
					if (count == 0)
						throw e;
				} catch (TimeoutException e) {
					e.printStackTrace();
					if (count == 0)
						throw e;
				} catch (RemoteNoResponseException e) {
					e.printStackTrace();
					if (count == 0)
						throw e;
				} catch (TrainingException e) {
					e.printStackTrace();
					if (count == 0)
						throw new TimeoutException(e);
				}
			}
		}
		return list;
	}

	/**
	 * Builds one log block for a command from the current receivedBuffer. substring drops the
	 * command's last character, which is the trailing newline for callers that append one; the
	 * command must not be empty, or substring throws.
	 */
	private void logCommand(String command) {
		logBuffer.delete(0, logBuffer.length());
		logBuffer.append("\n" + "===========To Execute Command:" + command.substring(0, command.length() - 1) + "======================\n");
		logBuffer.append(receivedBuffer.toString());
		logBuffer.append("\n" + "===========Finished Execute Command: " + command.substring(0, command.length() - 1) + "================\n");
	}

	/**
	 * Builds the reboot-check log block from the wait time in whole seconds, the current buffer
	 * and whether a reboot was seen; rebootCheck / 1000 truncates, so 2500 shows as 2.
	 */
	private void logRebootCheck(int rebootCheck, boolean reboot) {
		logBuffer.delete(0, logBuffer.length());
		logBuffer.append("\n" + "==========wait for " + rebootCheck / 1000 + "s to check reboot by the flag of '" + kernelStartingFlag + "'============\n");
		logBuffer.append(receivedBuffer.toString());
		logBuffer.append("\n" + "=========================End Check rebooted\t=" + reboot + "==============================\n");
	}

	/**
	 * Prints where the lowercase keyword sits in the lowercased sample "  U-Boot "; the two
	 * leading spaces make it print 2.
	 */
	public static void printUbootIndex(String[] args) {
		String uboot = "  U-Boot ";
		int indexOf = uboot.toLowerCase().indexOf(ubootKeyword);
		System.out.println(indexOf);
	}

	static Logger logger = LogManager.getLogger(UbootController.class);

	public UbootController() {

	}

	/**
	 * Shared instance created when the class loads; the public constructor still allows other
	 * instances.
	 */
	public static UbootController instance = new UbootController();
	/**
	 * All console output for the command and boot waits collects here. StringBuffer synchronizes
	 * each call, so one append and one read never interleave, but a sequence such as length then
	 * substring can see output added in between.
	 */
	private StringBuffer receivedBuffer = new StringBuffer();
	/**
	 * Sink to attach to a connection. Every byte becomes one char by a plain cast, and
	 * write(byte[]) decodes the array with the platform default charset. write(byte[], int, int)
	 * is not overridden, so OutputStream's default feeds such writes through write(int) one byte
	 * at a time.
	 */
	public OutputStream bufferStream = new OutputStream() {

		@Override
		public void write(int b) throws IOException {
			receivedBuffer.append((char) b);
		}

		@Override
		public void write(byte[] b) throws IOException {
			receivedBuffer.append(new String(b));
		}

	};

	/**
	 * Waits until a split line shows the fastboot or hisilicon prompt, sending two 0x03 bytes for
	 * every line that mentions u-boot or fastboot. The timeout is a quiet timeout: start resets
	 * whenever the buffer grows, so a device that keeps printing holds the wait open. The prompt
	 * "fastboot#" also contains "fastboot", so the prompt line itself triggers the bytes too.
	 * After a prompt is found, the remaining complete lines are still processed before the outer
	 * loop ends.
	 */
	private boolean waitForFastboot(IProgressMonitor monitor, SerialConnection activeConnection, int timeout) {
		boolean fastbootStarted = false;
		int totalLen = receivedBuffer.length();
		int lastIndex = 0;
		int lastLineIndex = 0;
		int tempLineIndex = -1;
		String tempLine = "";
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < timeout && !fastbootStarted) {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled.");
				return false;
			}
			if (receivedBuffer.length() > totalLen) {
				start = System.currentTimeMillis();
				totalLen = receivedBuffer.length();
			}
			if (monitor.isCanceled())
				return false;
			if (totalLen == lastIndex) {
				continue;
			}
			// This inner loop has no time check; it ends when no further terminated line is
			// available.
			while ((tempLineIndex = receivedBuffer.indexOf("\r\n", lastLineIndex + 1)) > -1) {
				if (monitor.isCanceled())
					return false;
				if (lastLineIndex == tempLineIndex || tempLineIndex == -1) {
					break;
				}
				tempLine = receivedBuffer.substring(lastLineIndex, tempLineIndex);
				// interrupt autoboot with Ctrl+C when the boot banner shows up
				if (tempLine.toLowerCase().indexOf(ubootKeyword) != -1 || tempLine.toLowerCase().indexOf(fastbootKeyword) != -1) {
					try {
						if (monitor.isCanceled())
							return false;
						activeConnection.getRemoteOutputStream().write(0x03);
						activeConnection.getRemoteOutputStream().write(0x03);
					} catch (IOException e) {
						if (monitor.isCanceled())
							return false;
						e.printStackTrace();
					}
				}
				if (tempLine.toLowerCase().indexOf(fastbootPrompt) > -1 || tempLine.toLowerCase().indexOf(hisiliconPrompt) > -1) {
					if (monitor.isCanceled())
						return false;
					fastbootStarted = true;
				}
				ConsoleLogger.print(tempLine);
				lastLineIndex += tempLine.length();
			}
		}
		return fastbootStarted;
	}

	/**
	 * Runs three waits on one line cursor after clearing the buffer. It allows up to 5 minutes
	 * (300000 ms) for the kernel starting flag, then up to 3 minutes for the ready flag, then 15 s
	 * of echoing further lines. Returns false on cancel or if the starting flag never shows; once
	 * it shows, the result is true even when the ready flag does not come. Passes sleep one second
	 * only while nothing has arrived.
	 */
	private boolean waitForKernelStart(IProgressMonitor monitor, SerialConnection activeConnection) {
		int lastIndex = 0;
		int lastLineIndex = 0;
		int tempLineIndex = -1;
		String tempLine = "";

		long initTime = System.currentTimeMillis();
		clearBuffer();
		int totalLen = receivedBuffer.length();
		int totalTimeout = 1000 * 60 * 5;

		ConsoleLogger.printlnInfo("\nPlease restart the device in " + totalTimeout / 1000 + " seconds.");
		while (System.currentTimeMillis() - initTime < totalTimeout) {
			if (monitor.isCanceled())
				return false;
			if (receivedBuffer.length() > totalLen) {
				totalLen = receivedBuffer.length();
			}
			if (totalLen == lastIndex) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			while ((tempLineIndex = receivedBuffer.indexOf("\r\n", lastLineIndex + 1)) > -1 && System.currentTimeMillis() - initTime < totalTimeout) {
				if (monitor.isCanceled())
					return false;
				if (lastLineIndex == tempLineIndex || tempLineIndex == -1) {
					break;
				}
				tempLine = receivedBuffer.substring(lastLineIndex, tempLineIndex);
				// Breaking here leaves lastLineIndex on the starting line, so the second wait
				// prints that line first before moving on.
				if (tempLine.indexOf(kernelStartingFlag) > -1)
					break;
				ConsoleLogger.print(tempLine);
				lastLineIndex += tempLine.length();
			}
			if (tempLine.indexOf(kernelStartingFlag) > -1)
				break;
		}
		if (tempLine.indexOf(kernelStartingFlag) == -1)
			return false;

		// The same lastLineIndex carries over, so the second and third waits read on from where
		// the previous one stopped rather than from the start of the buffer.
		initTime = System.currentTimeMillis();
		totalTimeout = 60 * 1000 * 3;
		while (System.currentTimeMillis() - initTime < totalTimeout) {
			if (monitor.isCanceled())
				return false;
			if (receivedBuffer.length() > totalLen) {
				totalLen = receivedBuffer.length();
			}
			if (totalLen == lastIndex) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			while ((tempLineIndex = receivedBuffer.indexOf("\r\n", lastLineIndex + 1)) > -1 && System.currentTimeMillis() - initTime < totalTimeout) {
				if (monitor.isCanceled())
					return false;
				if (lastLineIndex == tempLineIndex || tempLineIndex == -1) {
					break;
				}
				tempLine = receivedBuffer.substring(lastLineIndex, tempLineIndex);
				ConsoleLogger.print(tempLine);
				lastLineIndex += tempLine.length();
				if (tempLine.indexOf(kernelReadyFlag) > -1)
					break;
			}
			if (tempLine.indexOf(kernelReadyFlag) > -1)
				break;
		}
		if (tempLine.indexOf(kernelReadyFlag) > -1) {
			ConsoleLogger.printlnInfo("Kernel started successfully, please wait for 15s.");

			initTime = System.currentTimeMillis();
			totalTimeout = 15000;
			while (System.currentTimeMillis() - initTime < totalTimeout) {
				if (monitor.isCanceled())
					return false;
				if (receivedBuffer.length() > totalLen) {
					totalLen = receivedBuffer.length();
				}
				if (totalLen == lastIndex) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				while ((tempLineIndex = receivedBuffer.indexOf("\r\n", lastLineIndex + 1)) > -1 && System.currentTimeMillis() - initTime < totalTimeout) {
					if (monitor.isCanceled())
						return false;
					if (lastLineIndex == tempLineIndex || tempLineIndex == -1) {
						break;
					}
					tempLine = receivedBuffer.substring(lastLineIndex, tempLineIndex);
					ConsoleLogger.print(tempLine);
					lastLineIndex += tempLine.length();
				}
			}

			return true;
		} else {
			ConsoleLogger.printlnWarning("\nNo flag '" + kernelReadyFlag + "' received, kernel may not work well.");
			return true;
		}

	}

	/**
	 * Creates a job that waits for the fastboot or hisilicon prompt and then
	 * runs the given command.
	 */
	public Job createTrainingJob(SerialConnection activeConnection, String command, int timeout) {
		logger.info("Uboot Training command='" + command + "'\t timeout=\t" + timeout);
		Job job = new Job("Uboot") {
			// Gives the device three chances, each of 15 s of quiet time, to reach a prompt,
			// emptying the buffer before each. A chance that reaches the prompt ends the loop, and
			// so does one in which nothing at all arrived; that case then ends the job as no
			// response. If output arrived but no prompt after all three chances, the job cancels.
			// Otherwise the buffer is emptied and, after a 200 ms pause, the command runs. The job
			// reports OK_STATUS once the command has been dispatched, whatever its outcome.
			protected IStatus run(IProgressMonitor monitor) {
				if (monitor.isCanceled()) {
					logger.info("User Cancelled.");
					return Status.CANCEL_STATUS;
				}

				boolean fastbootStarted = false;
				for (int i = 0; i < 3; i++) {
					receivedBuffer.delete(0, receivedBuffer.length());
					ConsoleLogger.printlnInfo("\nPlease restart the device in 15 seconds.");
					logger.info("Please restart the device in 15 seconds.");
					fastbootStarted = waitForFastboot(monitor, activeConnection, 1000 * 15);
					if (monitor.isCanceled()) {
						logger.info("User Cancelled.");
						return Status.CANCEL_STATUS;
					}
					logger.info("Received:\t" + receivedBuffer.toString());
					if (fastbootStarted || receivedBuffer.length() == 0) {
						break;
					} else {
						logger.info("Failed to get in to Fastboot,retry started.");
						ConsoleLogger.printlnInfo("\n\nFailed to get in to Fastboot,retry started.");
					}
				}
				if (receivedBuffer.length() == 0) {
					ConsoleLogger.printlnWarning(ConsoleMessages.noResponseMessage);
					logger.info(ConsoleMessages.noResponseMessage);
					return Status.CANCEL_STATUS;
				}
				if (monitor.isCanceled()) {
					logger.info("User Cancelled.");
					return Status.CANCEL_STATUS;
				}
				if (!fastbootStarted) {
					ConsoleLogger.printlnWarning("Failed to get in to Fastboot please try later.");
					logger.info("Failed to get in to Fastboot please try later.");
					return Status.CANCEL_STATUS;
				}
				receivedBuffer.delete(0, receivedBuffer.length());
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Commands beginning with DdrTrainingNames.ddrTrainingName get the training result
				// extracted; every other command runs through runDdrPressure, which only logs the
				// output.
				if (command.startsWith(DdrTrainingNames.ddrTrainingName)) {
					runDdrTraining(monitor, activeConnection, command, timeout);
				} else {
					runDdrPressure(monitor, activeConnection, command, timeout);
				}

				return Status.OK_STATUS;
			}
		};
		return job;

	}

	/**
	 * Sends the command for timeout ms through sendAndCollect and, in finally, prints the text
	 * from "DDR Training:" up to but not including the first "save flag". Send errors are only
	 * reported, so the extraction runs on whatever arrived; a cancelled monitor returns before
	 * extracting.
	 */
	private void runDdrTraining(IProgressMonitor monitor, SerialConnection activeConnection, String command, int timeout) {
		ConsoleLogger.printlnInfo("\n\nFastboot started Successfully:");
		logger.info("Fastboot started Successfully:");
		try {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled.");
				return;
			}
			sendAndCollect(monitor, activeConnection, command + "\n", timeout);
		} catch (RemoteNoResponseException e) {
			logger.info("Remote no responsed", e);
			ConsoleLogger.printWarning("Remote no responsed.");
			if (monitor.isCanceled()) {
				logger.info("User Cancelled.");
				return;
			}
			e.printStackTrace();
		} catch (IOException e) {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled.");
				return;
			}
			logger.debug(e);
			ConsoleLogger.printWarning("Uboot:Execute ddrtraining error");
			e.printStackTrace();
		} catch (TimeoutException e) {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled.");
				return;
			}
			ConsoleLogger.printWarning("Execute timeout!!!");
			e.printStackTrace();
			logger.debug(e);
		} finally {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled.");
				return;
			}
			logger.info("Received:\t" + receivedBuffer.toString());
			int startTraining = receivedBuffer.indexOf("DDR Training:");
			if (startTraining != -1) {
				int endTraining = receivedBuffer.indexOf("save flag");
				if (endTraining != -1) {
					String trainingResult = receivedBuffer.substring(startTraining, endTraining);
					ConsoleLogger.printlnInfo("\n\n" + trainingResult);
				} else {
					ConsoleLogger.printlnInfo("No End Flag [save flag] found");
					logger.info("No End Flag [save flag] found");
				}
			} else {
				ConsoleLogger.printlnInfo("No Start Flag [DDR Training:] found");
				logger.info("No Start Flag [DDR Training:] found");
			}
		}
	}

	/**
	 * Same send as runDdrTraining, but the output is only logged in full; no result is extracted,
	 * and failures are only reported.
	 */
	private void runDdrPressure(IProgressMonitor monitor, SerialConnection activeConnection, String command, int timeout) {
		ConsoleLogger.printlnInfo("\n\nFastboot started Successfully:");
		logger.info("Fastboot started Successfully:");
		try {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled.");
				return;
			}
			sendAndCollect(monitor, activeConnection, command + "\n", timeout);
		} catch (RemoteNoResponseException e) {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled.");
				return;
			}
			ConsoleLogger.printWarning("No Response!");
			logger.debug("No Response!", e);
			e.printStackTrace();
		} catch (IOException e) {
			if (monitor.isCanceled())
				return;
			logger.debug("Uboot:Execute ddrpressure error", e);
			ConsoleLogger.printWarning("Uboot:Execute ddrpressure error");
			e.printStackTrace();
		} catch (TimeoutException e) {
			if (monitor.isCanceled())
				return;
			logger.debug("Timeout!!!", e);
			ConsoleLogger.printWarning("Timeout!!!");
			e.printStackTrace();
		} finally {
			logger.info("Result " + receivedBuffer.toString());
		}

	}

	/**
	 * Empties the buffer, sends 0x03 and then the command, and echoes each terminated line to the
	 * console for the whole timeout. It never stops early on a marker, so a timeout of 600000 ms
	 * always holds the caller for 10 minutes unless cancelled. RemoteNoResponseException is thrown
	 * only when nothing at all arrived.
	 */
	private void sendAndCollect(IProgressMonitor monitor, SerialConnection connection, String command, int timeout) throws RemoteNoResponseException, IOException, TimeoutException {
		if (monitor.isCanceled())
			return;
		ConsoleLogger.printInfo("Execute command:\t" + command);
		logger.debug("command:\t" + command);
		receivedBuffer.delete(0, receivedBuffer.length());
		// Ctrl+C first to interrupt whatever is running
		connection.send(new String(new byte[] { 0x03 }));
		connection.send(command);
		if (monitor.isCanceled()) {
			logger.info("User Cancelled.");
			return;
		}
		int lastLineIndex = 0;
		int tempLineIndex = -1;
		String tempLine = "";
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < timeout) {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled.");
				return;
			}
			while ((tempLineIndex = receivedBuffer.indexOf("\r\n", lastLineIndex + 1)) > -1) {
				if (monitor.isCanceled()) {
					logger.info("User Cancelled.");
					return;
				}
				if (lastLineIndex == tempLineIndex || tempLineIndex == -1) {
					break;
				}
				tempLine = receivedBuffer.substring(lastLineIndex, tempLineIndex);
				ConsoleLogger.print(tempLine);
				lastLineIndex += tempLine.length();
			}
		}
		if (receivedBuffer.length() == 0) {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled.");
				return;
			}
			throw new RemoteNoResponseException();
		}

	}

	/**
	 * Tries waitForKernelStart up to maxRetries (4) times, each try allowing up to 5 minutes for
	 * the starting flag, so a silent device can hold this call for about 20 minutes. Messages note
	 * missing output, and the buffer is cleared before returning.
	 */
	public boolean startKernel(IProgressMonitor monitor, SerialConnection activeConnection, List<String> commands) {
		boolean started = false;
		int times = maxRetries;

		while (times-- > 0 && !started) {
			if (monitor.isCanceled())
				return false;
			started = waitForKernelStart(monitor, activeConnection);
			if (started)
				break;
			if (receivedBuffer.length() == 0)
				ConsoleLogger.printlnWarning(ConsoleMessages.noResponseMessage);
			ConsoleLogger.printlnInfo("\n\nFailed to get in to Kernel, retry started.");
		}
		if (receivedBuffer.length() == 0) {
			ConsoleLogger.printlnWarning(ConsoleMessages.noResponseMessage);
		}
		if (!started)
			ConsoleLogger.printlnWarning("Failed to get in to Kernel please try later.");
		clearBuffer();
		return started;
	}

	/**
	 * Re-attaches the console streams to the active connection. When a default console stream
	 * exists, every tracked stream is detached first. The default and console-log streams are
	 * attached and tracked only while no job is running, so a call made during a job leaves them
	 * detached when a default stream exists.
	 */
	public void updateOutputStreams() {
		IConnection<?> activeConnection = ConnectionManager.INSTANCE.getActiveConnection();
		if (activeConnection == null)
			return;
		if (activeConnection.isConnected()) {
			OutputStream defaultStream = ConsoleLogger.getDefaultOutputStream();

			if (defaultStream != null) {
				for (OutputStream stream : outputStreams.toArray(new OutputStream[outputStreams.size()])) {
					activeConnection.removeOutputStream(stream);
				}
				if (!running) {
					outputStreams.add(defaultStream);
					activeConnection.addOutputStream(defaultStream);
					activeConnection.setAutoReceive(true);
				}
			}

			OutputStream consoleLog = ConsoleLogger.instance.getOutputStream();
			if (consoleLog != null && !running) {
				activeConnection.addOutputStream(consoleLog);
				outputStreams.add(consoleLog);
			}
		}

	}

	/**
	 * Streams this controller attached, kept so that removeOutputStreams and updateOutputStreams
	 * can detach exactly those.
	 */
	private List<OutputStream> outputStreams = new ArrayList<OutputStream>();
	/**
	 * Open while serial-data capture is on; created in connected and closed in unconnectioned.
	 */
	FileOutputStream serialDataFile;

	public void resetOutputStreams() {
		IConnection<?> activeConnection = ConnectionManager.INSTANCE.getActiveConnection();
		removeOutputStreams(activeConnection);

	}

	/**
	 * Detaches every tracked stream from the given connection and forgets them; a null connection
	 * returns without clearing the list.
	 */
	public void removeOutputStreams(IConnection<?> activeConnection) {
		if (activeConnection == null)
			return;
		for (OutputStream stream : outputStreams.toArray(new OutputStream[outputStreams.size()])) {
			activeConnection.removeOutputStream(stream);
		}
		outputStreams.clear();

	}

	@Override
	public void connectionSettingRemoved(IConnectorSetting connectionSettings) {

	}

	@Override
	public void connectionSettingAdded(IConnectorSetting connectionSettings) {

	}

	/**
	 * Re-attaches console streams. Then, if serial-data capture is enabled, it opens
	 * SerialData.txt relative to the process working directory, truncating any earlier file, and
	 * adds it as another sink. A file that cannot be opened is only printed.
	 */
	@Override
	public void connected(IConnection<?> connection) {
		updateOutputStreams();
		if (CommandViewController.isSerialDataEnabled()) {
			try {
				serialDataFile = new FileOutputStream("SerialData.txt");
				connection.addOutputStream(serialDataFile);
				connection.setAutoReceive(true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Streams are detached and the job cancelled with a warning before the connection is closed.
	 * The serial-data file is detached from the connection before the file itself is closed.
	 */
	@Override
	public void unconnectioned(IConnection<?> connection) {
		removeOutputStreams(connection);
		cancelJob(true);
		if (connection != null && connection.isConnected()) {
			connection.close();
		}
		if (connection != null && serialDataFile != null) {
			try {
				connection.removeOutputStream(serialDataFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				serialDataFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cancels the tracked job. With no job running, it cancels directly; with one running, it
	 * blocks on the UI thread through syncExec to show an optional warning and then cancel. If
	 * there is no usable display or active shell, the running job is left as it is. uBootJob is
	 * checked again inside the runnable because it can be cleared before the UI thread runs it.
	 */
	public void cancelJob(boolean warning) {
		if (uBootJob == null)
			return;
		if (!running) {
			uBootJob.cancel();
			uBootJob = null;
		} else {
			Display display = Display.getDefault();
			if (display == null || display.isDisposed())
				return;
			Shell activeShell = display.getActiveShell();
			if (activeShell == null || activeShell.isDisposed())
				return;
			display.syncExec(new Runnable() {

				@Override
				public void run() {
					try {
						if (uBootJob == null)
							return;
						if (warning)
							MessageDialog.openWarning(activeShell, Messages.Warning, Messages.Connection_interrupted_training_will_be_cancelled);
						if (uBootJob == null)
							return;
						uBootJob.cancel();
						uBootJob = null;
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});

		}

	}

	@Override
	public void activeConnectionChanged() {
		updateOutputStreams();
	}

	/**
	 * Set by the job callbacks; decides whether console streams are attached and whether cancelJob
	 * needs the UI thread.
	 */
	private boolean running = false;

	@Override
	public void onJobStarted(Job job) {
		setRunning(true);
	}

	@Override
	public void onDone() {
		setRunning(false);
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Every change re-runs updateOutputStreams, so starting a job detaches the console streams and
	 * finishing it attaches them again.
	 */
	public void setRunning(boolean running) {
		this.running = running;
		updateOutputStreams();
	}

	/**
	 * Before the connection closes, a connected serial link gets hiclose after a 100 ms pause; any
	 * failure is printed and does not stop the disconnect.
	 */
	@Override
	public void unconnectioning(IConnection<?> connection) {
		try {
			if (connection instanceof SerialConnection && connection.isConnected()) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				connection.send(this.hicloseCommand);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	String hicloseCommand = "hiclose\n";
	String regtoolQuery = "regtool\n";

	/**
	 * Sends the KO command from preferences and then runs checkRegtool, pausing 1 s afterwards. A
	 * failure of the first try starts up to maxRetries (4) more tries, stopping early when
	 * checkRegtool returns true. Their errors are printed, and nothing is thrown. An unconnected
	 * connection is left alone.
	 */
	public void resetConnection(SerialConnection conn) {
		boolean success = false;
		int count = UbootController.maxRetries;
		try {
			if (conn instanceof SerialConnection && conn.isConnected()) {
				sendKoCommand(conn, getKoCommand());
				success = checkRegtool(conn);
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			while (count-- > 0 && !success) {
				try {
					if (conn instanceof SerialConnection && conn.isConnected()) {
						sendKoCommand(conn, getKoCommand());
						success = checkRegtool(conn);
						Thread.sleep(1000);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	private String getKoCommand() {
		return HiToolPreferences.getKOCommand();
	}

	/**
	 * Send a KO command
	 */
	public void sendKoCommand(SerialConnection connection, String koCommand) throws IOException {
		// A missing preference means nothing is sent and the buffer is not cleared.
		if (koCommand == null)
			return;
		clearBuffer();
		try {
			logger.debug("command\t" + koCommand);
			ConsoleLogger.printInfo("Execute command:\t" + koCommand);
			connection.send(koCommand);
			try {
				// After 500 ms, whatever the device printed is shown as a warning; the reply is
				// not checked.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} finally {
			if (receivedBuffer.length() > 0) {
				ConsoleLogger.printlnWarning(receivedBuffer.toString());
			}
		}

	}

	/**
	 * Sends hiclose and regtool, then waits until regtool shows up in the
	 * received output.
	 */
	private boolean checkRegtool(SerialConnection connection) throws RemoteNoResponseException, IOException, TimeoutException {
		// hiclose is sent after a 1 s pause and its output stays in the buffer, so the regtool
		// search below also covers what hiclose printed.
		clearBuffer();
		ConsoleLogger.printInfo("Execute command:\t" + regtoolQuery);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		connection.send(this.hicloseCommand);
		logger.info("Sending command:\t" + hicloseCommand);
		ConsoleLogger.printInfo("Sending command:\t" + hicloseCommand);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		connection.send(regtoolQuery);
		logger.debug("Sending command:\t" + regtoolQuery);
		ConsoleLogger.printInfo("Sending command:\t" + regtoolQuery);
		int totalLen = receivedBuffer.length();
		int lastIndex = 0;
		int lastLineIndex = 0;
		int tempLineIndex = -1;
		List<String> lines = new ArrayList<String>();
		String tempLine = "";
		long start = System.currentTimeMillis();
		// Polls for up to shortTimeout (10 s) for a split line that contains "regtool" in any
		// case; the poll has no pause and does not check the monitor.
		while (System.currentTimeMillis() - start < shortTimeout) {
			if (receivedBuffer.length() > totalLen) {
				totalLen = receivedBuffer.length();
			}
			if (totalLen == lastIndex) {
				continue;
			}
			while ((tempLineIndex = receivedBuffer.indexOf("\r\n", lastLineIndex + 1)) > -1 && System.currentTimeMillis() - start < shortTimeout) {
				if (lastLineIndex == tempLineIndex || tempLineIndex == -1) {
					break;
				}
				tempLine = receivedBuffer.substring(lastLineIndex, tempLineIndex);
				lastLineIndex += tempLine.length();
				lines.add(tempLine);
				if (tempLine.toLowerCase().contains("regtool")) {
					ConsoleLogger.println(receivedBuffer.toString());
					return true;
				}
			}
		}
		// After the wait, an empty buffer gives RemoteNoResponseException. "regtool" anywhere in
		// the buffer, even on an unterminated last line, gives true, and anything else gives
		// TimeoutException.
		if (receivedBuffer.length() == 0) {
			throw new RemoteNoResponseException("Remote No Response");
		} else {
			String string = receivedBuffer.toString();
			ConsoleLogger.printlnWarning(string);
			if (string.toLowerCase().indexOf("regtool") == -1) {
				throw new TimeoutException("Timeout:\t" + receivedBuffer);
			}
			return true;
		}
	}

	public Job getJob() {
		return uBootJob;
	}

	/**
	 * Stores the job that cancelJob later cancels; running is tracked separately through the job
	 * callbacks.
	 */
	public void setJob(Job job) {
		uBootJob = job;
	}

}
