/*
 * Holds one parsed loop: its description, the register names listed in it, its register group sets
 * and, in bit mode, the key register. getRegisters and getValueRows flatten the nested sets into
 * new containers on each call. getGroups and getRegisterNames return the live lists that the
 * parser fills.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class Loop {
	private String description;
	private List<RegisterGroupSet> groups = new ArrayList<RegisterGroupSet>();
	private List<String> registerNames = new ArrayList<String>();
	private String mainRegister;

	public Loop() {

	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<RegisterGroupSet> getGroups() {
		return groups;
	}

	/**
	 * Order follows sets, then groups, then registers, and the Register objects themselves are
	 * shared rather than copied.
	 */
	public List<Register> getRegisters() {
		List<Register> registerList = new ArrayList<Register>();
		for (RegisterGroupSet group : groups) {
			List<RegisterGroup> registerGroups = group.getRegisterGroups();
			for (RegisterGroup registerGroup : registerGroups) {
				registerList.addAll(registerGroup.getRegisters());
			}
		}
		return registerList;
	}

	public List<String> getRegisterNames() {
		return registerNames;
	}

	public String getMainRegister() {
		return mainRegister;
	}

	public void setMainRegister(String mainRegister) {
		this.mainRegister = mainRegister;
	}

	/**
	 * Example: sets yielding two rows and no rows give a two-row array, whose row arrays are the
	 * same String[] objects held by the groups.
	 */
	public String[][] getValueRows() {
		List<String[]> result =new ArrayList<String[]>();
		for (RegisterGroupSet group : groups) {
			List<String[]> r = group.getEntries();
			if (r == null || r.isEmpty()) {
				continue;
			}
			result.addAll(r);
		}
		return result.toArray(new String[result.size()][]);
	}

}
