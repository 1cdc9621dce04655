/*
 * Builds an Eclipse view that collects the settings for a kernel DDR training run and hands them
 * to TrainingController. The settings are the script, register and result files, a timeout, an
 * optional TFTP download and board network addresses. createPartControl lays out the widgets, then
 * restoreSettings fills them and sets their enabled states through the update methods, whose order
 * matters because each one reads state the previous one set. The Start button path runs
 * startKernelTraining, then runKernelTraining, an optional downloadViaTftp, then runTraining,
 * which validates the paths, parses the script into the shared trainingRequest and starts the
 * controller. The view listens to the controller through onJobStarted and onDone to lock and
 * unlock its inputs, and to the device manager so that a device change reloads the per-device file
 * paths.
 */
package com.obvelin.huawei.ddrtraining.ui;

import com.obvelin.huawei.ddrtraining.Activator;
import com.obvelin.huawei.ddrtraining.Perspective;
import com.obvelin.huawei.platform.api.IDeviceChangedListener;
import com.obvelin.huawei.platform.api.IDeviceManager;
import com.obvelin.huawei.platform.api.chips.Chip;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.obvelin.exceptions.InvalidHexStringException;
import org.obvelin.exceptions.NullResultException;
import org.obvelin.exceptions.TimeoutException;
import org.obvelin.tftp.hitool.TFTPService;

import unnamed.RunConfig;
import unnamed.TrainingFiles;
import unnamed.JobCallback;
import unnamed.Training;
import unnamed.NetworkConfig;
import unnamed.TrainingParser;
import unnamed.CommandViewController;
import unnamed.IpAddressInput;
import unnamed.NetUtils;
import unnamed.Messages;
import unnamed.TrainingPreferences;
import unnamed.TrainingController;
import unnamed.UbootController;
import unnamed.ConsoleLogger;
import unnamed.DdrTrainingNames;
import unnamed.TrainingAppInfo;

/**
 * Registers itself as a job listener and a device listener in init and removes both in dispose.
 * Most methods read the widget fields directly, so they assume createPartControl has already run.
 */
public class TrainingSettingView extends ViewPart implements JobCallback, IDeviceChangedListener {
	/**
	 * Equals the fully qualified class name, so moving or renaming the class changes the id.
	 */
	public static String viewId = TrainingSettingView.class.getName();

	String pathSeparator = "/";

	/**
	 * Resources directory followed by pathSeparator, built once when the view object is created.
	 */
	String rootPath = TrainingFiles.resourcesDir + pathSeparator;
	/**
	 * Trimmed U-Boot parameters, kept in step with the parameter field by its modify listener and
	 * reread before each run; appended after the command with a single space.
	 */
	private String commandParams = "";
	/**
	 * U-Boot command timeout in seconds, seeded from preferences and then overwritten by the
	 * verify listener on its field; multiplied by 1000 when passed to the controller.
	 */
	private int ubootTimeout = TrainingPreferences.getExecuteTimeout();

	/**
	 * Kernel training timeout in seconds, seeded from preferences. The verify listener on
	 * kernelTimeoutText keeps it equal to the field and resets it to 25 when the field is emptied.
	 * Callers pass it as milliseconds, e.g. 25 becomes 25000.
	 */
	private int kernelTimeout = TrainingPreferences.getRebootTimeout();

	private Button kernelCheckbox;

	private Button ubootCheckbox;

	private Button kernelBrowseButton;

	private Text scriptFileText;

	private Combo ubootCommandCombo;

	private Text ubootTimeoutText;

	private Text ubootParamText;

	private Text kernelTimeoutText;

	private Text resultFileText;

	private Button resultBrowseButton;

	private Text regFileText;

	private Button regBrowseButton;

	private Button startButton;

	private Button cancelButton;

	private Combo serverIpCombo;

	private IpAddressInput ipAddressField;

	private IpAddressInput subnetMaskField;

	private IpAddressInput gatewayField;

	private Button useDefaultCheckbox;

	/**
	 * One request object reused for every run: each run sets its training, script path, register
	 * path, result path and save flag again before handing it to the controller.
	 */
	private RunConfig trainingRequest = new RunConfig();

	/**
	 * Edited live by the server IP combo and the three address fields. Passed to the controller
	 * only when automatic download is selected; otherwise null is passed.
	 */
	private NetworkConfig networkConfig = new NetworkConfig();

	/**
	 * Obtained from the OSGi registry in init; supplies the current device name used to locate
	 * every per-device file.
	 */
	private IDeviceManager deviceManager;

	private Button configBoardCheckbox;

	private Button autoDownloadCheckbox;

	private Combo byteLaneCombo;

	private Combo operationCombo;

	private Text defaultScriptText;

	/**
	 * Device name last read from deviceManager; several methods refresh it before use, and the
	 * TrainingFiles lookups key on it.
	 */
	private String currentDevice;

	/**
	 * Created in createPartControl and disposed in dispose; used for the sections and composites
	 * and to restyle controls in adaptControls.
	 */
	private FormToolkit formToolkit;

	/**
	 * Parent of all kernel inputs; onJobStarted disables it as a whole so no setting can change
	 * while a job runs.
	 */
	private Composite kernelComposite;

	/**
	 * Builds one collapsible kernel section and a centered two-button row beneath it.
	 * restoreSettings must run after both are built because it touches widgets from each.
	 * adaptControls runs last, over the whole parent tree.
	 */
	@Override
	public void createPartControl(Composite parent) {

		// The background is set to the system widget color so toolkit-made composites match plain
		// SWT controls.
		formToolkit = new FormToolkit(Display.getDefault());
		formToolkit.setBackground(Display.getDefault()
				.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		Composite areaCom = new Composite(parent, SWT.NONE);
		areaCom.setLayout(new GridLayout());
		areaCom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Section kernelSection = formToolkit.createSection(areaCom,
				Section.TITLE_BAR | Section.TWISTIE);
		kernelSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		kernelSection.setText(Messages.TrainingSettingView_Kernel_Training);
		kernelSection.setExpanded(true);
		kernelComposite = formToolkit.createComposite(kernelSection, SWT.BORDER);
		kernelComposite.setLayout(new GridLayout(3, false));
		kernelComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createKernelControls(kernelComposite);
		kernelSection.setClient(kernelComposite);

		Composite buttonComposite = formToolkit.createComposite(areaCom, SWT.NONE);
		buttonComposite.setLayout(new GridLayout(2, false));
		createButtons(buttonComposite);
		GridData buttonLayoutData = new GridData();
		buttonLayoutData.horizontalAlignment = GridData.CENTER;
		buttonLayoutData.horizontalSpan = 2;
		buttonComposite.setLayoutData(buttonLayoutData);

		restoreSettings();
		adaptControls(parent);
	}

	/**
	 * Applies the toolkit look to the control and then recursively to its children, with border
	 * tracking and painting both off (the two false flags). Text children are skipped together
	 * with their subtrees, so text fields keep their native look. Leaf controls end the recursion.
	 */
	private void adaptControls(Control control) {
		formToolkit.adapt(control, false, false);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				if (!(child instanceof Text)) {
					adaptControls(child);
				}
			}
		} else {
			return;
		}

	}

	/**
	 * Adds the download section across all three columns: an auto-download checkbox, then a
	 * bordered block with the server IP choice, a custom-configuration checkbox and a group of
	 * board address fields. The listeners write selections straight into networkConfig, so a run
	 * needs no separate read of these widgets.
	 */
	public void createConfigSection(Composite parent) {
		Section defaultSection = formToolkit.createSection(parent,
				Section.TITLE_BAR | Section.TWISTIE);
		defaultSection.setText(Messages.TrainingSettingView_Config);
		defaultSection.setExpanded(true);
		GridData sectionData = new GridData(GridData.FILL_BOTH);
		sectionData.horizontalSpan = 3;
		defaultSection.setLayoutData(sectionData);

		Composite client = formToolkit.createComposite(defaultSection, SWT.NONE);
		client.setLayout(new GridLayout(3, false));
		autoDownloadCheckbox = new Button(client, SWT.CHECK);
		autoDownloadCheckbox.setText(Messages.TrainingSettingView_downloadFile);
		autoDownloadCheckbox.setLayoutData(gridDataWithSpan(GridData.FILL_HORIZONTAL, 3));
		autoDownloadCheckbox.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				updateDownloadState();
			}
		});

		Composite childrenClient = formToolkit.createComposite(client, SWT.BORDER);
		childrenClient.setLayout(new GridLayout(3, false));
		childrenClient.setLayoutData(gridDataWithSpan(GridData.FILL_BOTH, 3));
		new Label(childrenClient, SWT.NONE).setText(Messages.TrainingSettingView_ServiceIP);
		serverIpCombo = new Combo(childrenClient, SWT.READ_ONLY);
		serverIpCombo.setLayoutData(gridDataWithSpan(GridData.FILL_HORIZONTAL, 2));

		// The server choices are the host's IPv4 addresses as listed once, when the view is built.
		String[] serverIps = NetUtils.getIpv4Addresses();
		serverIpCombo.setItems(serverIps);
		serverIpCombo.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// An empty item is ignored, so networkConfig keeps its previous server address.
				int index = serverIpCombo.getSelectionIndex();
				String item = serverIpCombo.getItem(index);
				if (!item.isEmpty())
					networkConfig.setServerIp(item);
			}
		});
		configBoardCheckbox = formToolkit.createButton(childrenClient,
				Messages.TrainingSettingView_custom_configuration, SWT.CHECK);
		configBoardCheckbox.setLayoutData(gridDataWithSpan(GridData.FILL_HORIZONTAL, 3));
		configBoardCheckbox.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				updateConfigBoardEnabled();
			}
		});
		Group boardGroup = new Group(childrenClient, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginLeft = 10;
		layout.marginRight = 10;
		layout.marginWidth = 5;
		boardGroup.setLayout(layout);
		boardGroup.setText(Messages.TrainingSettingView_boradConfig);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 3;
		boardGroup.setLayoutData(data);
		// Horizontal fill with a minimum width of 100 pixels for the address fields.
		GridData griddata = new GridData(SWT.FILL, SWT.FILL, true, false
				);
		griddata.minimumWidth = 100;
		new Label(boardGroup, SWT.NONE).setText(Messages.TrainingSettingView_IPAddress);
		ipAddressField = new IpAddressInput(boardGroup, SWT.BORDER);
		ipAddressField.setLayoutData(griddata);
		// Each address field copies its value into networkConfig on every modification, so
		// networkConfig follows what is shown.
		ipAddressField.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				networkConfig.setIp(ipAddressField.getAddress());
			}
		});
		new Label(boardGroup, SWT.NONE).setText(Messages.TrainingSettingView_SubnetMask);
		subnetMaskField = new IpAddressInput(boardGroup, SWT.BORDER);
		subnetMaskField.setLayoutData(griddata);
		subnetMaskField.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				networkConfig.setSubnetMask(subnetMaskField.getAddress());
			}
		});
		new Label(boardGroup, SWT.NONE).setText(Messages.TrainingSettingView_getWay);
		gatewayField = new IpAddressInput(boardGroup, SWT.BORDER);
		gatewayField.setLayoutData(griddata);
		gatewayField.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				networkConfig.setGateway(gatewayField.getAddress());
			}
		});
		defaultSection.setClient(client);
	}

	/**
	 * The server IP and custom-configuration controls follow the auto-download checkbox.
	 * updateConfigBoardEnabled is called after configBoardCheckbox's enabled state is set, because
	 * it reads that state to decide whether the address fields may be enabled.
	 */
	protected void updateDownloadState() {

		boolean selection = autoDownloadCheckbox.getSelection();
		serverIpCombo.setEnabled(selection);
		configBoardCheckbox.setEnabled(selection);
		updateConfigBoardEnabled();

	}

	/**
	 * Creates layout data with the given style flags spanning span columns; e.g. (FILL_HORIZONTAL,
	 * 3) fills the full width of a three-column grid.
	 */
	private GridData gridDataWithSpan(int style, int span) {
		GridData data = new GridData(style);
		data.horizontalSpan = span;
		return data;
	}

	/**
	 * Looks up the IDeviceManager service through this bundle's context and subscribes to device
	 * changes. With no service registered, the view fails to open with a PartInitException.
	 */
	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		// The listeners registered here are removed again in dispose, or at once when init fails.
		TrainingController.instance.addJobListener(this);

		BundleContext bundleContext = Activator.getDefault().getBundle()
				.getBundleContext();
		ServiceReference<?> serviceReference = bundleContext
				.getServiceReference(IDeviceManager.class);
		if (serviceReference == null) {
			String warning = "IDeviceManager can not be found!";
			ConsoleLogger.println(warning);
			TrainingController.instance.removeJobListener(this);
			throw new PartInitException(warning);
		}
		deviceManager = (IDeviceManager) bundleContext.getService(serviceReference);
		deviceManager.addDeviceChangedListener(this);
	}

	/**
	 * Undoes both registrations made in init and releases the toolkit's resources.
	 */
	@Override
	public void dispose() {
		super.dispose();
		TrainingController.instance.removeJobListener(this);
		deviceManager.removeDeviceChangedListener(this);
		formToolkit.dispose();
	}

	/**
	 * Returns a message to show when the U-Boot command is blank or only spaces, or null when a
	 * command is present; callers stop on a non-null result.
	 */
	private String validateCommand() {
		String command = ubootCommandCombo.getText().trim();
		if (command.length() == 0) {
			return Messages.TrainingSettingView_SelectCommand;
		}
		return null;
	}

	/**
	 * Handler of the Start button. With the kernel checkbox cleared it only warns; otherwise it
	 * starts the kernel path.
	 */
	protected void startKernelTraining() {
		boolean kernel = kernelCheckbox.getSelection();
		if (!kernel) {
			MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
					Messages.TrainingSettingView_PlleaseEnableKernel);
		} else if (kernel) {
			runKernelTraining();
		}
	}

	/**
	 * Dispatches on the two checkboxes: neither gives a warning, both run the combined path,
	 * kernel alone runs the kernel path, and U-Boot alone sends the command directly to the
	 * controller.
	 */
	protected void startTraining() {
		boolean kernel = kernelCheckbox.getSelection();
		boolean uboot = ubootCheckbox.getSelection();
		if (!kernel && !uboot) {
			MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
					Messages.TrainingSettingView_SelectKernelFile);
		} else if (kernel && uboot) {
			runCombinedTraining();

		} else if (kernel && !uboot) {
			runKernelTraining();
		} else if (uboot && !kernel) {
			String validUBoot = validateCommand();
			if (validUBoot != null) {
				MessageDialog.openInformation(getSite().getShell(), Messages.Warning,
						validUBoot);
				return;
			}
			String command = ubootCommandCombo.getText().trim();

			commandParams = ubootParamText.getText().trim();
			// The command and timeout are stored in preferences before running. The sent line is
			// the command, plus a space and the parameters when there are any, e.g. command cmd
			// with parameters "-n 2" gives "cmd -n 2".
			TrainingPreferences.setCommand(command);
			TrainingPreferences.setExecuteTimeout(ubootTimeout);
			StringBuilder sb = new StringBuilder();
			sb.append(command);

			if (commandParams.length() > 0)
				sb.append(" " + commandParams);
			// The timeout is entered in seconds and passed in milliseconds, e.g. 30 becomes 30000.
			TrainingController.instance.runCommand(sb.toString(), ubootTimeout * 1000);
		}
	}

	/**
	 * Runs U-Boot DDR training and kernel training as one controller call. It accepts only the DDR
	 * training command, resolves the script, register and result files from the defaults or the
	 * text fields, parses the script and fills trainingRequest. Any failed check shows a warning
	 * and returns without running.
	 */
	private void runCombinedTraining() {
		String validUBoot = validateCommand();
		if (validUBoot != null) {
			MessageDialog.openInformation(getSite().getShell(), Messages.Warning,
					validUBoot);
			return;
		}
		String command = ubootCommandCombo.getText().trim();
		if (!command.equals(DdrTrainingNames.ddrTrainingName)) {
			MessageDialog
					.openInformation(
							getSite().getShell(),
							Messages.Warning,
							Messages.TrainingSettingView_When_execute_both_kernel_and_uboot_training_the_uboot_command_should_be_DDR_TRAINING_only);
			return;
		}
		TrainingPreferences.setCommand(command);

		TrainingPreferences.setExecuteTimeout(ubootTimeout);

		File scriptFile = null;
		File regFile = null;
		File resultFile = null;
		boolean defaultKernel = useDefaultCheckbox.getSelection();
		// Default mode: the script name comes from the operation and byte-lane combos, and both
		// that script and the device's register file must exist.
		if (defaultKernel) {
			scriptFile = configFileFor(currentDevice);
			regFile = TrainingFiles.getRegFile(currentDevice);
			resultFile = TrainingFiles.getResultFile(currentDevice);

			// The script must be an existing regular file; a directory of that name is refused.
			if ((!scriptFile.exists() || !scriptFile.isFile()) && (defaultKernel)) {
				MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
						Messages.TrainingSettingView_loadDefaultValueFaild + "\r\n"
								+ scriptFile.getAbsolutePath());
				return;
			}
			if (!regFile.exists()) {
				MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
						Messages.TrainingSettingView_RegFileIsNotExist);
				return;
			}
		} else {

			// Custom mode: the script is required, while empty register and result fields are
			// allowed and become null.
			String trim = scriptFileText.getText().trim();
			if (trim.trim().length() == 0) {
				String message = Messages.TrainingSettingView_SelectScriptFile;

				MessageDialog.openWarning(getSite().getShell(), Messages.Warning, message);
				return;
			}
			scriptFile = new File(trim);
			if (!scriptFile.exists() || !scriptFile.isFile()) {
				MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
						Messages.TrainingSettingView_ConfigFileDoesnotExist + "\r\n"
								+ scriptFile.getAbsolutePath());
				return;
			}
			String regText = regFileText.getText().trim();
			if (regText.trim().length() == 0)
				regFile = null;
			else {
				regFile = new File(regText);
				if (!regFile.exists()) {
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							Messages.TrainingSettingView_RegFileIsNotExist);
					return;
				}
				if (regFile.isDirectory()) {
					String message = Messages.TrainingSettingView_RegFileIsDirectory;
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							message);
					return;
				}
			}

			String result = resultFileText.getText().trim();
			if (result.trim().length() == 0)
				resultFile = null;
			else {
				resultFile = new File(result);
				// A result path that does not exist yet is accepted; only an existing directory is
				// refused.
				if (resultFile.isDirectory()) {
					String message = Messages.TrainingSettingView_ResultIsNotDirectory;
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							message);
					return;
				}
			}
		}

		Training training = loadScript(scriptFile);
		if (training == null)
			return;

		trainingRequest.setTraining(training);
		trainingRequest.setFilePath(scriptFile.getAbsolutePath());
		trainingRequest.setRegFilePath(regFile == null ? null : regFile.getAbsolutePath());
		// An empty result field falls back to the device's default result file.
		if (resultFile == null) {
			resultFile = TrainingFiles.getResultFile(currentDevice);
		}
		trainingRequest.setResultFilePath(resultFile.getAbsolutePath());
		// The save flag is set only for a custom configuration; see isCustomConfig.
		trainingRequest.setSaveResult(isCustomConfig());
		// The files above were resolved with the value currentDevice already held; from here the
		// field is reread from the device manager, and the download step uses the new value.
		currentDevice = deviceManager.getCurrentDevice();
		commandParams = ubootParamText.getText().trim();
		StringBuilder sb = new StringBuilder();

		sb.append(command);

		if (commandParams.length() > 0)
			sb.append(" " + commandParams);
		boolean autoDownloading = autoDownloadCheckbox.getSelection();

		// With auto-download, the controller runs only if the TFTP step succeeds, and it also
		// receives networkConfig and whether the board addresses are custom. Without
		// auto-download, null and false are passed instead.
		if (autoDownloading) {
			boolean isSuccess = downloadViaTftp(this.currentDevice);
			if (isSuccess) {
				boolean isConfigBoard = configBoardCheckbox.getSelection();
				TrainingController.instance.runScript(sb.toString(), ubootTimeout * 1000,
						trainingRequest, networkConfig, autoDownloading, isConfigBoard,
						kernelTimeout * 1000);
			}
		} else {
			TrainingController.instance.runScript(sb.toString(), ubootTimeout * 1000,
					trainingRequest, null, autoDownloading, false, kernelTimeout * 1000);
		}

	}

	/**
	 * Builds the default script name from configBaseName, nameSeparator, the operation combo text,
	 * the byte-lane combo text and xmlExtension, and looks it up through TrainingFiles.getFile for
	 * the given device. For example, operation write and lane 7 give configBaseName +
	 * nameSeparator + "write7" + xmlExtension. A combo with no selection contributes empty text.
	 */
	File configFileFor(String device) {
		String fileName = TrainingFiles.configBaseName + TrainingFiles.nameSeparator
				+ operationCombo.getText().trim() + byteLaneCombo.getText().trim()
				+ TrainingFiles.xmlExtension;
		return TrainingFiles.getFile(device, fileName);
	}

	// The result is saved only when the default script is not used.
	private boolean isCustomConfig() {
		// A missing or disposed checkbox counts as custom, so the result is then saved as well.
		boolean res = useDefaultCheckbox != null && !useDefaultCheckbox.isDisposed()
				&& useDefaultCheckbox.getSelection();
		return !res;
	}

	/**
	 * Refreshes currentDevice, then runs the optional TFTP download first; a failed download stops
	 * here without training. runTraining is told whether the download path was taken, so it knows
	 * whether to send networkConfig.
	 */
	private void runKernelTraining() {
		this.currentDevice = deviceManager.getCurrentDevice();

		boolean autoDownloading = autoDownloadCheckbox.getSelection();

		if (autoDownloading) {
			boolean isSuccess = downloadViaTftp(this.currentDevice);
			if (isSuccess) {
				runTraining(currentDevice, true);
			}
		} else {
			runTraining(currentDevice, false);
		}

	}

	/**
	 * Resolves the files as the combined path does, with two differences. Default mode leaves the
	 * register file null and uses the device's default result file. Custom mode falls back to that
	 * default result file when the result field is empty.
	 */
	private void runTraining(String currentDevice, boolean autoDownloading) {
		File scriptFile = null;
		File regFile = null;
		File resultFile = null;
		boolean kernelDefault = useDefaultCheckbox.getSelection();
		if (kernelDefault) {

			scriptFile = configFileFor(currentDevice);
			if ((!scriptFile.exists() || !scriptFile.isFile()) && (kernelDefault)) {
				MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
						Messages.TrainingSettingView_loadDefaultValueFaild + "\r\n"
								+ scriptFile.getAbsolutePath());
				return;
			}
			resultFile = TrainingFiles.getResultFile(currentDevice);
		} else {
			String trim = scriptFileText.getText().trim();
			if (trim.trim().length() == 0) {
				String message = Messages.TrainingSettingView_SelectScriptFile;
				MessageDialog.openWarning(getSite().getShell(), Messages.Warning, message);
				return;
			}
			scriptFile = new File(trim);
			if (!scriptFile.exists() || !scriptFile.isFile()) {
				MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
						Messages.TrainingSettingView_ConfigFileDoesnotExist + "\r\n"
								+ scriptFile.getAbsolutePath());
				return;
			}
			String regText = regFileText.getText().trim();
			if (regText.trim().length() == 0)
				regFile = null;
			else {
				regFile = new File(regText);
				if (!regFile.exists()) {
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							Messages.TrainingSettingView_RegFileIsNotExist);
					return;
				}

				if (regFile.isDirectory()) {
					String message = Messages.TrainingSettingView_RegFileIsDirectory;
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							message);
					return;
				}
			}

			String result = resultFileText.getText().trim();
			if (result.trim().length() == 0)
				resultFile = TrainingFiles.getResultFile(currentDevice);
			else {
				resultFile = new File(result);
				if (resultFile.isDirectory()) {
					String message = Messages.TrainingSettingView_ResultIsNotDirectory;
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							message);
					return;
				}
			}
		}
		// The chosen script and result files are saved to preferences before the script is parsed,
		// so they are stored even when parsing fails.
		TrainingPreferences.setDdrTrainingFile(scriptFile);
		TrainingPreferences.setDdrTrainingFileResult(resultFile);

		Training training = loadScript(scriptFile);
		if (training == null)
			return;

		trainingRequest.setTraining(training);
		trainingRequest.setFilePath(scriptFile.getAbsolutePath());
		trainingRequest.setRegFilePath(regFile == null ? null : regFile.getAbsolutePath());
		if (resultFile == null) {
			resultFile = TrainingFiles.getResultFile(currentDevice);
		}
		trainingRequest.setResultFilePath(resultFile.getAbsolutePath());
		trainingRequest.setSaveResult(isCustomConfig());

		// Controller failures of the four listed kinds are only printed to the error stream; the
		// user sees no dialog for them.
		try {

			if (autoDownloading) {
				boolean isConfigBoard = configBoardCheckbox.getSelection();
				TrainingController.instance.runTraining(trainingRequest, networkConfig,
						true, isConfigBoard, kernelTimeout * 1000);
			} else {
				TrainingController.instance.runTraining(trainingRequest, null, false,
						false, kernelTimeout * 1000);
			}
		} catch (NullResultException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		} catch (InvalidHexStringException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requires the device's watchdog file to exist and starts the TFTP service under the
	 * application name with that file. A missing file, or a SocketException while starting, shows
	 * a warning and returns false. On success, custom board addresses are saved to preferences
	 * when that option is checked, and true lets the caller continue.
	 */
	private boolean downloadViaTftp(String currentDevice) {
		File home = TrainingFiles.getWatchdogFile(currentDevice);
		if (!home.exists()) {
			MessageDialog.openWarning(getSite().getShell(), Messages.Warning, NLS.bind(
					Messages.TrainingSettingView_DownLoadFileIsNotFound,
					home.getAbsoluteFile()));
			return false;
		}

		try {
			TFTPService.TFTP.start(TrainingAppInfo.appName, home);
			ConsoleLogger.printlnInfo(Messages.TrainingSettingView_TFTP_Success);
		} catch (SocketException e) {
			MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
					Messages.TrainingSettingView_TFTP_faild);
			return false;
		}
		boolean configBoard = configBoardCheckbox.getSelection();
		if (configBoard) {
			TrainingPreferences.setDownloadIpAddress(ipAddressField.getAddress());
			TrainingPreferences.setDownloadNetmask(subnetMaskField.getAddress());
			TrainingPreferences.setDownloadGateway(gatewayField.getAddress());
		}
		return true;
	}

	/**
	 * Parses the script file into a Training. Any exception is printed and shown to the user with
	 * its message, and null tells the caller to stop.
	 */
	private Training loadScript(File script) {
		try {
			return TrainingParser.loadTraining(script);
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
					Messages.TrainingSettingView_InvalidFile + "\r\n" + e.getMessage());
			return null;
		}
	}

	/**
	 * Cancels through UbootController, the same controller whose job decides in onJobStarted
	 * whether this button is enabled.
	 */
	protected void onCancel() {
		UbootController.instance.cancelJob(false);

	}

	/**
	 * Puts the widgets into their start state. The U-Boot block is filled only when its checkbox
	 * exists. The kernel checkbox is checked before updateKernelEnabled, so that call enables the
	 * kernel inputs and loads the device's file paths. The combos are set to their last items
	 * (write and lane 7) before updateDefaultScript(false), which reads them to name the default
	 * script without writing to the console.
	 */
	private void restoreSettings() {

		if (ubootCheckbox != null) {
			ubootCommandCombo.setItems(new String[] { DdrTrainingNames.ddrTrainingName, DdrTrainingNames.ddrPressureName });
			ubootCommandCombo.select(0);
			ubootCheckbox.setSelection(false);
			ubootTimeoutText.setText(String.valueOf(ubootTimeout));
			ubootParamText.setText(commandParams);
		}

		kernelTimeoutText.setText(String.valueOf(kernelTimeout));
		kernelCheckbox.setSelection(true);

		ipAddressField.setAddress(networkConfig.getIp());
		subnetMaskField.setAddress(networkConfig.getSubnetMask());
		gatewayField.setAddress(networkConfig.getGateway());
		// The last item equal to the stored server address wins; with no match, the combo keeps no
		// selection.
		int index = -1;
		for (int i = 0; i < serverIpCombo.getItemCount(); i++) {
			String item = serverIpCombo.getItem(i);
			if (item.equals(networkConfig.getServerIp()))
				index = i;
		}
		if (index != -1) {
			serverIpCombo.select(index);
		}
		cancelButton.setEnabled(false);
		updateKernelEnabled();
		updateUbootEnabled();
		byteLaneCombo.select(byteLaneCombo.getItemCount() - 1);
		operationCombo.select(operationCombo.getItemCount() - 1);
		updateDefaultScript(false);

	}

	/**
	 * Fills the three-column kernel grid row by row: the checkbox; the script, result and register
	 * rows of label, text and Browse; the timeout row; then the advanced and download sections.
	 * Each text field warns on Enter when its content is unusable but never clears it, and
	 * runTraining checks every path again.
	 */
	private void createKernelControls(Composite kernelControl) {
		kernelCheckbox = new Button(kernelControl, SWT.CHECK);
		kernelCheckbox.setText(Messages.TrainingSettingView_Kernel);
		kernelCheckbox.setLayoutData(gridDataWithSpan(3));
		kernelCheckbox.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				updateKernelEnabled();
			}
		});
		Label fileLabel = new Label(kernelControl, SWT.NONE);
		fileLabel.setText(Messages.TrainingSettingView_File);

		scriptFileText = new Text(kernelControl, SWT.BORDER);
		// DefaultSelection fires when Enter is pressed in the field; an empty field is not
		// checked.
		scriptFileText.addListener(SWT.DefaultSelection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (scriptFileText.getText().length() == 0)
					return;
				File file = new File(scriptFileText.getText());
				if (!file.exists() || !file.isFile()) {
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							NLS.bind(Messages.FileDoesnotExist, scriptFileText.getText()));
				}
			}
		});
		scriptFileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		kernelBrowseButton = new Button(kernelControl, SWT.NONE);
		kernelBrowseButton.setText(Messages.Browse);
		// Opens the chooser in the current device's directory, filtered to XML first. A cancelled
		// dialog returns null and changes nothing.
		kernelBrowseButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				File deviceDirectory = TrainingFiles.getDeviceFile(deviceManager
						.getCurrentDevice());
				String open = chooseFile(new String[] { "*.xml", "*.*" }, deviceDirectory
						.getAbsolutePath());
				if (open == null)
					return;

				File file = new File(open);
				if (!file.exists()) {
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							NLS.bind(Messages.FileDoesnotExist, open));
					return;
				}
				scriptFileText.setText(open);
			}
		});

		Label resultFileLabel = new Label(kernelControl, SWT.NONE);
		resultFileLabel.setText(Messages.TrainingSettingView_ResultFile);
		resultFileText = new Text(kernelControl, SWT.BORDER);
		resultFileText.addListener(SWT.DefaultSelection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (resultFileText.getText().length() == 0)
					return;
				File file = new File(resultFileText.getText());
				if (file.exists() && file.isDirectory()) {
					String message = Messages.TrainingSettingView_ResultIsNotDirectory;
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							message);
					return;
				}
			}
		});
		resultFileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		resultBrowseButton = new Button(kernelControl, SWT.NONE);
		resultBrowseButton.setText(Messages.Browse);
		// Unlike the other Browse buttons, this one does not check that the chosen result path
		// exists, and it stores the path in preferences at once.
		resultBrowseButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				File deviceDirectory = TrainingFiles.getDeviceFile(deviceManager
						.getCurrentDevice());
				String open = chooseFile(new String[] { "*.txt", "*.*" },
						deviceDirectory.getAbsolutePath());
				if (open == null)
					return;

				resultFileText.setText(open);
				String trim = resultFileText.getText().trim();
				File file = new File(trim);
				TrainingPreferences.setDdrTrainingFileResult(file);
			}
		});
		Label regFileLable = new Label(kernelControl, SWT.NONE);
		regFileLable.setText(Messages.TrainingSettingView_RegFile);
		regFileText = new Text(kernelControl, SWT.BORDER);
		regFileText.addListener(SWT.DefaultSelection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (regFileText.getText().length() == 0)
					return;
				File file = new File(regFileText.getText());
				if (!file.exists() || !file.isFile()) {
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							NLS.bind(Messages.FileDoesnotExist, regFileText.getText()));
				}
			}
		});
		regFileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		regBrowseButton = new Button(kernelControl, SWT.NONE);
		regBrowseButton.setText(Messages.Browse);
		regBrowseButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				File deviceDirectory = TrainingFiles.getDeviceFile(deviceManager
						.getCurrentDevice());
				String open = chooseFile(new String[] { "*.bin", "*.*" },
						deviceDirectory.getAbsolutePath());
				if (open == null)
					return;

				File file = new File(open);
				if (!file.exists()) {
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							NLS.bind(Messages.FileDoesnotExist, open));
					return;
				}
				regFileText.setText(open);
			}
		});

		Label commandTimeoutLabel = new Label(kernelControl, SWT.NONE);
		commandTimeoutLabel.setText(Messages.TrainingSettingView_Timeout);
		kernelTimeoutText = new Text(kernelControl, SWT.BORDER);
		kernelTimeoutText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Rebuilds the text as it would be after the edit, by deleting the replaced range and
		// inserting the new text, and accepts the edit only if the result parses as an int.
		// Example: with field "30", typing "a" at index 2 gives "30a", which fails to parse, so
		// doit is false and the field stays "30". Clearing the field is allowed and sets
		// kernelTimeout to 25; values too large for an int fail to parse and are refused.
		kernelTimeoutText.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				StringBuilder sb = new StringBuilder(kernelTimeoutText.getText());
				sb.delete(e.start, e.end);
				sb.insert(e.start, e.text);
				if (sb.length() == 0) {
					kernelTimeout = 25;
					return;
				}
				try {
					kernelTimeout = Integer.parseInt(sb.toString());
				} catch (NumberFormatException e1) {
					e.doit = false;
				}
			}
		});
		new Label(kernelControl, SWT.NONE).setText(Messages.TrainingSettingView_second);
		createAdvanceSection(kernelControl);
		createConfigSection(kernelControl);
	}

	/**
	 * Shows an open dialog on the active shell, starting in parent with the given filter patterns.
	 * Returns the chosen path, or null if the user cancels.
	 */
	private String chooseFile(String[] exts, String parent) {
		FileDialog fileDialog = new FileDialog(
				Display.getDefault().getActiveShell(), SWT.OPEN);
		fileDialog.setFilterPath(parent);
		fileDialog.setFilterExtensions(exts);
		return fileDialog.open();
	}

	/**
	 * Adds the section for default scripts: the use-default checkbox, then the operation and
	 * byte-lane combos and a read-only field showing the resolved default script path. Changing
	 * either combo calls updateDefaultScript(true), so the new path is also written to the
	 * console. Unlike the download section, it is not expanded when created.
	 */
	private void createAdvanceSection(Composite kernelControl) {
		Section defaultSection = formToolkit.createSection(kernelControl,
				Section.TITLE_BAR | Section.TWISTIE);
		defaultSection.setText(Messages.TrainingSettingView_Advance);
		GridData sectionData = new GridData(GridData.FILL_HORIZONTAL);
		sectionData.horizontalSpan = 3;
		defaultSection.setLayoutData(sectionData);

		Composite client = formToolkit.createComposite(defaultSection, SWT.NONE);
		client.setLayout(new GridLayout(3, false));
		defaultSection.setClient(client);
		GridData data = new GridData();
		data.horizontalSpan = 3;
		useDefaultCheckbox = new Button(client, SWT.CHECK);
		useDefaultCheckbox.setText(Messages.TrainingSettingView_useDefaultValue);
		useDefaultCheckbox.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
				false, 3, 1));
		useDefaultCheckbox.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				updateDefaultControls();
			}
		});

		Composite defaultcom = new Composite(client, SWT.NONE);
		defaultcom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 3, 1));
		defaultcom.setLayout(new GridLayout(3, false));
		operationCombo = new Combo(defaultcom, SWT.BORDER | SWT.READ_ONLY);
		operationCombo.setItems(new String[] { "read", "write" });
		operationCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true,
				1, 1));
		operationCombo.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				updateDefaultScript(true);
			}
		});
		byteLaneCombo = new Combo(defaultcom, SWT.BORDER | SWT.READ_ONLY);
		byteLaneCombo.setItems(new String[] { "0", "1", "2", "3", "4", "5", "6", "7" });
		byteLaneCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1,
				1));
		byteLaneCombo.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				updateDefaultScript(true);
			}
		});

		defaultScriptText = new Text(defaultcom, SWT.READ_ONLY);
		defaultScriptText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

	}

	/**
	 * Clearing the kernel checkbox disables every kernel and download input. Checking it
	 * re-enables them through updateDefaultControls and updateDownloadState, which choose between
	 * default and custom inputs and set up the download settings. It then reloads the device's
	 * file paths into the text fields.
	 */
	protected void updateKernelEnabled() {
		boolean selection = kernelCheckbox.getSelection();

		if (!selection) {
			useDefaultCheckbox.setEnabled(false);
			operationCombo.setEnabled(false);
			byteLaneCombo.setEnabled(false);
			defaultScriptText.setEnabled(false);
			scriptFileText.setEnabled(false);
			kernelBrowseButton.setEnabled(false);
			regFileText.setEnabled(false);
			regBrowseButton.setEnabled(false);
			resultFileText.setEnabled(false);
			resultBrowseButton.setEnabled(false);
			kernelTimeoutText.setEnabled(false);

			autoDownloadCheckbox.setEnabled(false);
			serverIpCombo.setEnabled(false);
			configBoardCheckbox.setEnabled(false);
			ipAddressField.setEnabled(false);
			subnetMaskField.setEnabled(false);
			gatewayField.setEnabled(false);
		} else {
			ConsoleLogger
					.printlnInfo("Please ensure the watchdog is configured correctly!");
			useDefaultCheckbox.setEnabled(true);

			kernelTimeoutText.setEnabled(true);
			updateDefaultControls();

			autoDownloadCheckbox.setEnabled(true);

			updateDownloadState();
			loadScriptPaths();
		}
	}

	/**
	 * True when the page's active perspective id equals the Perspective class name; false when the
	 * site has no page.
	 */
	boolean isTrainingPerspective() {
		IWorkbenchPage page = getSite().getPage();
		if (page == null)
			return false;
		IPerspectiveDescriptor perspective = page.getPerspective();
		return (Perspective.class.getName().equals(perspective.getId()));
	}

	/**
	 * Refreshes currentDevice and fills the script, register and result fields from the device's
	 * standard files, leaving a field empty when its file is missing; any path the user typed is
	 * replaced. Only the script lookup is reported to the console, which is brought to the top
	 * only in the training perspective.
	 */
	private void loadScriptPaths() {
		boolean bringConsoleToTop = isTrainingPerspective();
		this.currentDevice = deviceManager.getCurrentDevice();
		File file = TrainingFiles.getFile(currentDevice, TrainingFiles.configFileName);
		if (!file.exists()) {
			scriptFileText.setText("");

			StringBuilder sb = new StringBuilder("Script File Not Found:\t"
					+ file.getAbsolutePath());
			sb.append("\n Please select a script to execute.");
			ConsoleLogger.printlnWarning(sb.toString(), bringConsoleToTop);
		} else {
			scriptFileText.setText(file.getAbsolutePath());
			ConsoleLogger.printlnInfo(
					"Script File:\t" + scriptFileText.getText(), bringConsoleToTop);
		}
		file = TrainingFiles.getRegFile(currentDevice);
		if (!file.exists()) {
			regFileText.setText("");
		} else {
			regFileText.setText(file.getAbsolutePath());
		}
		file = TrainingFiles.getResultFile(currentDevice);
		if (!file.exists()) {
			resultFileText.setText("");
		} else {
			resultFileText.setText(file.getAbsolutePath());
		}
	}

	/**
	 * Refreshes currentDevice and shows either the default script's absolute path or a not-found
	 * message with its file name. With output true the result also goes to the console, which is
	 * brought to the top; with false only the field changes.
	 */
	protected void updateDefaultScript(boolean output) {
		this.currentDevice = deviceManager.getCurrentDevice();
		File scriptFile = configFileFor(currentDevice);
		if (!scriptFile.exists()) {
			defaultScriptText.setText(NLS.bind(
					Messages.TrainingSettingView_Cannot_Find_DefaultFile,
					scriptFile.getName()));
			if (output) {
				StringBuilder sb = new StringBuilder("Script File Not Found:\t"
						+ scriptFile.getAbsolutePath());
				sb.append("\n Please select a script to execute.");
				ConsoleLogger.printlnWarning(sb.toString(), true);
			}
		} else {
			defaultScriptText.setText(scriptFile.getAbsolutePath());
			if (output)
				ConsoleLogger.printlnInfo(
						"Script File:\t" + defaultScriptText.getText(), true);
		}

	}

	/**
	 * The address fields are enabled only when the custom-configuration checkbox is both enabled
	 * and checked. This relies on updateDownloadState having set that enabled state first.
	 */
	protected void updateConfigBoardEnabled() {
		boolean isEnable = configBoardCheckbox.isEnabled();
		if (isEnable) {
			boolean isConfig = configBoardCheckbox.getSelection();
			subnetMaskField.setEnabled(isConfig);
			ipAddressField.setEnabled(isConfig);
			gatewayField.setEnabled(isConfig);
		} else {
			subnetMaskField.setEnabled(false);
			ipAddressField.setEnabled(false);
			gatewayField.setEnabled(false);
		}
	}

	/**
	 * Called by the use-default checkbox and by updateKernelEnabled when kernel training is turned
	 * on; the timeout field stays enabled in both modes.
	 */
	protected void updateDefaultControls() {
		// customPaths holds the inverse of the checkbox: true means free paths and Browse are
		// usable, false means the operation and byte-lane combos are.
		boolean customPaths = !useDefaultCheckbox.getSelection();
		kernelBrowseButton.setEnabled(customPaths);
		resultBrowseButton.setEnabled(customPaths);
		regBrowseButton.setEnabled(customPaths);
		operationCombo.setEnabled(!customPaths);
		byteLaneCombo.setEnabled(!customPaths);
		defaultScriptText.setEnabled(!customPaths);
		scriptFileText.setEnabled(customPaths);
		resultFileText.setEnabled(customPaths);
		regFileText.setEnabled(customPaths);
		kernelTimeoutText.setEnabled(true);
	}

	/**
	 * Builds the U-Boot rows in a three-column grid: the checkbox, a read-only command combo, a
	 * parameter field mirrored into commandParams, and a timeout field. restoreSettings fills the
	 * combo and fields whenever ubootCheckbox exists.
	 */
	private void createUbootControls(Composite ubootControl) {
		ubootCheckbox = new Button(ubootControl, SWT.CHECK);
		ubootCheckbox.setText(Messages.TrainingSettingView_Uboot);
		ubootCheckbox.setLayoutData(gridDataWithSpan(3));
		ubootCheckbox.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				updateUbootEnabled();
			}
		});
		Label commandLabel = new Label(ubootControl, SWT.NONE);
		commandLabel.setText(Messages.TrainingSettingView_Command);
		ubootCommandCombo = new Combo(ubootControl, SWT.BORDER | SWT.READ_ONLY);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		ubootCommandCombo.setLayoutData(layoutData);

		Label paramLabel = new Label(ubootControl, SWT.NONE);
		paramLabel.setText(Messages.TrainingSettingView_Param);
		ubootParamText = new Text(ubootControl, SWT.BORDER);
		GridData paramLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		paramLayoutData.horizontalSpan = 2;
		ubootParamText.setLayoutData(paramLayoutData);
		ubootParamText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				commandParams = ubootParamText.getText().trim();
			}
		});
		Label commandTimeoutLabel = new Label(ubootControl, SWT.NONE);
		commandTimeoutLabel.setText(Messages.TrainingSettingView_UbootTimeout);
		ubootTimeoutText = new Text(ubootControl, SWT.BORDER);
		ubootTimeoutText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Uses the same edit preview as the kernel timeout, with two differences. A Backspace key
		// is let through without touching ubootTimeout, e.g. "30" becomes "3" on screen while
		// ubootTimeout stays 30. An emptied field is also allowed and leaves ubootTimeout at its
		// last parsed value.
		ubootTimeoutText.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				// backspace
				if (e.keyCode == SWT.BS)
					return;
				StringBuilder sb = new StringBuilder(ubootTimeoutText.getText());
				sb.delete(e.start, e.end);
				sb.insert(e.start, e.text);
				if (sb.length() == 0)
					return;
				try {
					ubootTimeout = Integer.parseInt(sb.toString());
				} catch (NumberFormatException e1) {
					e.doit = false;
				}
			}
		});
		new Label(ubootControl, SWT.NONE).setText(Messages.TrainingSettingView_second);
	}

	/**
	 * Returns at once when the U-Boot controls were not built; otherwise the command, parameter
	 * and timeout inputs follow the checkbox.
	 */
	protected void updateUbootEnabled() {
		if (ubootCheckbox == null)
			return;
		boolean selection = ubootCheckbox.getSelection();
		if (selection) {
			ConsoleLogger
					.printlnInfo("Please ensure the UBoot Training is supported by the Boot!");
		}
		ubootCommandCombo.setEnabled(selection);
		ubootParamText.setEnabled(selection);
		ubootTimeoutText.setEnabled(selection);
	}

	/**
	 * Start runs only the kernel path, through startKernelTraining. Cancel gets its own copy of
	 * the 80-pixel width hint, and restoreSettings leaves it disabled until a job starts.
	 */
	private void createButtons(Composite buttonControl) {
		GridData buttonData = new GridData();
		buttonData.widthHint = 80;
		startButton = new Button(buttonControl, SWT.NONE);
		startButton.setText(Messages.TrainingSettingView_BtnStart);
		startButton.setLayoutData(buttonData);
		startButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				startKernelTraining();
			}
		});
		cancelButton = new Button(buttonControl, SWT.NONE);
		cancelButton.setText(Messages.CANCEL_BUTTON);
		cancelButton.setLayoutData(GridDataFactory.copyData(buttonData));
		cancelButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				onCancel();
			}
		});

	}

	/**
	 * Non-filling layout data spanning span columns and centered horizontally; used for the
	 * checkboxes at the head of a grid.
	 */
	private GridData gridDataWithSpan(int span) {
		GridData spanData = new GridData();
		spanData.horizontalSpan = span;
		spanData.horizontalAlignment = SWT.CENTER;
		return spanData;
	}

	@Override
	public void setFocus() {
	}

	/**
	 * Locks the kernel inputs and Start while a job runs. Cancel is enabled only when
	 * UbootController reports a job, whichever job was passed in.
	 */
	@Override
	public void onJobStarted(Job job) {
		Job ubootJob = UbootController.instance.getJob();
		kernelComposite.setEnabled(false);
		startButton.setEnabled(false);
		if (ubootJob != null) {
			cancelButton.setEnabled(true);
		}
	}

	/**
	 * Restores the inputs and Start and disables Cancel, the same state restoreSettings leaves.
	 */
	@Override
	public void onDone() {
		kernelComposite.setEnabled(true);
		startButton.setEnabled(true);
		cancelButton.setEnabled(false);

	}

	/**
	 * A null chip is ignored; otherwise the chip's name triggers a reload.
	 */
	public void deviceChanged(Chip chip) {
		if (chip == null)
			return;
		onDeviceNameChanged(chip.getName());
	}

	/**
	 * Does nothing unless CommandViewController is available. Both calls below also reread
	 * currentDevice from the device manager. The default script is logged to the console only when
	 * use-default is checked, and loadScriptPaths then overwrites the three path fields.
	 */
	private void onDeviceNameChanged(String name) {
		if (!CommandViewController.isAvailable()) {
			return;
		}
		currentDevice = name;
		updateDefaultScript(useDefaultCheckbox != null
				&& useDefaultCheckbox.getSelection());
		loadScriptPaths();
	}

}
