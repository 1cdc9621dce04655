/*
 * Console page participant that adds nothing to console pages: each lifecycle callback returns at
 * once, dispose only calls deactivated, and getAdapter supplies no adapter.
 */
package unnamed;

import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsolePageParticipant;
import org.eclipse.ui.part.IPageBookViewPage;

public class PageParticipant implements IConsolePageParticipant
{
	@Override
	public void init(IPageBookViewPage page, IConsole console)
	{
		return;
	}

	@Override
	public void dispose()
	{
		deactivated();
	}

	@Override
	public Object getAdapter(Class adapter)
	{
		return null;
	}

	@Override
	public void activated()
	{
		return;
	}

	@Override
	public void deactivated()
	{
		return;
	}

}
