/*
 * Describes one register field by name, address and bit range, together with the values tracked
 * for it, each -1 until set. The values are linked through the setters. setTotalValue derives the
 * initial value with RegisterUtil, which in turn sets the current value. setCurrentValue
 * recomputes fullValue through RegisterUtil.replaceRegisterBits.
 */
package unnamed;

public class Register {
	private String name;
	private String address;
	private int bitStart;
	private int bitEnd;

	private int fullValue = -1;

	private int currentValue = -1;
	private int initialValue = -1;

	private int totalValue = -1;

	private int bestValue = -1;

	public Register() {

	}

	public Register(String name, String address, int bitStart, int bitEnd) {
		this.name = name;
		this.address = address;
		this.bitStart = bitStart;
		this.bitEnd = bitEnd;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getBitStart() {
		return bitStart;
	}

	public void setBitStart(int bitStart) {
		this.bitStart = bitStart;
	}

	public int getBitEnd() {
		return bitEnd;
	}

	public void setBitEnd(int bitEnd) {
		this.bitEnd = bitEnd;
	}

	public int getCurrentValue() {
		return currentValue;
	}

	/**
	 * fullValue follows every change of the current value, and its setter is private, so it cannot
	 * be set on its own from outside.
	 */
	public void setCurrentValue(int currentValue) {
		this.currentValue = currentValue;
		this.setFullValue(RegisterUtil.replaceRegisterBits(this, currentValue));
	}
	

	public int getInitialValue() {
		return initialValue;
	}

	private void setInitialValue(int initialValue) {
		this.initialValue = initialValue;
		this.setCurrentValue(initialValue);
	}
	public int getTotalValue() {
		return totalValue;
	}
	
	/**
	 * The order matters. totalValue is stored first, so any read of the total inside
	 * RegisterUtil.readRegisterValue(this) already gets the new one. Then the initial and current
	 * values are derived. Last, fullValue is overwritten with the total, so right after this call
	 * fullValue equals totalValue whatever replaceRegisterBits returned.
	 */
	public void setTotalValue(int totalValue) {
		this.totalValue = totalValue;
		this.setInitialValue(RegisterUtil.readRegisterValue(this));
		this.setFullValue(totalValue);
	}

	public int getFullValue() {
		return fullValue;
	}

	private  void setFullValue(int currentFullValue) {
		this.fullValue = currentFullValue;
	}

	public int getBestValue() {
		return bestValue;
	}

	public void setBestValue(int bestValue) {
		this.bestValue = bestValue;
	}

	/**
	 * Prints the initial value derived for each total from 0 to 99, with the bit range set to 1 to
	 * 1.
	 */
	public static void main(String args[]) {
		Register r = new Register();
		r.setBitEnd(1);
		r.setBitStart(1);
		r.setTotalValue(9);
		for (int i = 0; i < 100; i++) {
			r.setTotalValue(i);
			System.out.println(r.getInitialValue());
		
		}

	}
}
