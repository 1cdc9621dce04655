/*
 * Checks the workbench's state at start-up: the training perspective with its settings and console
 * views, the default kernel timeout, and the Execute Command view first in the bottom folder. It
 * also checks that the command reopens that view and that the image cache disposes its images.
 * Reads go through ui, which hands back the lambda's value, and actions go through run.
 */
package com.obvelin.huawei.ddrtraining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Workbench.field;
import static unnamed.Workbench.page;
import static unnamed.Workbench.run;
import static unnamed.Workbench.ui;

import com.obvelin.huawei.ddrtraining.ui.ExecuteCommandView;
import com.obvelin.huawei.ddrtraining.ui.TrainingSettingView;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

import unnamed.ImageCache;

public class StartTest {

	@Test
	public void theTrainingPerspectiveOpensWithItsViews() {
		IWorkbenchPage page = page();
		assertEquals(Perspective.class.getName(), ui(() -> page.getPerspective().getId()));
		TrainingSettingView view = (TrainingSettingView) ui(() -> page.findView(TrainingSettingView.viewId));
		assertNotNull(ui(() -> page.findView("org.eclipse.ui.console.ConsoleView")));
		// 120 is the kernel timeout field's text when the view first opens.
		assertEquals("120", ui(() -> ((Text) field(view, "kernelTimeoutText")).getText()));
		assertEquals(ExecuteCommandView.CLASS_NAME, ui(() -> {
			EModelService models = PlatformUI.getWorkbench().getService(EModelService.class);
			// The bottom folder is found by its model id, and its first child's element id must be
			// the Execute Command view's.
			MUIElement folder = models.find("buttomFolder", PlatformUI.getWorkbench().getService(MApplication.class));
			return ((org.eclipse.e4.ui.model.application.ui.MElementContainer<?>) folder).getChildren().get(0).getElementId();
		}));
	}

	@Test
	public void theOpenCommandViewCommandOpensTheExecuteCommandView() {
		IWorkbenchPage page = page();
		// The view is hidden first, so only the command can make findView succeed again.
		run(() -> page.hideView(page.findView(ExecuteCommandView.CLASS_NAME)));
		run(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.obvelin.huawei.ddrtraining.openCommandView", null));
		assertNotNull(ui(() -> page.findView(ExecuteCommandView.CLASS_NAME)));
	}

	@Test
	public void theImageCacheDisposesEveryImageItHolds() {
		run(() -> {
			Image icon = ImageCache.getImage(ImageCache.executeIconPath);
			// Looking up a path with no file behind it must not stop disposeImages from disposing
			// the icon fetched before it.
			ImageCache.getImage("/icons/missing.gif");
			ImageCache.disposeImages();
			assertTrue(icon.isDisposed());
		});
	}
}
