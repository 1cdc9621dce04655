/*
 * Checks that the settings view's file fields follow the current chip. A copied chip directory
 * fills the script and register fields and reports the missing default script. An empty chip
 * clears the script field, and switching back to demo restores the demo files.
 */
package com.obvelin.huawei.ddrtraining.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static unnamed.Workbench.chipFile;
import static unnamed.Workbench.devices;
import static unnamed.Workbench.field;
import static unnamed.Workbench.page;
import static unnamed.Workbench.run;
import static unnamed.Workbench.ui;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.obvelin.huawei.platform.api.chips.Chip;

import unnamed.Messages;
import unnamed.TrainingFiles;

public class ChipChangeTest {

	@Test
	public void theFieldsFollowTheChipTheUserWorksOn() throws Exception {
		TrainingSettingView view = (TrainingSettingView) ui(() -> page().showView(TrainingSettingView.viewId));
		File chip = new File(TrainingFiles.resourcesDir, "test-chip2").getAbsoluteFile();
		// The chip directory is made under the resources directory, where the view finds the
		// per-chip config.xml and reg_info.bin.
		chip.mkdirs();
		Files.copy(chipFile("config.xml").toPath(), new File(chip, "config.xml").toPath());
		Files.copy(chipFile("reg_info.bin").toPath(), new File(chip, "reg_info.bin").toPath());
		try {
			run(() -> devices().setCurrentChip(new Chip("test-chip2")));
			assertEquals(new File(chip, "config.xml").getPath(), text(view, "scriptFileText"));
			assertEquals(new File(chip, "reg_info.bin").getPath(), text(view, "regFileText"));
			assertEquals(NLS.bind(Messages.TrainingSettingView_Cannot_Find_DefaultFile, "config_write7.xml"), text(view, "defaultScriptText"));
			run(() -> devices().setCurrentChip(new Chip("test-empty")));
			assertEquals("", text(view, "scriptFileText"));
		} finally {
			// Restored in finally so that later tests always see the demo chip, even when an
			// assertion fails.
			run(() -> devices().setCurrentChip(new Chip("demo")));
		}
		assertEquals(chipFile("config.xml").getPath(), text(view, "scriptFileText"));
	}

	private static String text(TrainingSettingView view, String name) {
		return ui(() -> ((Text) field(view, name)).getText());
	}
}
