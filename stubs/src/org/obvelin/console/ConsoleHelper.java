// Stand-in for the maker's platform: adds consoles to Eclipse's console manager and shows them.
package org.obvelin.console;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;

public class ConsoleHelper {

	public static void addAndShowConsole(IConsole console) {
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
		display(console);
	}

	public static void display(IConsole console) {
		ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
	}
}
