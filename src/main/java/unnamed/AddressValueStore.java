/*
 * Maps memory addresses to hex values, with null marking an address not yet set; keys and values
 * are both normalised to "0x" plus eight uppercase hex digits. Lookups find the lowest unset
 * address, and countContiguousBlocks groups word-aligned addresses into 64-word windows counted
 * from the lowest one, using pendingAddresses as scratch that it clears on return.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.obvelin.exceptions.InvalidHexStringException;

public class AddressValueStore {

	/**
	 * Keys pass through formatAddress in putValue, so hexToLong can parse every key.
	 */
	private HashMap<String, String> addressValues = new HashMap<String, String>();

	/**
	 * Holds the aligned addresses not yet assigned to a block during countContiguousBlocks.
	 */
	private HashSet<Long> pendingAddresses = new HashSet<Long>();

	/**
	 * Collects the word-aligned addresses and returns the lowest one.
	 * 
	 * @throws InvalidHexStringException
	 */
	private long collectAlignedMinimum() throws InvalidHexStringException {
		pendingAddresses.clear();

		long min = Long.MAX_VALUE;

		Set<String> keySet = addressValues.keySet();
		for (String address : keySet) {
			long parseLong = RegisterUtil.hexToLong(address);
			// only word-aligned addresses are counted
			if (parseLong % 4 != 0) {
				continue;
			}

			pendingAddresses.add(parseLong);

			if (min > parseLong) {
				min = parseLong;
			}
		}
		if (min % 4 != 0) {
			min = min - min % 4;
		}
		if (min < 0) {
			min = 0;
		}
		return min;
	}

	/**
	 * Find the lowest address without a value in store.
	 * 
	 * @return
	 * @throws InvalidHexStringException
	 */
	public String findFirstUnsetAddress() throws InvalidHexStringException {

		Set<String> keySet = addressValues.keySet();
		long min = Long.MAX_VALUE;
		for (String address : keySet) {
			String value = addressValues.get(address);
			if (value != null) {
				continue;
			}
			long hexToLong = RegisterUtil.hexToLong(address);
			if (hexToLong < min) {
				min = hexToLong;
			}
		}
		// Long.MAX_VALUE survives only when no key maps to null, so null means every address is
		// set.
		return min == Long.MAX_VALUE ? null : RegisterUtil.formatAddress(Long.toHexString(min), true);
	}

	/**
	 * find minimum address instead of findFirstUnsetAddress, because getAddresses()
	 * is unorder.
	 * 
	 * @throws InvalidHexStringException
	 */
	public long findLowestUnsetAddress(long current) throws InvalidHexStringException {

		Set<String> keySet = addressValues.keySet();
		// Seeding with current returns current unless some unset address lies below it.
		long min = current;
		for (String address : keySet) {
			String value = addressValues.get(address);

			if (value != null) {
				continue;
			}

			long hexToLong = RegisterUtil.hexToLong(address);
			if (hexToLong < min) {
				min = hexToLong;
			}
		}
		return min;
	}

	public Set<String> getAddresses() {
		return addressValues.keySet();
	}

	public String getValue(String key) throws InvalidHexStringException {
		return addressValues.get(RegisterUtil.formatAddress(key, true));
	}

	public void putValue(String key, String value) throws InvalidHexStringException {
		if (value != null) {
			// The value is normalised like a key, so it too must be one to eight hex digits with
			// an optional "0x".
			addressValues.put(RegisterUtil.formatAddress(key, true), RegisterUtil.formatAddress(value, true));
		} else {
			addressValues.put(RegisterUtil.formatAddress(key, true), value);
		}
	}

	public int countContiguousBlocks() {
		try {
			int blockCount = 0;

			long min = collectAlignedMinimum();
			if (min == Long.MAX_VALUE) {
				return 0;
			}

			boolean isContiguous = false;
			// Example: aligned addresses 0x0, 0x8 and 0x104 give min 0; the window 0x0 to 0xFC
			// counts 0x0 and drops 0x8, and the window from 0x100 counts 0x104, giving 2.
			while (!pendingAddresses.isEmpty()) {
				isContiguous = false;

				// a block spans 64 words of 4 bytes
				for (int i = 0; i < 64; i++) {
					if (isContiguous) {
						// the rest of the block belongs to the counted block
						pendingAddresses.remove(min);
					} else if (pendingAddresses.contains(min)) {
						// first address of a new block
						isContiguous = true;

						pendingAddresses.remove(min);
						blockCount++;
					}

					min += 4;
				}
			}

			return blockCount;

		} catch (InvalidHexStringException e) {
			e.printStackTrace();
			return 0;
		} finally {
			// Runs on every return path, the exception path included.
			pendingAddresses.clear();
		}
	}

}
