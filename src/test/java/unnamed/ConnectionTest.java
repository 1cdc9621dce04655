/*
 * Checks two connection behaviours. With the serialData switch set while connecting, board output
 * is written to SerialData.txt. A connection lost during a training shows a warning and cancels
 * the job, leaving no reboot message in the console.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static unnamed.Workbench.awaitConsole;
import static unnamed.Workbench.awaitJob;
import static unnamed.Workbench.boardData;
import static unnamed.Workbench.chipFile;
import static unnamed.Workbench.connect;
import static unnamed.Workbench.consoleSince;
import static unnamed.Workbench.dialog;
import static unnamed.Workbench.jobs;
import static unnamed.Workbench.mark;
import static unnamed.Workbench.run;
import static unnamed.Workbench.waitFor;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.obvelin.connector.manager.ConnectionManager;

public class ConnectionTest {

	@Test
	public void withTheSwitchOnTheSerialDataGoesToAFile() throws Exception {
		File serialData = new File("SerialData.txt");
		// The property is read when connecting, so it is set only around connect and cleared
		// afterwards, leaving other tests unaffected.
		System.setProperty("ddrtraining.serialData", "true");
		try {
			connect(boardData());
		} finally {
			System.clearProperty("ddrtraining.serialData");
		}
		ConnectionManager.INSTANCE.getActiveConnection().send("himd.l 0x12060200\n");
		// The file may not exist yet or may be partly written, so read returns empty on any
		// failure and the wait simply tries again.
		waitFor(() -> serialData.exists() && read(serialData).contains("0000: 00000005 00000003 00000004 00000000"), "the dump in SerialData.txt");
	}

	private static String read(File file) {
		try {
			return Files.readString(file.toPath());
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void aLostConnectionCancelsTheTrainingWithAWarning() throws Exception {
		// the user works in the window, which a dialog closed before leaves inactive under Xvfb
		run(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().forceActive());
		connect(boardData());
		RunConfig run = new RunConfig();
		run.setTraining(TrainingParser.loadTraining(chipFile("config.xml")));
		String mark = mark();
		int job = jobs();
		// runTraining is called directly, without the view, using the demo chip's script loaded
		// into a RunConfig.
		run(() -> TrainingController.instance.runTraining(run, null, false, false, 1000));
		awaitConsole(mark, "to set:");
		waitFor(() -> UbootController.instance.isRunning(), "the training running");
		// Display.asyncExec runs the disconnect later on the UI thread, so this thread stays free
		// to answer the warning dialog it raises.
		Display.getDefault().asyncExec(() -> ConnectionManager.INSTANCE.disconnect(true));
		assertEquals(Messages.Connection_interrupted_training_will_be_cancelled, dialog(Messages.Warning).trim());
		awaitJob(job);
		// After the cancel, the uboot controller must hold no job.
		assertNull(UbootController.instance.getJob());
		assertFalse(consoleSince(mark).contains(ConsoleMessages.deviceRebootedMessage));
	}
}
