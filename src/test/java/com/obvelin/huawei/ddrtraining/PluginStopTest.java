/*
 * Checks that stopping the plug-in's bundle sends the board a close command. It captures the
 * active connection's output, stops the bundle and waits for the board's echo, then restarts the
 * bundle whatever happened.
 */
package com.obvelin.huawei.ddrtraining;

import static unnamed.Workbench.boardData;
import static unnamed.Workbench.connect;
import static unnamed.Workbench.waitFor;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;
import org.obvelin.connector.manager.ConnectionManager;
import org.osgi.framework.Bundle;

/** Runs last: the plug-in is stopped and started again. */
public class PluginStopTest {

	@Test
	public void stoppingThePlugInSendsHicloseToTheBoard() throws Exception {
		connect(boardData());
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// The stream is attached before the stop, so the echo cannot arrive unseen.
		ConnectionManager.INSTANCE.getActiveConnection().addOutputStream(line);
		Bundle bundle = Activator.getDefault().getBundle();
		bundle.stop();
		try {
			waitFor(() -> line.toString().contains("hiclose\r\n"), "hiclose echoed by the board");
		} finally {
			bundle.start();
		}
	}
}
