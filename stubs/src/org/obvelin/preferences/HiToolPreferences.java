// Stand-in for the maker's platform preferences: the command that loads the register module on the board.
package org.obvelin.preferences;

public class HiToolPreferences {

	/** The command line the user set with -Dhitool.koCommand=..., or null when none is set. */
	public static String getKOCommand() {
		String command = System.getProperty("hitool.koCommand");
		return command == null ? null : command + "\n";
	}
}
