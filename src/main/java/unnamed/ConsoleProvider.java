/*
 * Keeps one lazily created TrainingConsole for the plug-in and registers it with the Eclipse
 * console manager through ConsoleHelper. getConsole, openConsole and a listener added in the
 * constructor share the static console field. When the manager removes that console, the listener
 * clears the field, so the next getConsole call builds a new one. Showing an existing console
 * depends on CommandViewController.isAllowed, while createConsole displays a new console directly.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleFactory;
import org.eclipse.ui.console.IConsoleListener;
import org.eclipse.ui.console.IConsoleManager;
import org.obvelin.console.ConsoleHelper;

public class ConsoleProvider implements IConsoleFactory
{
	private static IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
	/**
	 * Cached console, which stays null until first use and returns to null after the manager
	 * removes it.
	 */
	private static TrainingConsole console = null;

	public static TrainingConsole getConsole(boolean bringToTop)
	{
		if (console != null)
		{
			if (bringToTop == true)
			{
				ConsoleProvider.showConsole(console);
			}
			return console;
		}
		// createConsole already displays the new console, so bringToTop is not consulted on this
		// path.
		return console = ConsoleProvider.createConsole();
	}

	public static TrainingConsole getConsole()
	{
		return getConsole(true);
	}

	public ConsoleProvider()
	{
		consoleManager.addConsoleListener(new IConsoleListener()
		{
			public void consolesAdded(IConsole[] consoles)
			{
				return;
			}

			public void consolesRemoved(IConsole[] consoles)
			{
				for (int i = 0; i < consoles.length; i++)
				{
					if (consoles[i] == ConsoleProvider.console)
					{
						ConsoleProvider.console = null;
					}
				}

			}

		});
	}

	public static void showConsole(IConsole console)
	{
		if (CommandViewController.isAllowed() == false)
		{
			return;
		}
		ConsoleHelper.display(console);
	}

	public void openConsole()
	{
		if (console == null)
		{
			console = ConsoleProvider.createConsole();
		}
		else
		{
			console.activate();
		}
	}

	/**
	 * Removes every TrainingConsole from the manager, including the cached one; if a
	 * ConsoleProvider has been constructed, its listener then resets the field.
	 */
	public static void closeConsoles()
	{
		IConsole[] consoles = consoleManager.getConsoles();
		List<IConsole> list = new ArrayList<IConsole>();
		if (consoles != null)
		{
			for (IConsole console : consoles)
			{
				if (console instanceof TrainingConsole)
				{
					list.add(console);
				}
			}
		}
		else
		{
			return;
		}
		consoleManager.removeConsoles(list.toArray(new IConsole[list.size()]));
	}

	public static TrainingConsole createConsole()
	{
		TrainingConsole console = new TrainingConsole();
		ConsoleHelper.addAndShowConsole(console);
		ConsoleHelper.display(console);

		return console;
	}

}
