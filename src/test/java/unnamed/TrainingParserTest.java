/*
 * Checks TrainingParser against the demo chip's two shipped scripts and against tiny scripts
 * written to a temporary folder. The first test reads a byte-mode and a bit-mode script through
 * Workbench.chipFile and checks commands, loops, register names and the limits of register groups.
 * The second builds one-loop, one-group scripts with load, each broken in a single place, and
 * expects the matching exception type, most with a message that quotes the offending element,
 * attribute or register.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Workbench.chipFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TrainingParserTest {

	/**
	 * JUnit creates a fresh folder for each test and removes it afterwards; every load call
	 * overwrites script.xml in it.
	 */
	@TempDir
	Path dir;

	@Test
	public void theShippedScriptsAreAByteAndABitTraining() throws Exception {
		Training bytes = TrainingParser.loadTraining(chipFile("config.xml"));
		assertTrue(bytes.isByteTraining());
		assertEquals(Arrays.asList("./watchdog.bin"), bytes.getCommands());
		Loop loop = bytes.getLoopBlocks().get(0).getLoops().get(0);
		assertEquals(Arrays.asList("WDQS"), loop.getRegisterNames());
		List<RegisterGroup> groups = loop.getGroups().get(0).getRegisterGroups();
		// Only the first group carries a minimum; the second and third report -1.
		assertEquals(Arrays.asList(4, -1, -1), Arrays.asList(groups.get(0).getMinValue(), groups.get(1).getMinValue(), groups.get(2).getMinValue()));
		assertTrue(groups.get(1).isInitValue() && groups.get(1).getRegisters().isEmpty());
		assertFalse(groups.get(0).isSequence());
		assertEquals(12, groups.get(2).getMaxValue());

		// The bit-mode script is checked by block and loop, as its loops name a main register and
		// the block a max register.
		Training bits = TrainingParser.loadTraining(chipFile("config_write7.xml"));
		assertFalse(bits.isByteTraining());
		LoopBlock block = bits.getLoopBlocks().get(0);
		assertEquals("WDQS", block.getMaxRegister());
		assertEquals("DQ1", block.getLoops().get(1).getMainRegister());
		assertEquals(6, block.getLoops().get(0).getGroups().get(0).getRegisterGroups().get(0).getDefaultValue());
	}

	@Test
	public void invalidScriptsAreRefused() throws Exception {
		// One well-formed register, reused so that each bad script differs from a valid one only
		// in the part under test.
		String register = "<register address=\"0x12060204\" name=\"DQ0\" start=\"0\" end=\"7\"/>";
		// A register group with no register element inside must be refused by name.
		Exception missing = assertThrows(ElementNotFoundException.class,
				() -> load("", "", "<registergroup sequence=\"true\" maxvalue=\"9\"/>"));
		assertTrue(missing.getMessage().contains("'register'"), missing.getMessage());
		// An empty sequence attribute counts as an invalid value, not as absent.
		Exception empty = assertThrows(InvalidAttributeValueException.class,
				() -> load("", "", "<registergroup sequence=\"\" maxvalue=\"9\">" + register + "</registergroup>"));
		assertTrue(empty.getMessage().contains("'sequence'"), empty.getMessage());
		// A sequence group that also sets minvalue is refused; only the broad AppException type is
		// asserted.
		assertThrows(AppException.class,
				() -> load("", "", "<registergroup sequence=\"true\" maxvalue=\"9\" minvalue=\"1\">" + register + "</registergroup>"));
		// In bit mode the loop's key must name a register it defines; here only DQ0 exists, so DQ9
		// is rejected.
		Exception key = assertThrows(UndefinedRegisterException.class,
				() -> load(" mode=\"bit\"", " key=\"DQ9\"", "<registergroup sequence=\"true\" maxvalue=\"9\">" + register + "</registergroup>"));
		assertTrue(key.getMessage().contains("'DQ9'"), key.getMessage());
	}

	/**
	 * mode and key are spliced in as raw attribute text, so each must be empty or start with a
	 * space; for example load(" mode=\"bit\"", " key=\"DQ9\"", group) writes <training mode="bit">
	 * and <loop description="Loop1, DQ0" key="DQ9">.
	 */
	private Training load(String mode, String key, String registerGroup) throws Exception {
		Path script = dir.resolve("script.xml");
		Files.writeString(script, "<training" + mode + "><commands><command value=\"./watchdog.bin\"/></commands><loops>"
				+ "<loop description=\"Loop1, DQ0\"" + key + "><group>" + registerGroup + "</group></loop></loops></training>");
		return TrainingParser.loadTraining(script.toFile());
	}
}
