// Stand-in for the maker's platform: the host application. It registers the device manager, runs the
// workbench on the training perspective with a Window > Show View menu, connects the serial line to the
// board once the window is open and the plug-in has started, and disconnects it before the workbench closes.
//   -Dboard.data=<file>  the board's data file     -Dboard.chip=<name>  the chip reported at start
package org.obvelin.host;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.obvelin.connector.api.serial.SerialConnection;
import org.obvelin.connector.manager.ConnectionManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkUtil;

import com.obvelin.huawei.platform.api.IDeviceManager;
import com.obvelin.huawei.platform.api.chips.Chip;

public class Application implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		FrameworkUtil.getBundle(getClass()).getBundleContext().registerService(IDeviceManager.class,
				new DeviceManager(new Chip(System.getProperty("board.chip", "demo"))), null);
		Display display = PlatformUI.createDisplay();
		try {
			return PlatformUI.createAndRunWorkbench(display, new Advisor()) == PlatformUI.RETURN_RESTART ? EXIT_RESTART
					: EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	@Override
	public void stop() {
	}

	private static class Advisor extends WorkbenchAdvisor {

		@Override
		public String getInitialWindowPerspectiveId() {
			return "com.obvelin.huawei.ddrtraining.Perspective";
		}

		@Override
		public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
			return new WorkbenchWindowAdvisor(configurer) {

				@Override
				public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
					return new ActionBarAdvisor(configurer) {

						@Override
						protected void fillMenuBar(IMenuManager menuBar) {
							MenuManager window = new MenuManager("&Window");
							MenuManager showView = new MenuManager("Show &View");
							showView.add(ContributionItemFactory.VIEWS_SHORTLIST.create(configurer.getWindowConfigurer().getWindow()));
							window.add(showView);
							menuBar.add(window);
						}
					};
				}

				@Override
				public void postWindowOpen() {
					// A restored layout may open the window before the plug-in has started; its listeners
					// must be there to hear of the connection, so it waits for the plug-in.
					BundleContext context = FrameworkUtil.getBundle(Application.class).getBundleContext();
					Bundle plugin = Platform.getBundle("com.obvelin.huawei.ddrtraining");
					BundleListener started = new BundleListener() {

						@Override
						public void bundleChanged(BundleEvent event) {
							if (event.getBundle() == plugin && event.getType() == BundleEvent.STARTED) {
								context.removeBundleListener(this);
								Display.getDefault().asyncExec(() -> connect());
							}
						}
					};
					context.addBundleListener(started);
					if (plugin.getState() == Bundle.ACTIVE) {
						context.removeBundleListener(started);
						connect();
					}
				}

				private void connect() {
					if (ConnectionManager.INSTANCE.getActiveConnection() != null) {
						return;
					}
					try {
						ConnectionManager.INSTANCE.connect(new SerialConnection(new Board(new File(System.getProperty("board.data")))));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
		}

		@Override
		public boolean preShutdown() {
			ConnectionManager.INSTANCE.disconnect(false);
			return true;
		}
	}
}
