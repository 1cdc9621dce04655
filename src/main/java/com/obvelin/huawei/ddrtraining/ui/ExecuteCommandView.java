/*
 * Command console view: typed commands go to the active connection through UbootController and are
 * collected in a history list. Enter calls recordCommand, which appends to historyList and sends;
 * refreshHistory then rebuilds the deduplicated history list that feeds content assist and Up/Down
 * navigation. A context menu re-executes or deletes entries. The view registers with
 * TrainingController in init and leaves in dispose, and disableInput/enableInput lock or unlock
 * the inputs while training runs.
 */
package com.obvelin.huawei.ddrtraining.ui;

import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.ViewPart;
import org.obvelin.connector.api.IConnection;
import org.obvelin.connector.manager.ConnectionManager;

import unnamed.ContentProposalHelper;
import unnamed.Messages;
import unnamed.StateListener;
import unnamed.TrainingController;
import unnamed.UbootController;

/**
 * Execute command view in the training tool
 */
public class ExecuteCommandView extends ViewPart implements StateListener {
	public static final String CLASS_NAME = ExecuteCommandView.class.getName();
	private Text commandText;
	private List historyList;
	private ContentProposalHelper proposalAdapter;
	private MenuItem deleteItem;
	private MenuItem deleteAllItem;
	/**
	 * Deduplicated copy of historyList, in first-seen order; refreshHistory is the only place it
	 * is rebuilt, and selectPreviousCommand, selectNextCommand and the proposals read it.
	 */
	ArrayList<String> history = new ArrayList<String>();
	private MenuItem executeItem;
	private FormToolkit toolkit;

	public void createPartControl(Composite parent) {
		toolkit = new FormToolkit(Display.getDefault());
		toolkit.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		Composite comPanel = new Composite(parent, SWT.NONE);
		comPanel.setLayout(new GridLayout(5, false));
		comPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label comLab = new Label(comPanel, SWT.NONE);
		comLab.setText(Messages.TrainingSettingView_LabCommand);

		commandText = new Text(comPanel, SWT.BORDER);
		commandText.setLayoutData(createGridData(4));
		commandText.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				// Ctrl+C sends the ETX control character
				if (e.stateMask == SWT.CTRL && (e.keyCode == 'C' || e.keyCode == 'c')) {
					byte[] data = new byte[1];
					data[0] = 3;
					sendCommand(new String(data));
				}

				// Enter is ignored while the proposal popup is open, so accepting a proposal does
				// not also send it. An empty line is still sent as a bare newline but is not added
				// to the list.
				if (e.character == SWT.CR && !proposalAdapter.isProposalPopupOpen()) {
					recordCommand(commandText.getText().trim());
					if (!commandText.getText().trim().equals("")) {
						refreshHistory();
						commandText.setText("");
					}
				}
				if (e.keyCode == SWT.ARROW_UP) {
					selectPreviousCommand();
				}
				if (e.keyCode == SWT.ARROW_DOWN) {
					selectNextCommand();
				}
			}
		});

		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 5;
		Section historySection = toolkit.createSection(comPanel,
				Section.TITLE_BAR | Section.TWISTIE | Section.EXPANDED);
		historySection.setLayoutData(data);
		historySection.setText(Messages.ExecuteCommand_ComandHistory);

		historyList = new List(historySection, SWT.BORDER | SWT.V_SCROLL);
		historyList.setLayoutData(data);
		historySection.setClient(historyList);
		historyList.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				if (historyList.getSelectionCount() > 0) {
					String item = historyList.getItem(historyList.getSelectionIndex());
					sendCommand(item);
				}
			}
		});

		// register command content assist
		proposalAdapter = new ContentProposalHelper(commandText, new TextContentAdapter(),
				history.toArray(new String[history.size()]));

		createHistoryMenu(historyList);
		adaptRecursively(parent);
		// Must follow createHistoryMenu because disableInput touches executeItem; this covers a
		// training run that was already in progress when the view opened.
		applyInitialState();
	}

	private void applyInitialState() {
		if (TrainingController.instance.running) {
			disableInput();
		}
	}

	/**
	 * Gives the tree the toolkit's look, but List and Text children and their subtrees are skipped
	 * and keep their native styling.
	 */
	private void adaptRecursively(Control control) {
		toolkit.adapt(control, false, false);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				if (child instanceof List || child instanceof Text) {
					continue;
				}
				adaptRecursively(child);
			}
		}
	}

	/**
	 * fetch and set previous command from command text
	 */
	private void selectPreviousCommand() {
		if (history.size() == 0)
			return;
		// findHistoryIndex returns -1 for text not in history. With history [a, b, c], text "a"
		// (index 0) and unknown text both wrap to "c", and "c" gives "b".
		int index = findHistoryIndex();
		if (index - 1 < 0) {
			commandText.setText(history.get(history.size() - 1));
			return;
		}
		commandText.setText(history.get(index - 1));
	}

	/**
	 * fetch and set next command from command text
	 */
	private void selectNextCommand() {
		if (history.size() == 0)
			return;
		int index = findHistoryIndex();
		// With history [a, b, c], text "c" gives index 3 > 2 and wraps to "a"; unknown text gives
		// -1 + 1 = 0, which is also "a".
		if (index + 1 > history.size() - 1) {
			commandText.setText(history.get(0));
			return;
		}
		commandText.setText(history.get(index + 1));
	}

	private void recordCommand(String cmd) {
		if (!cmd.isEmpty()) {
			historyList.add(cmd);
			historyList.update();
		}
		sendCommand(cmd);

		// Selects the newest entry; when the list is empty the index is -1, which SWT's
		// List.select ignores.
		historyList.select(historyList.getItemCount() - 1);
		historyList.showSelection();
	}

	/**
	 * Linear search for an exact match; because history holds no duplicates, the index found is
	 * the only one.
	 */
	private int findHistoryIndex() {
		String str = commandText.getText();
		for (int i = 0; i < history.size(); i++) {
			if (str.equals(history.get(i))) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		// init runs before createPartControl, so state callbacks can arrive before any widget
		// exists; disableInput and enableInput guard against that.
		TrainingController.instance.addStateListener(this);
	}

	@Override
	public void dispose() {
		super.dispose();
		TrainingController.instance.removeStateListener(this);
		toolkit.dispose();
	}

	/**
	 * Keeps the first occurrence of each item; list [ls, pwd, ls] becomes history [ls, pwd], and
	 * the proposals are replaced with it.
	 */
	private void refreshHistory() {
		history.clear();
		for (String item : historyList.getItems()) {
			if (!history.contains(item)) {
				history.add(item);
			}
		}
		proposalAdapter.setProposals(history.toArray(new String[history.size()]));
	}

	/**
	 * send a command to the host board
	 * 
	 * @param commandString
	 *            command string
	 */
	protected void sendCommand(String commandString) {
		IConnection<?> activeConnection = ConnectionManager.INSTANCE.getActiveConnection();
		if (activeConnection != null && activeConnection.isConnected()) {
			try {
				// Every command gets a newline appended; an IOException is only printed, and
				// without a live connection the user gets a warning dialog instead.
				UbootController.instance.sendCommand(activeConnection, commandString + "\n");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			showNoConnectionWarning();
		}
	}

	private void createHistoryMenu(List list) {
		Menu menu = new Menu(list);
		list.setMenu(menu);
		// Item enablement is recomputed each time the menu opens, so Execute and Delete are
		// unavailable when nothing is selected.
		menu.addListener(SWT.Show, new Listener() {

			@Override
			public void handleEvent(Event event) {
				updateMenuState();
			}
		});
		executeItem = new MenuItem(menu, SWT.NONE);
		executeItem.setText(Messages.ExecuteCommandView_menuExecute);
		executeItem.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				String item = historyList.getItem(historyList.getSelectionIndex());
				sendCommand(item);
			}
		});

		new MenuItem(menu, SWT.SEPARATOR);

		deleteItem = new MenuItem(menu, SWT.NONE);
		deleteItem.setText(Messages.ExecuteCommand_delete);
		deleteItem.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				deleteSelectedHistory();
				// Refreshing after removal keeps proposals and arrow navigation in step; the text
				// stays in history if another copy remains in the list.
				refreshHistory();
			}
		});
		deleteAllItem = new MenuItem(menu, SWT.NONE);
		deleteAllItem.setText(Messages.ExecuteCommand_deleteAll);
		deleteAllItem.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				clearHistory();
				refreshHistory();
			}
		});
	}

	protected void updateMenuState() {
		if (historyList.getSelectionCount() == 0) {
			deleteItem.setEnabled(false);
			executeItem.setEnabled(false);
		} else {
			deleteItem.setEnabled(true);
			executeItem.setEnabled(true);
		}

		if (historyList.getItemCount() == 0) {
			deleteAllItem.setEnabled(false);
		} else {
			deleteAllItem.setEnabled(true);
		}
	}

	protected void clearHistory() {
		historyList.removeAll();
		historyList.update();
	}

	protected void deleteSelectedHistory() {
		int index = historyList.getSelectionIndex();
		historyList.remove(index);
		historyList.update();
	}

	private void showNoConnectionWarning() {
		MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning,
				Messages.NoConnectionFound);
	}

	private GridData createGridData(int span) {
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = span;
		return layoutData;
	}

	@Override
	public void disableInput() {
		// The null and disposed checks cover callbacks that arrive before createPartControl or
		// after the widgets are gone.
		if (commandText == null || commandText.isDisposed()) {
			return;
		}
		commandText.setEnabled(false);
		historyList.setEnabled(false);
		executeItem.setEnabled(false);
	}

	@Override
	public void enableInput() {
		if (commandText == null || commandText.isDisposed()) {
			return;
		}
		commandText.setEnabled(true);
		historyList.setEnabled(true);
		executeItem.setEnabled(true);
	}

}
