/*
 * Builds the training perspective: the editor area is hidden, the training settings view sits in a
 * left folder that cannot be closed, the console fills a right folder, and a placeholder folder
 * below the console waits for the command view.
 */
package com.obvelin.huawei.ddrtraining;

import com.obvelin.huawei.ddrtraining.ui.ExecuteCommandView;
import com.obvelin.huawei.ddrtraining.ui.TrainingSettingView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IPlaceholderFolderLayout;

public class Perspective implements IPerspectiveFactory {

	/**
	 * Set by createInitialLayout before addFolders runs, because the left and right folders are
	 * placed relative to this area.
	 */
	String editorArea = null;

	@Override
	public void createInitialLayout(IPageLayout layout) {
		editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(false);
		
		// Any Throwable is printed and swallowed, so the perspective still opens with whatever
		// part of the layout was built.
		try {
			addFolders(layout);
			setTrainingViewNotCloseable(layout);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void addFolders(IPageLayout layout) {
		// For a LEFT split the new folder gets 30% of the reference area; for the RIGHT split
		// below, the editor area keeps 40% and the console folder gets 60%.
		IFolderLayout leftFolder = layout.createFolder("leftFolder", IPageLayout.LEFT, 0.30f, editorArea);
		leftFolder.addView(TrainingSettingView.viewId);
		
		// right
		IFolderLayout rightFolder = layout.createFolder("rightFolder", IPageLayout.RIGHT, 0.40f, editorArea);
		rightFolder.addView("org.eclipse.ui.console.ConsoleView");
		
		// bottom of the right folder
		IPlaceholderFolderLayout bottomFolder = layout.createPlaceholderFolder("buttomFolder", IPageLayout.BOTTOM, 0.70f,
				"rightFolder");
		// The view is not opened here; a view later shown with this fully qualified class name as
		// its ID lands in this folder, which takes the bottom 30% of rightFolder.
		bottomFolder.addPlaceholder(ExecuteCommandView.CLASS_NAME);
	}

	private void setTrainingViewNotCloseable(IPageLayout layout) {
		// Only works after addFolders has added the view, which is why the two calls run in that
		// order.
		layout.getViewLayout(TrainingSettingView.viewId).setCloseable(false);
	}

}
