/*
 * Holds a parsed training: its command strings and loop blocks in document order, plus a mode flag
 * that stays true for byte mode unless the parser finds mode="bit".
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class Training {
	private boolean isByteTraining=true;
	private List<String> commands=new ArrayList<String>();
	private List<LoopBlock> loopBlocks=new ArrayList<LoopBlock>();
	public Training(){
		
	}
	public List<String> getCommands() {
		return commands;
	}
	public List<LoopBlock> getLoopBlocks() {
		return loopBlocks;
	}
	public boolean isByteTraining() {
		return isByteTraining;
	}
	public void setByteTraining(boolean isByteTraining) {
		this.isByteTraining = isByteTraining;
	}

}
