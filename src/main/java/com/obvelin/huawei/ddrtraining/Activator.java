/*
 * Runs the plug-in's start and stop and connects its shared singletons to the workbench and the
 * connection layer. start stores the instance for getDefault, attaches TrainingController to the
 * active window's perspective events, restarts the console log file, subscribes UbootController to
 * connection-manager changes and logs version lines. stop undoes these steps, and it also closes
 * the consoles and passes the active connection to UbootController.unconnectioning before
 * unsubscribing it.
 */
package com.obvelin.huawei.ddrtraining;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.obvelin.connector.manager.ConnectionManager;

import unnamed.ConsoleLogger;
import unnamed.ConsoleProvider;
import unnamed.TrainingController;
import unnamed.UbootController;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.obvelin.huawei.ddrtraining";
	private static Activator plugin;

	static Logger logger = LogManager.getLogger(Activator.class);

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Must be set before logVersionInfo runs, because buildVersionInfo reads the bundle
		// version through this static field.
		plugin = this;
		IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// If no workbench window is active at start-up, no perspective listener is attached; stop
		// makes the same check before removing it.
		if (activeWindow != null) {
			activeWindow.addPerspectiveListener(TrainingController.instance);
		}
		// The relative path is resolved against the process working directory, so the log lands
		// under the directory the application was launched from.
		ConsoleLogger.instance.resetFile(new File("logs/hitraining/consoleLog.txt"));
		ConnectionManager.INSTANCE.addManagerChangedListener(UbootController.instance);
		logVersionInfo();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
		IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (activeWindow != null) {
			activeWindow.removePerspectiveListener(TrainingController.instance);
		}
		ConsoleProvider.closeConsoles();
		// Runs while UbootController is still subscribed, handing it whatever connection is active
		// at shutdown, which may be null.
		UbootController.instance.unconnectioning(ConnectionManager.INSTANCE.getActiveConnection());
		ConnectionManager.INSTANCE.removeManagerChangedListener(UbootController.instance);
		ConsoleLogger.instance.close();
	}

	public static Activator getDefault() {
		return plugin;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	private void logVersionInfo() {
		logger.info(buildVersionInfo());
	}

	/**
	 * Produces a framed block with two lines: the version of the bundle that defines the running
	 * product, then this plug-in's own bundle version.
	 */
	private String buildVersionInfo() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("\n------------Version info------------").append("\n");
		stringBuilder.append(new StringBuilder("Platform version:\t")
				.append(Platform.getProduct().getDefiningBundle().getVersion().toString()).toString())
				.append("\n");
		stringBuilder.append(new StringBuilder("HiTraining version:\t")
				.append(plugin.getBundle().getVersion().toString()).toString())
				.append("\n");
		stringBuilder.append("------------------------------------").append("\n");
		return stringBuilder.toString();
	}

}
