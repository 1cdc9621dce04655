/*
 * Checks the register arithmetic: choosing the best row of a sweep, reading and merging bit
 * fields, writing a value into a little-endian register file, and formatting and looking up
 * addresses.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.obvelin.exceptions.InvalidHexStringException;

public class RegisterUtilTest {

	@Test
	public void theBestRowIsTheMiddleOfTheLongestRunBetweenFails() {
		// The OK runs are row 2 alone and rows 4 to 7. The longer run has four rows, and its
		// middle at index (4-1)/2 = 1 is row 5.
		String[][] rows = { { "1", "Fail" }, { "2", "OK" }, { "3", "Fail" }, { "4", "OK" }, { "5", "OK" }, { "6", "OK" },
				{ "7", "OK" } };
		assertArrayEquals(new String[] { "5", "OK" }, RegisterUtil.selectBestValues(rows));
		// With no OK row, or no rows at all, the result is an empty array.
		assertEquals(0, RegisterUtil.selectBestValues(new String[][] { { "1", "Fail" } }).length);
		assertEquals(0, RegisterUtil.selectBestValues(new String[][] { { "1", "Fail" }, { "2", "Fail" } }).length);
		assertEquals(0, RegisterUtil.selectBestValues(new String[0][]).length);
	}

	@Test
	public void theCenterIsTheMiddleOfTheTrailingOkRun() {
		// The trailing OK run is row 3 alone, so its center is index 2. With no OK row the answer
		// is -1.
		assertEquals(2, RegisterUtil.findCenterIndex(new String[][] { { "1", "Fail" }, { "2", "Fail" }, { "3", "OK" } }));
		assertEquals(-1, RegisterUtil.findCenterIndex(new String[][] { { "1", "Fail" }, { "2", "Fail" }, { "3", "Fail" } }));
	}

	@Test
	public void bitFieldsAreReadAndMergedInTheirOwnBits() {
		// Bits 2 to 5 of 240 (11110000) are 1100. Replacing them with 6 (0110) gives 11011000,
		// which is 216.
		assertEquals(216, RegisterUtil.replaceBits(2, 5, 240, 6));
		Register low = new Register("A", "0x12060300", 0, 3);
		low.setTotalValue(0xAC);
		assertEquals(0xC, low.getInitialValue());
		low.setBestValue(3);
		Register high = new Register("B", "0x12060300", 4, 7);
		high.setTotalValue(0xAC);
		high.setBestValue(9);
		// Low puts 3 in bits 0 to 3 and high puts 9 in bits 4 to 7. Together they cover the whole
		// byte of 0xAC and merge into one word, 0x93.
		assertEquals(Integer.valueOf(0x93), RegisterUtil.computeBestValues(List.of(low, high)).get("0x12060300"));
	}

	@Test
	public void registersWithoutADefinitionOrAValidAddressAreLeftOutOfTheMerge() {
		Loop loop = new Loop();
		loop.getRegisterNames().add("DQ9");
		// A loop naming DQ9 without a register definition contributes nothing.
		assertTrue(RegisterUtil.computeBestValues(RegisterUtil.collectRegisters(List.of(loop))).isEmpty());
		Register low = new Register("A", "0x12060300", 0, 3);
		low.setTotalValue(0xAC);
		low.setBestValue(3);
		Register invalid = new Register("B", "0x1206030G", 0, 3);
		invalid.setBestValue(9);
		// The register whose address contains a G is skipped, so 0xAC keeps its high nibble A and
		// takes 3 in the low one, giving 0xA3.
		assertEquals(Integer.valueOf(0xA3), RegisterUtil.computeBestValues(List.of(low, invalid)).get("0x12060300"));
	}

	@Test
	public void aRegFileRecordIsFoundByItsLittleEndianAddress() throws Exception {
		byte[] data = new byte[48];
		// Records are eight bytes, an address followed by a value. An address at offset 16 puts
		// its value at offset 20.
		System.arraycopy(RegisterUtil.toLittleEndianBytes(0x12060100L, 4), 0, data, 16, 4);
		assertTrue(RegisterUtil.writeValueAtAddress(data, "0x12060100", 0x1234));
		assertEquals(0x1234, RegisterUtil.fromLittleEndianBytes(java.util.Arrays.copyOfRange(data, 20, 24)));
		// An address that matches no record is reported with false.
		assertFalse(RegisterUtil.writeValueAtAddress(data, "0x12060400", 6));
		System.arraycopy(RegisterUtil.toLittleEndianBytes(0x12060400L, 4), 0, data, 32, 4);
		assertTrue(RegisterUtil.writeValueAtAddress(data, "0x12060400", 6));
		assertEquals(6, RegisterUtil.fromLittleEndianBytes(java.util.Arrays.copyOfRange(data, 36, 40)));
	}

	@Test
	public void addressesAreNormalisedAndReadFromTheLowestUnset() throws Exception {
		// 1a is upper-cased, zero-padded to eight digits and prefixed with 0x.
		assertEquals("0x0000001A", RegisterUtil.formatAddress("1a", true));
		// Nine hex digits are too many and throw.
		assertThrows(InvalidHexStringException.class, () -> RegisterUtil.hexToLong("0x123456789"));
		AddressValueStore store = new AddressValueStore();
		store.putValue("0x12060108", null);
		store.putValue("12060100", "5");
		store.putValue("0x12060104", null);
		// Null values count as unset, and addresses written with and without 0x match. Of the
		// unset 0x12060104 and 0x12060108, the lower one is returned.
		assertEquals("0x12060104", store.findFirstUnsetAddress());
		assertEquals("0x00000005", store.getValue("0x12060100"));
	}
}
