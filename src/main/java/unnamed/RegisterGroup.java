/*
 * Holds one parsed register group: its registers, whether they run in sequence, and value limits
 * where -1 means unset. The parser sets exactly one of maxValue and minValue, possibly with
 * defaultValue, or else only defaultValue. A group with initValue true keeps every default and has
 * no registers.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class RegisterGroup {
	private List<Register> registers=new ArrayList<Register>();
	private boolean sequence=true;
	private int maxValue=-1;
	private int defaultValue=-1;
	private boolean initValue=false;
	/**
	 * Live list; RegisterGroupSet.getEntries adds these same row arrays to its result.
	 */
	private List<String[]> entries=new ArrayList<String[]>();
	private int minValue=-1;
	public RegisterGroup(){
		
	}
	
	public List<String[]> getEntries() {
		return entries;
	}

	public List<Register> getRegisters() {
		return registers;
	}
	
	public boolean isSequence() {
		return sequence;
	}
	public void setSequence(boolean sequence) {
		this.sequence = sequence;
	}
	public int getMaxValue() {
		return maxValue;
	}
	public void setMaxValue(int maxvalue) {
		this.maxValue = maxvalue;
	}
	public int getDefaultValue() {
		return defaultValue;
	}
	public void setDefaultValue(int defaultvalue) {
		this.defaultValue = defaultvalue;
	}
	public void setInitValue(boolean initvalue) {
		this.initValue = initvalue;
	}
	public boolean isInitValue() {
		return initValue;
	}
	public int getMinValue() {
		return minValue;
	}

	public void setMinValue(int minvalue) {
		this.minValue = minvalue;
	}
}
