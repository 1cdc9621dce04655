package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.obvelin.exceptions.InvalidHexStringException;

public class RegisterUtil {
	static Logger LOG = LogManager.getLogger(RegisterUtil.class);

	public final static String HEX_PREFIX = "0x";

	/**
	 * Both patterns allow 1 to 8 hex digits, so every accepted value fits in 32 bits and parses
	 * into a long without overflow or sign.
	 */
	private static Pattern hexWithPrefixPattern = Pattern.compile("0x[0-9a-fA-F]{1,8}");
	private static Pattern hexPattern = Pattern.compile("[0-9a-fA-F]{1,8}");

	/**
	 * Example: "0xFF" and "ff" both give 255, and "FFFFFFFF" gives 4294967295.
	 */
	public static long hexToLong(String hexString) throws InvalidHexStringException {

		return Long.parseLong(normalizeHex(hexString), 16);

	}

	public static String reverseString(String binary) {
		StringBuilder sb = new StringBuilder(binary);
		return sb.reverse().toString();
	}

	/**
	 * Reverses so that index 0 holds bit 0, then pads zeros on the high end. Example: "101" with 5
	 * gives "10100". Longer input is never cut.
	 */
	public static String reverseAndPad(String binary, int newlength) {
		StringBuilder sb = new StringBuilder(binary);
		sb = sb.reverse();
		while (sb.length() < newlength) {
			sb.append("0");
		}
		return sb.toString();
	}

	/**
	 * Reads the bits [bitStart, bitEnd] of the register's total value.
	 */
	public static int readRegisterValue(Register registerModel) {
		// Example: total 44 (101100) with bits [2, 3] is reversed and padded to "001101", the
		// substring is "11", and the result is 3.
		int initialValue = registerModel.getTotalValue();

		String binary = Integer.toBinaryString(initialValue);

		int bitStart = registerModel.getBitStart();
		int bitEnd = registerModel.getBitEnd();

		// Padding to bitEnd + 1 keeps the substring in range when the value has fewer significant
		// bits than bitEnd.
		String revert = RegisterUtil.reverseAndPad(binary, bitEnd + 1);
		String value = revert.substring(bitStart, bitEnd + 1);

		value = RegisterUtil.reverseString(value);

		return Integer.parseInt(value, 2);
	}

	/**
	 * @param hexString
	 * @return the valid hex string without the `0x` prefix.
	 * @throws InvalidHexStringException
	 */
	public static String normalizeHex(String hexString) throws InvalidHexStringException {
		// The bare form is tried first; only a lowercase "0x" prefix is accepted, and more than 8
		// digits throws.
		if (hexPattern.matcher(hexString).matches()) {
			return hexString;
		} else if (hexWithPrefixPattern.matcher(hexString).matches()) {
			return hexString.substring(2);
		} else {
			throw new InvalidHexStringException("Invalid Hex String'" + hexString + "' ");
		}

	}

	/**
	 * Registers are concatenated in loop order; duplicates across loops are kept.
	 */
	public static List<Register> collectRegisters(List<Loop> loopList) {
		List<Register> registers = new ArrayList<>();
		for (Loop loop : loopList) {
			registers.addAll(getLoopRegisters(loop));
		}
		return registers;
	}

	/**
	 * Names without a register are left out, a register whose name is not listed comes after the
	 * listed ones, and for a repeated name the last register wins.
	 */
	public static List<Register> getLoopRegisters(Loop loop) {
		List<Register> tempList = new ArrayList<>();

		LinkedHashMap<String, Register> mapping = new LinkedHashMap<>();
		// add all registers in name order.
		for (String name : loop.getRegisterNames()) {
			mapping.put(name, null);
		}
		// fill with register already setup in system
		for (Register registerModel : loop.getRegisters()) {
			// Putting an existing key again keeps its original position in the LinkedHashMap.
			mapping.put(registerModel.getName(), registerModel);
		}
		// return all registers.
		Set<String> keySet = mapping.keySet();
		for (String key : keySet) {
			if (mapping.get(key) != null) {
				tempList.add(mapping.get(key));
			}
		}
		return tempList;
	}

	/**
	 * Make the hex address format to fill with 0 to 8 length, with "0x" prefix or
	 * not.
	 * 
	 * @param hexString
	 * @param withPrefix
	 * @return
	 * @throws InvalidHexStringException
	 */
	public static String formatAddress(String hexString, boolean withPrefix) throws InvalidHexStringException {
		// Normalizing caps the digits at 8, so padding never truncates. Example: "0x1a" with
		// prefix gives "0x0000001A".
		hexString = normalizeHex(hexString);
		hexString = leftPadHex(hexString, 8);

		String upperCase = hexString.toUpperCase();
		if (withPrefix) {
			return addHexPrefix(upperCase);
		} else {
			return upperCase;
		}

	}

	public static String addHexPrefix(String hexString) {
		// Only a lowercase prefix is recognized.
		if (!hexString.startsWith("0x")) {
			return "0x" + hexString;
		} else {
			return hexString;
		}
	}

	public static String leftPadHex(String hex, int len) {
		// Input longer than len is returned unchanged.
		if (hex.length() == len) {
			return hex;
		}

		StringBuilder sb = new StringBuilder(hex);
		while (sb.length() < len) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	public static String offsetAddress(String minAddress, int i) throws InvalidHexStringException {
		// The result is lowercase with no prefix or padding. Example: "0x10" and 4 give "14".
		long address = hexToLong(minAddress) + i;

		return Long.toHexString(address);
	}

	/**
	 * @param receivedLines
	 * @return Values String. Lower case hex string.
	 */
	public static List<String> parseReceivedLines(List<String> receivedLines) {
		if (receivedLines.isEmpty()) {
			return Collections.emptyList();
		}
		// A single line containing "himd.l" switches the whole list to the short label format.
		boolean isHimdL = false;
		for (String string : receivedLines) {
			if (string.indexOf("himd.l") > -1) {
				isHimdL = true;
			}
		}
		if (isHimdL) {
			return parseDumpLinesShort(receivedLines);
		} else {
			return parseDumpLines(receivedLines);
		}

	}

	/**
	 * Current best value for each register.
	 * 
	 * @param allRegisters
	 * @return <address formatted, Value int>
	 */
	public static HashMap<String, Integer> computeBestValues(List<Register> allRegisters) {
		// The first pass seeds each address with the total value of the first register found
		// there. Addresses that fail to parse are left out.
		HashMap<String, Integer> mappings = new HashMap<>();
		for (Register registerModel : allRegisters) {

			// initialize the address->full value map
			try {
				String address = formatAddress(registerModel.getAddress(), true);
				if (mappings.containsKey(address)) {
					continue;
				} else {
					mappings.put(address, registerModel.getTotalValue());
				}
			} catch (InvalidHexStringException e) {
				e.printStackTrace();
			}
		}

		ConsoleLogger.printlnInfo("");

		String address = null;
		// merge registers
		for (Register registerModel : allRegisters) {
			// skip registers without a best value
			int bestValue = registerModel.getBestValue();
			// -1 marks a register without a best value; its address keeps the seeded bits.
			if (bestValue == -1) {
				String mess = "[Warn] Best Value is -1 \t" + registerModel.getName() + "\t" + "[" + registerModel.getBitStart() + ", "
						+ registerModel.getBitEnd() + "] " + "@" + registerModel.getAddress();
				ConsoleLogger.printlnWarning(mess);
				LOG.debug(mess);
				continue;
			}
			try {
				address = formatAddress(registerModel.getAddress(), true);
			} catch (InvalidHexStringException e) {
				LOG.debug(e);
				e.printStackTrace();
				continue;
			}
			// Fields of the same address are merged one after another into the same word, so each
			// best value only overwrites its own bit range.
			Integer value = mappings.get(address);

			// replace the register's bits with the best value
			value = replaceBits(registerModel.getBitStart(), registerModel.getBitEnd(), value, bestValue);
			mappings.put(address, value);
		}
		return mappings;
	}

	/**
	 * bytes in Little Endian. Read bytes to a long a value. The bytes appear in
	 * reverse order.
	 * 
	 * @param bytes
	 * 
	 * @return the value of bytes as long
	 */
	public static long fromLittleEndianBytes(byte[] bytes) {

		// Example: {0x78, 0x56, 0x34, 0x12} gives 0x12345678. The & 0xFF keeps negative bytes from
		// sign-extending.
		long result = 0;

		for (int i = 0; i < bytes.length; i++) {
			result += (long) (bytes[i] & 0xFF) << (i * 8);
		}

		return result;
	}

	/**
	 * Writes the lowest byteLength bytes of the value in little endian order.
	 */
	public static byte[] toLittleEndianBytes(long parseLong, int byteLength) {
		// Example: 0x12345678 with length 4 gives {0x78, 0x56, 0x34, 0x12}; higher bytes are
		// dropped.
		byte[] data = new byte[byteLength];

		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) ((parseLong >> (i * 8)) & 0xFF);
		}
		return data;
	}

	public static void applyBestValues(RunConfig runConfig) {

		// A missing run config, training or loop block list makes this a no-op.
		if (runConfig == null) {
			return;
		}
		Training training = runConfig.getTraining();
		if (training == null) {
			return;
		}
		List<LoopBlock> loopsList = training.getLoopBlocks();
		if (loopsList == null || loopsList.size() == 0) {
			return;
		}
		for (LoopBlock loops : loopsList) {
			for (Loop loop : loops.getLoops()) {
				applyLoopBestValues(loop);
			}
		}
	}

	/**
	 * Merges the best values into the register file and writes it back.
	 * 
	 * @param filePath
	 * @param runConfig
	 * @throws Exception
	 */
	public static void mergeIntoRegFile(String filePath, RunConfig runConfig) throws Exception {

		// The file is read once, patched in memory for every loop block in order, and written back
		// once, so a later block overwrites an earlier one at the same address.
		File file = new File(filePath);
		FileInputStream in = null;

		byte[] data = new byte[0];
		try {
			in = new FileInputStream(file);
			// Read the whole file
			int available = in.available();
			data = new byte[available];
			in.read(data);

		} catch (Exception e) {
			e.printStackTrace();
			ConsoleLogger.printlnWarning("Failed to read the Reg File\t" + e.getMessage());
			LOG.debug("Failed to read the Reg File\t", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}

		LOG.debug("Meraging the values to the Reg in the memory.");
		ConsoleLogger.printlnInfo("Meraging the values to the Reg in the memory.");

		// Compute the best values
		Training training = runConfig.getTraining();
		List<LoopBlock> loopsList = training.getLoopBlocks();
		for (int i = 0; i < loopsList.size(); i++) {
			String loopsPrefix = "Loops" + (i + 1) + ":";
			LOG.warn(loopsPrefix);
			ConsoleLogger.printlnWarning(loopsPrefix);
			List<Loop> loops = loopsList.get(i).getLoops();
			List<Register> allRegisters = RegisterUtil.collectRegisters(loops);

			HashMap<String, Integer> bestValues = RegisterUtil.computeBestValues(allRegisters);

			Set<String> keySet = bestValues.keySet();
			Integer value = null;
			for (String string : keySet) {
				// report the addresses that could not be written
				try {
					value = bestValues.get(string);
					boolean found = RegisterUtil.writeValueAtAddress(data, string, value);
					if (!found) {
						StringBuilder sb = new StringBuilder();
						sb.append("Address\t" + string + "\tnot found, the value will be :\t"
								+ (value == null ? "Unknown" : "0x" + Integer.toHexString(value)));
						LOG.warn(sb.toString());
						ConsoleLogger.printlnWarning(sb.toString());
					}

				} catch (InvalidHexStringException e) {
					LOG.warn(e);
					e.printStackTrace();
				}
			}
			// output the best values
			printBestValues(bestValues);
		}

		// Nothing is written back when the file could not be read or is empty.
		if (data.length == 0) {
			ConsoleLogger.printlnWarning("No data to save reg.bin");
			return;
		}
		// write to file
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
		} catch (Exception e) {
			e.printStackTrace();
			ConsoleLogger.printlnWarning("Failed to update the Reg File\t" + e.getMessage());
			LOG.warn("Failed to update the Reg File\t", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
	}

	/**
	 * HashMap order, so addresses print in no particular order.
	 */
	private static void printBestValues(HashMap<String, Integer> bestValues) {
		StringBuilder sb = new StringBuilder();

		sb.append("\r\n=============Best Values=====================");

		Set<String> keySet = bestValues.keySet();
		for (String address : keySet) {
			Integer integer = bestValues.get(address);
			sb.append("\r\n" + address + "\t=\t" + (integer == null ? "Unknown" : "0x" + Integer.toHexString(integer)));
		}
		sb.append("\r\n=============Best Values=====================");

		LOG.warn(sb.toString());
		ConsoleLogger.printlnWarning(sb.toString());

	}

	/**
	 * Find the center index of the trailing run of `OK` rows in result. If the
	 * run has an even length, the left one is selected.
	 * 
	 * @param result
	 * @return the center index, or -1
	 */
	static int findCenterIndex(String[][] result) {
		// Example: statuses Fail, Fail, Fail, OK, OK, OK, OK, Fail drop the last row, the run is
		// rows 3 to 6, and (6 - 3) / 2 + 3 gives 4.
		int size = result.length;
		if (size == 0) {
			return -1;
		}
		int start = -1;
		int end = size - 1;
		String[] temps = null;
		// last index value
		temps = result[end];
		// Only one trailing non-OK row is skipped; the match on "OK" is case-sensitive.
		if (!"OK".equals(temps[temps.length - 1])) {
			end = end - 1;
		}
		// find the first row after the last non-OK row
		for (start = end; start >= 0; start--) {
			temps = result[start];
			if (!"OK".equals(temps[temps.length - 1])) {
				break;
			}
		}
		start++;

		// No OK row is left to choose.
		if (start > end) {
			return -1;
		}
		// ends always at left
		return (end - start) / 2 + start;
	}

	/**
	 * Set the `bestValue`s by the registers.
	 * 
	 * @param loop
	 */
	public static void applyLoopBestValues(Loop loop) {
		// The j-th cell of the chosen row goes to the j-th name that has a register; names without
		// a register use no cell.
		String[][] result = loop.getValueRows();

		String[] bestValue = RegisterUtil.selectBestValues(result);

		LinkedHashMap<String, Register> mapping = new LinkedHashMap<>();
		// add all registers in name order.
		for (String name : loop.getRegisterNames()) {
			mapping.put(name, null);
		}
		// fill with register already setup in system
		for (Register registerModel : loop.getRegisters()) {
			mapping.put(registerModel.getName(), registerModel);
		}
		// assign the best values in name order.
		Set<String> keySet = mapping.keySet();
		int j = 0;
		for (String key : keySet) {
			// skip names without a register
			if (mapping.get(key) == null) {
				continue;
			}
			// An empty or short row leaves the remaining best values untouched.
			if (j >= bestValue.length) {
				return;
			}
			mapping.get(key).setBestValue(Integer.parseInt(bestValue[j].trim()));
			j++;
		}

	}

	/**
	 * Select from result the row in the middle of the longest gap between `Fail`
	 * rows. Each row ends with its result.
	 * 
	 * @param result
	 * @return
	 */
	public static String[] selectBestValues(String[][] result) {
		// Example: statuses OK, Fail, OK, OK, OK, Fail get a leading sentinel, giving Fail indexes
		// 0, 2 and 6. The longest gap is 2 to 6, so padded row 4, the original row 3, is returned.
		List<String[]> list = new ArrayList<>();
		for (String[] strings : result) {
			list.add(strings);
		}

		if (list.size() == 0) {
			return new String[] {};
		}

		// Sentinel Fail rows at both ends let a run that touches either edge count as a gap.
		if (!"Fail".equalsIgnoreCase(list.get(0)[list.get(0).length - 1])) {
			list.add(0, new String[] { "Fail" });
		}
		if (!"Fail".equalsIgnoreCase(list.get(list.size() - 1)[list.get(list.size() - 1).length - 1])) {
			list.add(new String[] { "Fail" });
		}

		// collect the Fail indexes.
		List<Integer> failIndexes = new ArrayList<>();

		for (int i = 0; i < list.size(); i++) {
			if ("Fail".equalsIgnoreCase(list.get(i)[list.get(i).length - 1])) {
				failIndexes.add(i);
			}
		}

		int length = 0;
		// Every row Fail, the only row among them, leaves no OK row to choose.
		if (failIndexes.size() == list.size()) {
			return new String[] {};
		} else {
			// find the longest gap between Fails.
			int index = failIndexes.get(0);

			for (int i = 1; i < failIndexes.size(); i++) {
				// The strict comparison keeps the first of several equally long gaps.
				if ((failIndexes.get(i) - failIndexes.get(i - 1)) > length) {
					length = (failIndexes.get(i) - failIndexes.get(i - 1));
					index = i - 1;
				}
			}

			// middle it.
			int middle = failIndexes.get(index) + (failIndexes.get(index + 1) - failIndexes.get(index)) / 2;

			return list.get(middle);
		}
	}

	/**
	 * Converts the value to `byte[]` and finds the address record directly in
	 * the data. The bytes appear in reverse order.
	 * 
	 * @param data
	 * @param addressHex
	 * @param value
	 * @return whether write success.
	 * @throws InvalidHexStringException
	 */
	public static boolean writeValueAtAddress(byte[] data, String addressHex, int value) throws InvalidHexStringException {
		// Records are 16 bytes: a 4-byte little-endian address, then the 4-byte value. Only the
		// first matching record is written. Example: 0x1234 is written as 34 12 00 00.
		int count = data.length / 16;

		int addressIndex = 0;
		long targetAddress = RegisterUtil.hexToLong(addressHex);
		byte[] valueBytes = RegisterUtil.toLittleEndianBytes(value, 4);
		for (int i = 0; i < count; i++) {
			addressIndex = i * 16;
			if (addressIndex + 16 <= data.length) {
				long address = RegisterUtil.fromLittleEndianBytes(Arrays.copyOfRange(data, addressIndex, addressIndex + 4));
				if (targetAddress == address) {
					System.arraycopy(valueBytes, 0, data, addressIndex + 4, valueBytes.length);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * parse the lower case hex String.
	 * 
	 * @param receivedLines
	 * @return
	 */
	private static List<String> parseDumpLinesShort(List<String> receivedLines) {
		// Each line is matched by its expected offset label, 4 hex digits and a colon ("0000:",
		// then "0010:"). The offset advances 16 only on a match, so lines out of sequence are
		// skipped.
		ArrayList<String> list = new ArrayList<>();
		int index = 0;
		int indexOf = -1;
		for (String readLine : receivedLines) {
			StringBuilder sb = new StringBuilder(Integer.toHexString(index).toLowerCase());
			sb.append(":");
			while (sb.length() < 5) {
				sb.insert(0, '0');
			}

			indexOf = readLine.indexOf(sb.toString());
			if (indexOf != -1) {
				String subtrim = readLine.substring(indexOf + sb.length()).trim();
				// Splitting on single spaces keeps any empty tokens.
				String[] split = subtrim.split(" ");
				for (int i = 0; i < split.length; i++) {
					list.add(split[i]);
				}

				index += 16;
			}
		}
		list.trimToSize();
		return list;
	}

	/**
	 * @param receivedLines
	 * @return
	 */
	private static List<String> parseDumpLines(List<String> receivedLines) {
		// Labels here are 5 hex digits and a colon, such as "00010:".
		ArrayList<String> list = new ArrayList<String>();
		int index = 0;
		int indexOf = -1;
		for (String readLine : receivedLines) {
			StringBuilder sb = new StringBuilder(Integer.toHexString(index).toLowerCase());
			sb.append(":");
			while (sb.length() < 6) {
				sb.insert(0, '0');
			}

			indexOf = readLine.indexOf(sb.toString());
			if (indexOf != -1) {
				String subtrim = readLine.substring(indexOf + sb.length()).trim();
				String[] split = subtrim.split(" ");
				// last empty byte
				String[] copyOf = Arrays.copyOf(split, split.length - 1);

				// Together with the copy above, this never adds the last two tokens, and it stops
				// at the first empty token.
				for (int i = 0; (i < copyOf.length - 1) && (copyOf[i].length() != 0); i++) {
					list.add(copyOf[i]);
				}

				index += 16;
			}
		}
		list.trimToSize();
		return list;
	}

	/**
	 * Replaces the bits [startbit, endbit] of basedFullValue with currentValue.
	 * 
	 * @param startbit
	 * @param endbit
	 * @param basedFullValue
	 * @param currentValue
	 * @return
	 */
	public static int replaceBits(int startbit, int endbit, int basedFullValue, int currentValue) {

		// Example: base 240 (11110000) with bits [2, 5] and value 6 sets the field to 0110, giving
		// 11011000, which is 216.
		StringBuilder sb = new StringBuilder(Integer.toBinaryString(basedFullValue));

		// Padding to endbit is enough, because delete clamps its end to the length and only needs
		// startbit within it.
		while (sb.length() < endbit) {
			sb.insert(0, "0");
		}
		// reverse the order
		StringBuilder reverse = sb.reverse();

		// delete the bits
		reverse.delete(startbit, endbit + 1);

		// pass to reverse string
		String binaryString = Integer.toBinaryString(currentValue);
		// insert the reverse temp
		reverse.insert(startbit, RegisterUtil.reverseAndPad(binaryString, endbit - startbit + 1));

		// reverse the bits again
		return (int) Long.parseLong(reverse.reverse().toString(), 2);

	}

	/**
	 * @param registerModel
	 * @param currentValue
	 * @return
	 */
	public static int replaceRegisterBits(Register registerModel, int currentValue) {
		// Same bit replacement as replaceBits, applied to the register's total value; the register
		// itself is not changed.
		int fullValue = registerModel.getTotalValue();

		StringBuilder sb = new StringBuilder(Integer.toBinaryString(fullValue));
		int bitStart = registerModel.getBitStart();
		int bitEnd = registerModel.getBitEnd();

		while (sb.length() < bitEnd) {
			sb.insert(0, "0");
		}
		// reverse the order
		StringBuilder reverse = sb.reverse();

		// delete the bits
		reverse.delete(bitStart, bitEnd + 1);

		// pass to reverse string
		String binaryString = Integer.toBinaryString(currentValue);
		// insert the reverse temp
		reverse.insert(bitStart, RegisterUtil.reverseAndPad(binaryString, bitEnd - bitStart + 1));

		// reverse the bits again
		return (int) Long.parseLong(reverse.reverse().toString(), 2);
	}

	/**
	 * @param loops
	 * @param maxRegister
	 */
	public static void setLoopMax(LoopBlock loops, String maxRegister) {
		// Stays -1 when no loop has the named register.
		int max = -1;
		for (Loop loop : loops.getLoops()) {
			max = maxRegisterValue(loop, max, maxRegister);
		}
		loops.setMaxValue(max);
	}

	/**
	 * @param loop
	 * @param max
	 * @param maxRegister
	 * @return
	 */
	public static int maxRegisterValue(Loop loop, int max, String maxRegister) {
		// Loops without registers, or without the named register, leave max unchanged.
		LinkedHashMap<String, Register> mapping = RegisterUtil.buildRegisterMapping(loop);
		if (mapping == null || mapping.size() == 0) {
			return max;
		}
		Register register = mapping.get(maxRegister);
		if (register == null) {
			return max;
		}

		max = Math.max(register.getBestValue(), max);
		return max;
	}

	/**
	 * @param loops
	 * @param maxRegister
	 *            the max register name
	 * @return
	 */
	public static LinkedHashMap<String, Integer> buildFinalMapping(LoopBlock loops, String maxRegister) {
		// The max register's entry comes first. A main register repeated across loops keeps its
		// first position but takes the last value.
		LinkedHashMap<String, Integer> finalMapping = new LinkedHashMap<>();
		if (maxRegister != null) {
			finalMapping.put(maxRegister, loops.getMaxValue());
		}

		for (Loop loop : loops.getLoops()) {
			fillLoopMapping(loop, maxRegister, loops, finalMapping);
		}
		return finalMapping;
	}

	/**
	 * @param loop
	 * @param maxRegister
	 * @param loops
	 * @param finalMapping
	 */
	public static void fillLoopMapping(Loop loop, String maxRegister, LoopBlock loops,
			LinkedHashMap<String, Integer> finalMapping) {
		LinkedHashMap<String, Register> mapping = RegisterUtil.buildRegisterMapping(loop);
		if (mapping == null || mapping.size() == 0) {
			return;
		}
		int mainValue = mapping.get(loop.getMainRegister()).getBestValue();

		if (maxRegister == null) {
			finalMapping.put(loop.getMainRegister(), mainValue);
		} else {
			Register register = mapping.get(maxRegister);
			// max for this loop, 0 if not defined
			int maxCurrentLoopValue = 0;
			if (register != null) {
				maxCurrentLoopValue = register.getBestValue();
			}

			// Example: block max 10, this loop's max register 7 and main 5 give 8, so main is
			// shifted by how far its loop lags the block max.
			int value = loops.getMaxValue() - maxCurrentLoopValue + mainValue;
			finalMapping.put(loop.getMainRegister(), value);
		}

	}

	/**
	 * @param finalMapping
	 * @param sb
	 * @param maxRegister
	 */
	public static void appendAverage(LinkedHashMap<String, Integer> finalMapping, StringBuilder sb, String maxRegister) {
		if (finalMapping == null || finalMapping.size() == 0) {
			return;
		}
		Set<String> keySet = finalMapping.keySet();
		// The max register and null values are left out of the average.
		int total = 0;
		int count = 0;
		for (String key : keySet) {
			if ((maxRegister != null) && (key.equals(maxRegister))) {
				continue;
			}
			if (finalMapping.get(key) == null) {
				continue;
			}

			total += finalMapping.get(key);
			count++;
		}

		// With nothing counted this is 0/0, NaN, and Math.round gives 0. Example: 31/4 = 7.75
		// prints 8.
		float dm = (float) total / count;
		sb.append("DM:\t" + Math.round(dm));

	}

	/**
	 * @param loop
	 * @return
	 */
	public static LinkedHashMap<String, Register> buildRegisterMapping(Loop loop) {
		List<Register> registerList = loop.getRegisters();
		// Callers must handle the null returned when the loop has no registers.
		if (registerList.size() <= 0) {
			return null;
		}
		LinkedHashMap<String, Register> mapping = new LinkedHashMap<>();
		for (String name : loop.getRegisterNames()) {
			mapping.put(name, null);
		}
		for (Register registerModel : loop.getRegisters()) {
			mapping.put(registerModel.getName(), registerModel);
		}
		return mapping;
	}

	/**
	 * Prints 7.75 and 8, the rounding used by appendAverage.
	 */
	public static void main(String[] args) {
		double d = 31.0 / 4;
		System.out.println(d);
		System.out.println(Math.round(d));
	}

}
