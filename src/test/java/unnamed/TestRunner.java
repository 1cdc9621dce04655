/*
 * Hooks the JUnit Platform into workbench startup. Eclipse calls earlyStartup on a background
 * thread, so the tests run inside the live application with its plug-ins and windows, and they
 * reach the UI through Display calls. Output comes in two passes: each test's status as it ends,
 * then every failure with its trace and the totals. The workbench is closed only after the whole
 * run.
 */
package unnamed;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import java.io.PrintWriter;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;

/**
 * Runs the tests once the workbench is up, prints "N passed, N failed" and closes the workbench.
 */
public class TestRunner implements IStartup {

	/**
	 * Only these classes are discovered, all in one launch; a test class left off this list never
	 * runs.
	 */
	static final Class<?>[] TESTS = { com.obvelin.huawei.ddrtraining.StartTest.class, TrainingParserTest.class, RegisterUtilTest.class,
			com.obvelin.huawei.ddrtraining.ui.KernelTrainingTest.class, com.obvelin.huawei.ddrtraining.ui.DownloadTest.class,
			com.obvelin.huawei.ddrtraining.ui.UbootTrainingTest.class, com.obvelin.huawei.ddrtraining.ui.ExecuteCommandViewTest.class,
			ConnectionTest.class, com.obvelin.huawei.ddrtraining.ui.ChipChangeTest.class, AddressInputTest.class,
			com.obvelin.huawei.ddrtraining.PluginStopTest.class };

	@Override
	public void earlyStartup() {
		// JUnit resolves classes through the thread's context class loader, and under OSGi that
		// must be this bundle's loader for the test and engine classes to be found.
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		// as when the user works in the window: Cancel needs an active shell, which Xvfb gives none
		Display.getDefault().syncExec(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().forceActive());
		// Auto-registration is off and Jupiter is passed in directly, so no engine has to be found
		// through ServiceLoader and only Jupiter tests run.
		Launcher launcher = LauncherFactory.create(LauncherConfig.builder().enableTestEngineAutoRegistration(false)
				.addTestEngines(new JupiterTestEngine()).build());
		LauncherDiscoveryRequestBuilder request = LauncherDiscoveryRequestBuilder.request();
		// Each call to selectors adds to the same request.
		for (Class<?> test : TESTS) {
			request.selectors(selectClass(test));
		}
		SummaryGeneratingListener listener = new SummaryGeneratingListener();
		// execute blocks until every test has ended; the summary listener counts while this inline
		// listener prints live.
		launcher.execute(request.build(), listener, new TestExecutionListener() {
			@Override
			public void executionFinished(TestIdentifier test, TestExecutionResult result) {
				// The engine and each test class also finish as containers; they are left out
				// here.
				if (test.isTest()) {
					System.out.println("[test] " + result.getStatus() + " " + test.getDisplayName());
				}
			}
		});
		TestExecutionSummary summary = listener.getSummary();
		for (TestExecutionSummary.Failure failure : summary.getFailures()) {
			System.out.println("[test] FAILED " + failure.getTestIdentifier().getDisplayName() + ": " + failure.getException());
			failure.getException().printStackTrace(System.out);
		}
		System.out.println(summary.getTestsSucceededCount() + " passed, " + summary.getTestsFailedCount() + " failed");
		// Posted with asyncExec so this thread does not wait while the workbench shuts down.
		Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().close());
	}
}
