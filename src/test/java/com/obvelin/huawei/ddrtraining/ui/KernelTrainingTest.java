/*
 * Drives kernel training through the settings view against a connected board. The user's own
 * script writes a result file of OK and Fail rows and merges the best value into the register
 * file, while the default script prints only the bit-training report. Mistakes in the settings are
 * refused with warnings before any job starts, and Cancel stops a sweep and re-enables Start and
 * the command input. Each test turns the default script off and sets a one-second kernel timeout.
 */
package com.obvelin.huawei.ddrtraining.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Workbench.awaitConsole;
import static unnamed.Workbench.awaitJob;
import static unnamed.Workbench.backspace;
import static unnamed.Workbench.boardData;
import static unnamed.Workbench.chipFile;
import static unnamed.Workbench.connect;
import static unnamed.Workbench.consoleSince;
import static unnamed.Workbench.dialog;
import static unnamed.Workbench.field;
import static unnamed.Workbench.jobs;
import static unnamed.Workbench.mark;
import static unnamed.Workbench.page;
import static unnamed.Workbench.press;
import static unnamed.Workbench.run;
import static unnamed.Workbench.tick;
import static unnamed.Workbench.ui;
import static unnamed.Workbench.waitFor;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvelin.connector.manager.ConnectionManager;

import unnamed.Messages;
import unnamed.TrainingFiles;

public class KernelTrainingTest {

	@TempDir
	Path dir;
	TrainingSettingView view;

	@BeforeEach
	public void setUp() {
		connect(boardData());
		view = (TrainingSettingView) ui(() -> page().showView(TrainingSettingView.viewId));
		tick(field(view, "useDefaultCheckbox"), false);
		set("kernelTimeoutText", "1");
	}

	private void set(String text, String value) {
		run(() -> ((Text) field(view, text)).setText(value));
	}

	/**
	 * A null reg leaves the register field empty, so no register file is named.
	 */
	private void ownScript(File reg, File result) {
		set("scriptFileText", chipFile("config.xml").getPath());
		set("regFileText", reg == null ? "" : reg.getPath());
		set("resultFileText", result.getPath());
	}

	@Test
	public void theOwnScriptReportsTheRowsAndMergesTheBestValue() throws Exception {
		File reg = dir.resolve("reg_info.bin").toFile();
		Files.copy(chipFile("reg_info.bin").toPath(), reg.toPath());
		File result = dir.resolve("result.txt").toFile();
		ownScript(reg, result);
		int job = jobs();
		press(field(view, "startButton"));
		// The Result dialog names the result file by its absolute path.
		assertEquals(result.getAbsolutePath(), dialog("Result").trim());
		assertTrue(awaitJob(job).isOK());

		List<Integer> ok = new ArrayList<Integer>();
		List<Integer> fail = new ArrayList<Integer>();
		String best = null;
		// Each row is a value and OK or Fail separated by whitespace. The line starting with Best
		// gives the chosen value in its second cell.
		for (String line : Files.readAllLines(result.toPath())) {
			String[] cells = line.trim().split("\\s+");
			if (cells.length == 2 && cells[1].equals("OK")) {
				ok.add(Integer.valueOf(cells[0]));
			} else if (cells.length == 2 && cells[1].equals("Fail")) {
				fail.add(Integer.valueOf(cells[0]));
			} else if (cells[0].equals("Best")) {
				best = cells[1];
			}
		}
		assertEquals(List.of(4, 5, 6, 7, 8), ok);
		assertEquals(List.of(9), fail);
		// The best value is the middle of the OK run, taking the lower middle when the count is
		// even. Here the five rows 4 to 8 give index (5-1)/2 = 2, which is value 6.
		assertEquals(String.valueOf(ok.get((ok.size() - 1) / 2)), best);
		// The register file holds little-endian records, each an address followed by a value. The
		// first record's address is 0x12060100, and its value must now equal the best value.
		ByteBuffer records = ByteBuffer.wrap(Files.readAllBytes(reg.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(0x12060100, records.getInt(0));
		assertEquals(Integer.parseInt(best), records.getInt(4));
	}

	@Test
	public void theDefaultScriptPrintsTheBitTrainingReportOnly() throws Exception {
		tick(field(view, "useDefaultCheckbox"), true);
		// The demo chip's result file is read before and after the run, so the default script must
		// leave it byte for byte the same.
		File result = TrainingFiles.getResultFile("demo");
		byte[] before = Files.readAllBytes(result.toPath());
		String mark = mark();
		int job = jobs();
		press(field(view, "startButton"));
		assertTrue(awaitJob(job).isOK());
		// Waits for the report's DM line before reading the console text since the mark.
		awaitConsole(mark, "DM:\t5");
		String report = consoleSince(mark);
		assertTrue(report.contains("BitTraining Result") && report.contains("MaxRegister:\tWDQS"), report);
		assertTrue(report.contains("MaxValue:\t7"), report);
		assertArrayEquals(before, Files.readAllBytes(result.toPath()));
	}

	@Test
	public void aTimeoutShortenedWithBackspaceIsTheOneUsed() {
		set("kernelTimeoutText", "12");
		backspace(field(view, "kernelTimeoutText"));
		// Deleting the last digit of 12 must leave the stored kernelTimeout at 1, so the stored
		// value follows Backspace edits as well as typing.
		assertEquals(Integer.valueOf(1), field(view, "kernelTimeout"));
	}

	@Test
	public void mistakesAreRefusedBeforeAnyJob() throws Exception {
		// The job count taken first must still match at the end, which shows that no mistake
		// started a job.
		int jobs = jobs();
		Button start = field(view, "startButton");
		set("scriptFileText", "");
		press(start);
		assertEquals(Messages.TrainingSettingView_SelectScriptFile, dialog(Messages.Warning).trim());
		set("scriptFileText", dir.resolve("missing.xml").toString());
		press(start);
		assertTrue(dialog(Messages.Warning).contains(Messages.TrainingSettingView_ConfigFileDoesnotExist));
		// The directory itself is given as the register file, and it must be refused as a
		// directory.
		ownScript(dir.toFile(), dir.resolve("result.txt").toFile());
		press(start);
		assertEquals(Messages.TrainingSettingView_RegFileIsDirectory, dialog(Messages.Warning).trim());
		Path invalid = dir.resolve("invalid.xml");
		// The warning for this script must name 'commands', which the script does not contain.
		Files.writeString(invalid, "<training><loops/></training>");
		set("regFileText", "");
		set("scriptFileText", invalid.toString());
		press(start);
		String warning = dialog(Messages.Warning);
		assertTrue(warning.contains(Messages.TrainingSettingView_InvalidFile) && warning.contains("'commands'"), warning);
		ownScript(null, dir.resolve("result.txt").toFile());
		// With a valid script in place, the connection is dropped last, so the missing connection
		// is the only mistake left.
		run(() -> ConnectionManager.INSTANCE.disconnect(false));
		press(start);
		assertEquals(Messages.NoConnectionFound, dialog(Messages.Warning).trim());
		assertEquals(jobs, jobs());
	}

	@Test
	public void cancelStopsTheSweepAndGivesBackStartAndTheCommandInput() throws Exception {
		ExecuteCommandView commands = (ExecuteCommandView) ui(() -> page().showView(ExecuteCommandView.CLASS_NAME));
		Text input = field(commands, "commandText");
		Button start = field(view, "startButton");
		File result = dir.resolve("result.txt").toFile();
		ownScript(null, result);
		String mark = mark();
		int job = jobs();
		press(start);
		// The end of the first report shows that the sweep is running, and by then Start and the
		// command input must be disabled.
		awaitConsole(mark, "Training Result End");
		waitFor(() -> !ui(() -> input.isEnabled()), "the command input disabled");
		assertFalse(ui(() -> start.isEnabled()));
		press(field(view, "cancelButton"));
		awaitJob(job);
		// A cancelled training still shows the Result dialog.
		dialog("Result");
		waitFor(() -> ui(() -> start.isEnabled() && input.isEnabled()), "Start and the command input enabled");
		// the sweep stopped before it reached the values that crash the board
		String report = Files.readString(result.toPath());
		assertTrue(report.contains("OK") && !report.contains("Fail"), report);
	}
}
