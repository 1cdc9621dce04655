/*
 * Opens the Execute Command view and reports whether it can be opened. Every answer goes through
 * one private lookup of the active page, which first checks that the workbench is running and not
 * closing.
 */
package unnamed;

import com.obvelin.huawei.ddrtraining.ui.ExecuteCommandView;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the Execute Command view in the active page. The answers below are read on the UI thread.
 */
public class CommandViewController {

	/**
	 * Does nothing when no page is found. A failure to create the view is printed rather than
	 * thrown, so callers never get an exception.
	 */
	public static void show() {
		IWorkbenchPage page = getActivePage();
		if (page == null) {
			return;
		}
		try {
			page.showView(ExecuteCommandView.CLASS_NAME);
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True while a workbench window has an active page to show the view in.
	 */
	public static boolean isAvailable() {
		return getActivePage() != null;
	}

	/**
	 * Consoles are shown only while the workbench runs and is not closing.
	 */
	public static boolean isAllowed() {
		return PlatformUI.isWorkbenchRunning() && !PlatformUI.getWorkbench().isClosing();
	}

	/**
	 * The user's switch -Dddrtraining.serialData=true dumps everything received to SerialData.txt.
	 */
	public static boolean isSerialDataEnabled() {
		return Boolean.getBoolean("ddrtraining.serialData");
	}

	private static IWorkbenchPage getActivePage() {
		if (!isAllowed()) {
			return null;
		}
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// getActiveWorkbenchWindow returns null when no workbench window is active, so either
		// missing step ends as null.
		return window == null ? null : window.getActivePage();
	}

}
