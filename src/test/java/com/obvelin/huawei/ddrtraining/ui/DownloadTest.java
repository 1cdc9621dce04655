/*
 * Checks the watchdog download that comes before a training when auto download is on. The board
 * must receive the chip's watchdog file and the typed network settings, those settings are kept as
 * preferences, and the TFTP service stops afterwards. A chip without a watchdog file must be
 * refused with a warning before any job starts. Each test begins with the default script, a
 * one-second kernel timeout and auto download ticked, and the boxes are cleared again afterwards.
 */
package com.obvelin.huawei.ddrtraining.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Workbench.awaitConsole;
import static unnamed.Workbench.awaitJob;
import static unnamed.Workbench.boardData;
import static unnamed.Workbench.connect;
import static unnamed.Workbench.devices;
import static unnamed.Workbench.dialog;
import static unnamed.Workbench.field;
import static unnamed.Workbench.jobs;
import static unnamed.Workbench.mark;
import static unnamed.Workbench.page;
import static unnamed.Workbench.press;
import static unnamed.Workbench.run;
import static unnamed.Workbench.tick;
import static unnamed.Workbench.type;
import static unnamed.Workbench.ui;
import static unnamed.Workbench.waitFor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvelin.host.Board;
import org.obvelin.tftp.hitool.TFTPService;

import com.obvelin.huawei.platform.api.chips.Chip;

import unnamed.Messages;
import unnamed.TrainingFiles;
import unnamed.TrainingPreferences;

public class DownloadTest {

	/**
	 * JUnit gives each test a fresh directory, which here holds the edited board data.
	 */
	@TempDir
	Path dir;
	TrainingSettingView view;

	@BeforeEach
	public void setUp() {
		view = (TrainingSettingView) ui(() -> page().showView(TrainingSettingView.viewId));
		tick(field(view, "useDefaultCheckbox"), true);
		run(() -> ((Text) field(view, "kernelTimeoutText")).setText("1"));
		tick(field(view, "autoDownloadCheckbox"), true);
	}

	@AfterEach
	public void tearDown() {
		tick(field(view, "configBoardCheckbox"), false);
		tick(field(view, "autoDownloadCheckbox"), false);
	}

	@Test
	public void theBoardFetchesTheWatchdogFileBeforeTheTraining() throws Exception {
		List<String> data = Files.readAllLines(boardData().toPath());
		data.removeIf(line -> line.startsWith("file"));
		Board board = connect(Files.write(dir.resolve("board.txt"), data).toFile());
		tick(field(view, "configBoardCheckbox"), true);
		type(field(view, "ipAddressField"), "192.168.1.10");
		type(field(view, "subnetMaskField"), "255.255.255.0");
		type(field(view, "gatewayField"), "192.168.1.1");
		// mark and jobs record the console position and the job count now, so the awaits below
		// match only output and jobs from this press.
		String mark = mark();
		int job = jobs();
		press(field(view, "startButton"));
		awaitConsole(mark, "Watchdog enabled");
		// Cancel is pressed once the watchdog is enabled, so the training itself is never awaited
		// and only the download is checked.
		press(field(view, "cancelButton"));
		awaitJob(job);
		assertArrayEquals(Files.readAllBytes(TrainingFiles.getWatchdogFile("demo").toPath()), board.getFile("watchdog.bin"));
		assertEquals("192.168.1.10 255.255.255.0 192.168.1.1", board.getNetwork());
		assertEquals(List.of("192.168.1.10", "255.255.255.0", "192.168.1.1"), List.of(TrainingPreferences.getDownloadIpAddress(),
				TrainingPreferences.getDownloadNetmask(), TrainingPreferences.getDownloadGateway()));
		// The TFTP service shuts down after the job has ended, so this waits instead of asserting
		// at once.
		waitFor(() -> !TFTPService.TFTP.isStart(), "the TFTP service shut down");
	}

	@Test
	public void aChipWithoutWatchdogFileIsRefused() {
		// The chip directory is left empty, so it has no watchdog file.
		new File(TrainingFiles.resourcesDir, "test-nowatchdog").mkdirs();
		run(() -> devices().setCurrentChip(new Chip("test-nowatchdog")));
		try {
			int jobs = jobs();
			press(field(view, "startButton"));
			String warning = dialog(Messages.Warning);
			assertTrue(warning.contains("test-nowatchdog") && warning.contains(TrainingFiles.watchdogFileName), warning);
			// An unchanged job count and an idle TFTP service show that the refusal came before
			// any job or download began.
			assertEquals(jobs, jobs());
			assertFalse(TFTPService.TFTP.isStart());
		} finally {
			run(() -> devices().setCurrentChip(new Chip("demo")));
		}
	}
}
