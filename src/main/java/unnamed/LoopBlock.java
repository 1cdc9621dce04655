/*
 * Groups the loops of one loops element. getRegisters concatenates each loop's registers into a
 * new list in loop order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class LoopBlock {
	private List<Loop> loops=new ArrayList<Loop>();
	/**
	 * The parser sets maxRegister only in bit mode when a max attribute is present. maxValue stays
	 * -1 until setMaxValue is called.
	 */
	private String maxRegister;
	private int maxValue=-1;
	public LoopBlock(){
		
	}
	
	public List<Loop> getLoops() {
		return loops;
	}

	public String getMaxRegister() {
		return maxRegister;
	}

	public void setMaxRegister(String register) {
		this.maxRegister = register;
	}

	
	public int getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(int registerValue) {
		this.maxValue = registerValue;
	}

	public List<Register> getRegisters() {
		List<Register> registerList = new ArrayList<Register>();
		for (Loop loop : loops) {
			registerList.addAll(loop.getRegisters());
		}
		return registerList;
	}

}
