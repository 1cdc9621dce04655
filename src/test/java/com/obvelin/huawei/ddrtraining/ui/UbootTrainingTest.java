/*
 * Drives uboot training through CopyOfTrainingSettingView with kernel training off. The chosen
 * command and parameters run after the board restarts, and the console shows the board's training
 * block or its pressure rounds. Uboot followed by kernel training runs as two jobs. Edited
 * timeouts are checked too, along with a missing command and, when both trainings are ticked, any
 * command other than ddr training.
 */
package com.obvelin.huawei.ddrtraining.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvelin.connector.manager.ConnectionManager;

import unnamed.Messages;

public class UbootTrainingTest {

	@TempDir
	Path dir;
	CopyOfTrainingSettingView view;

	@BeforeEach
	public void setUp() {
		connect(boardData());
		view = (CopyOfTrainingSettingView) ui(() -> page().showView(CopyOfTrainingSettingView.class.getName()));
		tick(field(view, "ubootCheckbox"), true);
		tick(field(view, "kernelCheckbox"), false);
	}

	private void set(String text, String value) {
		run(() -> ((Text) field(view, text)).setText(value));
	}

	/** Starts the view's training and restarts the board, as the user does in the command view. */
	private String start(String command, String parameters, int job) throws Exception {
		run(() -> ((Combo) field(view, "ubootCommandCombo")).setText(command));
		set("ubootParamText", parameters);
		set("ubootTimeoutText", "5");
		// The mark is taken just before Start, so consoleSince sees only this run's output.
		String mark = mark();
		press(field(view, "startButton"));
		awaitConsole(mark, "Please restart the device in 15 seconds.");
		// The reboot has to come after the restart prompt, within the 15 seconds it allows.
		ConnectionManager.INSTANCE.getActiveConnection().send("reboot\n");
		// The caller passes the job count taken before Start, so this waits for the job created by
		// the press.
		assertTrue(awaitJob(job).isOK());
		return mark;
	}

	@Test
	public void ubootTrainingShowsTheBoardsTrainingBlock() throws Exception {
		String mark = start("ddr training", "-a", jobs());
		String console = consoleSince(mark);
		assertTrue(console.contains("Execute command:\tddr training -a"), console);
		assertTrue(console.contains("0x12060100: [0x00000004, 0x00000008] --> 0x00000006"), console);
		// Only the text after the last DDR Training: heading is searched, so the register line
		// must appear in the final block.
		assertTrue(console.substring(console.lastIndexOf("DDR Training:")).contains("0x12060208: [0x00000002, 0x00000007] --> 0x00000004"),
				console);
	}

	@Test
	public void timeoutsShortenedOrClearedWithBackspaceAreTheOnesUsed() {
		tick(field(view, "kernelCheckbox"), true);
		set("kernelTimeoutText", "12");
		set("ubootTimeoutText", "15");
		// The stored timeouts must follow each deletion, not only typed text.
		backspace(field(view, "ubootTimeoutText"));
		assertEquals(Integer.valueOf(1), field(view, "ubootTimeout"));
		backspace(field(view, "kernelTimeoutText"));
		assertEquals(Integer.valueOf(1), field(view, "kernelTimeout"));
		// A second backspace empties the kernel field, and kernelTimeout then reads 25, so an
		// empty field does not keep the last number.
		backspace(field(view, "kernelTimeoutText"));
		assertEquals(Integer.valueOf(25), field(view, "kernelTimeout"));
	}

	@Test
	public void ubootPressureLogsTheBoardsRounds() throws Exception {
		String mark = start("ddr pressure", "2", jobs());
		assertTrue(consoleSince(mark).contains("DDR pressure round 2"), consoleSince(mark));
	}

	@Test
	public void ubootThenKernelTraining() throws Exception {
		tick(field(view, "kernelCheckbox"), true);
		// The register file is copied into the temporary directory, so the kernel run writes only
		// to the copy.
		tick(field(view, "useDefaultCheckbox"), false);
		set("kernelTimeoutText", "1");
		set("regFileText", Files.copy(chipFile("reg_info.bin").toPath(), dir.resolve("reg_info.bin")).toString());
		set("resultFileText", dir.resolve("result.txt").toString());
		int job = jobs();
		String mark = start("ddr training", "", job);
		// The uboot part is job and the kernel part is job + 1, and the kernel part ends with a
		// Result dialog.
		dialog("Result");
		assertTrue(awaitJob(job + 1).isOK());
		assertTrue(consoleSince(mark).contains("HiTraining Result"));
	}

	@Test
	public void aMissingOrWrongCommandIsRefused() {
		int jobs = jobs();
		Button start = field(view, "startButton");
		// With no command selected, Start must warn about the missing command.
		run(() -> ((Combo) field(view, "ubootCommandCombo")).deselectAll());
		press(start);
		assertEquals(Messages.TrainingSettingView_SelectCommand, dialog(Messages.Warning).trim());
		tick(field(view, "kernelCheckbox"), true);
		// Index 1 is a command other than ddr training, which is not allowed when both trainings
		// are ticked.
		run(() -> ((Combo) field(view, "ubootCommandCombo")).select(1));
		press(start);
		assertEquals(Messages.TrainingSettingView_When_execute_both_kernel_and_uboot_training_the_uboot_command_should_be_DDR_TRAINING_only,
				dialog(Messages.Warning).trim());
		// Neither refusal started a job.
		assertEquals(jobs, jobs());
	}
}
