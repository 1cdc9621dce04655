/*
 * Wraps the register groups of one group element and flattens them on request. getRegisters
 * returns their registers as a new array, and getEntries joins their rows into a new list,
 * skipping groups with none. Both keep group order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class RegisterGroupSet {
	private List<RegisterGroup> registerGroups = new ArrayList<RegisterGroup>();

	public RegisterGroupSet() {

	}

	public List<RegisterGroup> getRegisterGroups() {
		return registerGroups;
	}

	public Register[] getRegisters() {
		List<Register> registerList = new ArrayList<Register>();
		for (RegisterGroup registerGroup : registerGroups) {
			registerList.addAll(registerGroup.getRegisters());
		}
		return registerList.toArray(new Register[registerList.size()]);
	}

	public List<String[]> getEntries() {
		List<String[]> result = new ArrayList<String[]>();
		for (RegisterGroup rg : registerGroups) {
			List<String[]> r = rg.getEntries();
			if (r == null || r.isEmpty()) {
				continue;
			}
			result.addAll(r);
		}
		return result;
	}
}
