/*
 * Builds an Eclipse view for configuring and starting DDR training: a U-Boot command with
 * parameters and a timeout, kernel training with script, register and result files and a timeout,
 * and an optional TFTP download with board network settings. The Start button leads to one of
 * three paths, chosen by the U-Boot and kernel checkboxes. Each path checks the fields, shows a
 * warning dialog and returns on the first failure, or else hands the run to the TrainingController
 * singleton. The controller reports back through onJobStarted and onDone, which switch the Start
 * and Cancel buttons, and the device manager found in init reports device changes that refresh the
 * per-device file paths. The timeout fields, networkSettings and trainingParams are shared state
 * that listeners keep updating between runs.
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

import unnamed.CommandViewController;
import unnamed.DdrTrainingNames;
import unnamed.IpAddressInput;
import unnamed.JobCallback;
import unnamed.Messages;
import unnamed.NetUtils;
import unnamed.NetworkConfig;
import unnamed.RunConfig;
import unnamed.Training;
import unnamed.TrainingAppInfo;
import unnamed.TrainingController;
import unnamed.TrainingFiles;
import unnamed.TrainingParser;
import unnamed.TrainingPreferences;
import unnamed.ConsoleLogger;

/**
 * Acts as a JobCallback so the controller can report job start and end, and as an
 * IDeviceChangedListener so a chip change refreshes the default file paths; both registrations are
 * made in init and undone in dispose.
 */
public class CopyOfTrainingSettingView extends ViewPart implements JobCallback, IDeviceChangedListener {

	String pathSeparator = "/";// NOSONAR
	String devicePathPrefix = TrainingFiles.resourcesDir + pathSeparator;
	/**
	 * Trimmed text of the U-Boot parameter field; the modify listener keeps it current, and each
	 * U-Boot run reads it again before building the command line.
	 */
	private String extraParams = "";// NOSONAR
	/**
	 * Held in seconds, like the field below; every use multiplies it by 1000 before passing it to
	 * the controller, so 25 becomes 25000.
	 */
	private int ubootTimeout = TrainingPreferences.getExecuteTimeout();// NOSONAR
	/**
	 * Kernel timeout in seconds, changed only by the verify listener on its text field; it drops
	 * back to 25 when that field is emptied.
	 */
	private int kernelTimeout = TrainingPreferences.getRebootTimeout();// NOSONAR
	private Button kernelCheckbox;
	private Button ubootCheckbox;
	private Button kernelBrowseButton;
	private Text kernelFileText;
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
	/**
	 * Last job passed to onJobStarted; cancelTraining cancels it.
	 */
	private Job runningJob;

	private Combo serverIpCombo;
	private IpAddressInput ipAddressField;
	private IpAddressInput subnetMaskField;
	private IpAddressInput gatewayField;
	private Button useDefaultCheckbox;
	/**
	 * A single instance reused by every kernel run; each run overwrites its training, script,
	 * register and result paths and its save flag before handing it to the controller.
	 */
	private RunConfig trainingParams = new RunConfig();
	/**
	 * Kept in step with the board address fields and server IP combo by their listeners, so it
	 * already holds the shown values when a run starts; it is passed to the controller only when
	 * downloading is selected.
	 */
	private NetworkConfig networkSettings = new NetworkConfig();
	private IDeviceManager deviceManager;
	private Button configBoardCheckbox;
	private Button downloadFileCheckbox;
	private Combo channelCombo;
	private Combo operationCombo;
	private Text defaultScriptText;
	/**
	 * Device name used to resolve per-device files; most methods reload it from deviceManager
	 * before use, so it acts as a cache rather than a source of truth.
	 */
	private String currentDevice;
	private FormToolkit formToolkit;

	@Override
	public void createPartControl(Composite parent) {
		// The toolkit is created here and disposed in dispose, so dispose assumes the part control
		// was built.
		formToolkit = new FormToolkit(Display.getDefault());
		formToolkit.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		Composite areaCom = new Composite(parent, SWT.NONE);
		areaCom.setLayout(new GridLayout());
		areaCom.setLayoutData(new GridData(GridData.FILL_BOTH));

		Section ubootSection = formToolkit.createSection(areaCom, Section.TITLE_BAR | Section.TWISTIE);
		ubootSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ubootSection.setText(Messages.TrainingSettingView_Uboot_Training);
		ubootSection.setExpanded(true);

		Composite ubootControl = formToolkit.createComposite(ubootSection, SWT.BORDER);
		ubootControl.setLayout(new GridLayout(3, false));
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		ubootControl.setLayoutData(layoutData);
		createUbootControls(ubootControl);
		ubootSection.setClient(ubootControl);

		Section kernelSection = formToolkit.createSection(areaCom, Section.TITLE_BAR | Section.TWISTIE);
		kernelSection.setLayoutData(new GridData(GridData.FILL_BOTH));
		kernelSection.setText(Messages.TrainingSettingView_Kernel_Training);
		kernelSection.setExpanded(true);

		Composite kernelControl = formToolkit.createComposite(kernelSection, SWT.BORDER);
		kernelControl.setLayout(new GridLayout(3, false));
		kernelControl.setLayoutData(new GridData(GridData.FILL_BOTH));
		createKernelControls(kernelControl);
		kernelSection.setClient(kernelControl);
		Composite buttonComposite = formToolkit.createComposite(areaCom, SWT.NONE);
		buttonComposite.setLayout(new GridLayout(2, false));
		createButtons(buttonComposite);
		GridData buttonLayoutData = new GridData();
		buttonLayoutData.horizontalAlignment = GridData.CENTER;
		buttonLayoutData.horizontalSpan = 2;
		buttonComposite.setLayoutData(buttonLayoutData);
		// Must run after all three builders, since it touches widgets from each of them, and after
		// init, because it reaches deviceManager through updateDefaultScriptLabel.
		initValues();
		// Applied last and from the parent down, so the toolkit background also reaches controls
		// added by the section builders.
		adaptControls(parent);
	}

	/**
	 * Recursively gives controls the toolkit look; a Text child is skipped along with any
	 * children, so input fields keep their native colors, while the control passed in is always
	 * adapted.
	 */
	private void adaptControls(Control control) {
		formToolkit.adapt(control, false, false);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				if (!(child instanceof Text)) {
					adaptControls(child);
				}
			}
		}

	}

	/**
	 * Builds the download block inside the kernel area: a download checkbox that gates the server
	 * IP and board configuration, plus a group of three address fields whose modify listeners
	 * write straight into networkSettings.
	 */
	public void createConfigSection(Composite parent) {
		Section defaultSection = formToolkit.createSection(parent, Section.TITLE_BAR | Section.TWISTIE);
		defaultSection.setText(Messages.TrainingSettingView_Config);
		defaultSection.setExpanded(true);
		GridData sectionData = new GridData(GridData.FILL_BOTH);
		sectionData.horizontalSpan = 3;
		defaultSection.setLayoutData(sectionData);
		Composite client = formToolkit.createComposite(defaultSection, SWT.NONE);
		client.setLayout(new GridLayout(3, false));
		downloadFileCheckbox = new Button(client, SWT.CHECK);
		downloadFileCheckbox.setText(Messages.TrainingSettingView_downloadFile);
		downloadFileCheckbox.setLayoutData(createGridData(GridData.FILL_HORIZONTAL, 3));
		downloadFileCheckbox.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				updateDownloadState();
			}
		});
		Composite childrenClient = formToolkit.createComposite(client, SWT.BORDER);
		childrenClient.setLayout(new GridLayout(3, false));
		childrenClient.setLayoutData(createGridData(GridData.FILL_BOTH, 3));
		Label tipsLabel = new Label(childrenClient, SWT.NONE);
		tipsLabel.setText(Messages.TrainingSettingView_ServiceIP);
		serverIpCombo = new Combo(childrenClient, SWT.READ_ONLY);
		serverIpCombo.setLayoutData(createGridData(GridData.FILL_HORIZONTAL, 2));
		// The server address list is read once, when the view is created, and is not refreshed
		// later.
		String[] serverIps = NetUtils.getIpv4Addresses();
		serverIpCombo.setItems(serverIps);
		serverIpCombo.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				int index = serverIpCombo.getSelectionIndex();
				String item = serverIpCombo.getItem(index);
				// An empty entry is ignored, so the previously chosen server IP stays in
				// networkSettings.
				if (!item.isEmpty()) {
					networkSettings.setServerIp(item);
				}
			}
		});

		// Its enabled state comes from the download checkbox, and its selection decides whether
		// the three address fields below can be edited.
		configBoardCheckbox = formToolkit.createButton(childrenClient, Messages.TrainingSettingView_custom_configuration,
				SWT.CHECK);
		configBoardCheckbox.setLayoutData(createGridData(GridData.FILL_HORIZONTAL, 3));
		configBoardCheckbox.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				updateConfigBoardEnablement();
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
		GridData griddata = new GridData(SWT.FILL, SWT.FILL, true, false);
		griddata.minimumWidth = 100;
		new Label(boardGroup, SWT.NONE).setText(Messages.TrainingSettingView_IPAddress);
		ipAddressField = new IpAddressInput(boardGroup, SWT.BORDER);
		ipAddressField.setLayoutData(griddata);
		ipAddressField.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event event) {
				networkSettings.setIp(ipAddressField.getAddress());
			}
		});
		new Label(boardGroup, SWT.NONE).setText(Messages.TrainingSettingView_SubnetMask);
		subnetMaskField = new IpAddressInput(boardGroup, SWT.BORDER);
		subnetMaskField.setLayoutData(griddata);
		subnetMaskField.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event event) {
				networkSettings.setSubnetMask(subnetMaskField.getAddress());
			}
		});

		new Label(boardGroup, SWT.NONE).setText(Messages.TrainingSettingView_getWay);
		gatewayField = new IpAddressInput(boardGroup, SWT.BORDER);
		gatewayField.setLayoutData(griddata);
		gatewayField.addListener(SWT.Modify, new Listener() {

			@Override
			public void handleEvent(Event event) {
				networkSettings.setGateway(gatewayField.getAddress());
			}
		});

		defaultSection.setClient(client);

	}

	/**
	 * Order matters: updateConfigBoardEnablement reads configBoardCheckbox.isEnabled, so that
	 * checkbox has to be enabled or disabled first.
	 */
	protected void updateDownloadState() {
		boolean selection = downloadFileCheckbox.getSelection();
		serverIpCombo.setEnabled(selection);
		configBoardCheckbox.setEnabled(selection);
		updateConfigBoardEnablement();
	}

	/**
	 * Returns a new GridData of the given style spanning the given number of columns.
	 */
	private GridData createGridData(int style, int span) {
		GridData data = new GridData(style);
		data.horizontalSpan = span;
		return data;
	}

	/**
	 * The job listener is registered before the device manager lookup. Without an IDeviceManager
	 * service the part fails to open, since file lookups and dispose rely on deviceManager, and
	 * the job listener is removed again.
	 */
	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		TrainingController.instance.addJobListener(this);
		BundleContext bundleContext = Activator.getDefault().getBundle().getBundleContext();
		ServiceReference<?> serviceReference = bundleContext.getServiceReference(IDeviceManager.class);
		if (serviceReference == null) {
			String warning = "IDeviceManager can not be found!";
			ConsoleLogger.println(warning);
			TrainingController.instance.removeJobListener(this);
			throw new PartInitException(warning);
		}
		deviceManager = (IDeviceManager) bundleContext.getService(serviceReference);
		// Paired with the removal in dispose; until it runs, deviceChanged is never called.
		deviceManager.addDeviceChangedListener(this);

	}

	@Override
	public void dispose() {
		super.dispose();
		TrainingController.instance.removeJobListener(this);
		// deviceManager is set only when init succeeded, which is the state in which the workbench
		// disposes an opened view.
		deviceManager.removeDeviceChangedListener(this);
		formToolkit.dispose();
	}

	/**
	 * Returns null when the trimmed command is non-empty and otherwise returns the message to
	 * show; both callers stop on any non-null result.
	 */
	private String validateCommand() {
		String command = ubootCommandCombo.getText().trim();
		if (command.length() == 0) {
			return Messages.TrainingSettingView_SelectCommand;
		} else {
			return null;
		}

	}

	/**
	 * Chooses the path from the two checkboxes: neither warns, both run the combined script,
	 * kernel alone runs kernel training, and U-Boot alone sends a single command.
	 */
	protected void startTraining() {
		boolean kernel = kernelCheckbox.getSelection();
		boolean uboot = ubootCheckbox.getSelection();
		if (!kernel && !uboot) {
			MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
					Messages.TrainingSettingView_SelectKernelFile);

		} else if (kernel && uboot) {
			startKernelAndUbootTraining();
		} else if (kernel && !uboot) {
			startKernelTraining();
		} else if (uboot && !kernel) {
			String validUBoot = validateCommand();
			if (validUBoot != null) {
				MessageDialog.openInformation(getSite().getShell(), Messages.Warning, validUBoot);
				return;
			}
			// U-Boot only: the command and timeout are saved to preferences before running. With
			// command "cmd", parameters "a b" and a timeout of 30, the controller receives "cmd a
			// b" and 30000.
			String command = ubootCommandCombo.getText().trim();
			extraParams = ubootParamText.getText().trim();
			TrainingPreferences.setCommand(command);
			TrainingPreferences.setExecuteTimeout(ubootTimeout);
			StringBuilder sb = new StringBuilder();
			sb.append(command);
			if (extraParams.length() > 0) {
				sb.append(" " + extraParams);
			}
			TrainingController.instance.runCommand(sb.toString(), ubootTimeout * 1000);
		}
	}

	/**
	 * Runs U-Boot and kernel training as one script. The command must be exactly
	 * DdrTrainingNames.ddrTrainingName, the kernel inputs are checked much as in
	 * runKernelTraining, and both timeouts go to runScript in milliseconds.
	 */
	private void startKernelAndUbootTraining() {

		String validUBoot = validateCommand();
		if (validUBoot != null) {
			MessageDialog.openInformation(getSite().getShell(), Messages.Warning, validUBoot);
			return;
		}
		String command = ubootCommandCombo.getText().trim();
		if (!command.equals(DdrTrainingNames.ddrTrainingName)) {
			MessageDialog.openInformation(getSite().getShell(), Messages.Warning,
					Messages.TrainingSettingView_When_execute_both_kernel_and_uboot_training_the_uboot_command_should_be_DDR_TRAINING_only);
			return;
		}
		// The command and timeout are saved only after both command checks pass, so a rejected
		// command leaves the preferences unchanged.
		TrainingPreferences.setCommand(command);
		TrainingPreferences.setExecuteTimeout(ubootTimeout);
		/**
		 * Kernel
		 */
		File scriptFile = null;// NOSONAR
		File regFile = null;
		File resultFile = null;
		boolean defaultKernel = useDefaultCheckbox.getSelection();
		if (defaultKernel) {
			// Default mode builds the script name from the operation and channel combos. The
			// register file is required here, unlike in runKernelTraining, where it stays null.
			// currentDevice holds its last cached value at this point and is reloaded only later,
			// for the U-Boot part.
			scriptFile = getConfigFile(currentDevice);
			regFile = TrainingFiles.getRegFile(currentDevice);
			resultFile = TrainingFiles.getResultFile(currentDevice);
			if (!scriptFile.exists() || (!scriptFile.isFile())) {
				if (defaultKernel) {
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							Messages.TrainingSettingView_loadDefaultValueFaild + "\r\n" + scriptFile.getAbsolutePath());
				}
				return;
			}
			if (!regFile.exists()) {
				MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
						Messages.TrainingSettingView_RegFileIsNotExist);
				return;
			}
		} else {
			// Custom mode: the script path is required and must be a regular file, a register path
			// is optional but must exist and must not be a directory, and a result path is
			// optional but must not be a directory.
			String trim = kernelFileText.getText().trim();
			if (trim.trim().length() == 0) {
				String message = Messages.TrainingSettingView_SelectScriptFile;
				MessageDialog.openWarning(getSite().getShell(), Messages.Warning, message);
				return;// NOSONAR
			}
			scriptFile = new File(trim);
			if (!scriptFile.exists() || (!scriptFile.isFile())) {
				MessageDialog.openWarning(getSite().getShell(),
						Messages.Warning, Messages.TrainingSettingView_ConfigFileDoesnotExist + "\r\n"
								+ scriptFile.getAbsolutePath());
				return;
			}
			String regText = regFileText.getText().trim();
			if (regText.trim().length() == 0) {
				regFile = null;
			} else {
				regFile = new File(regText);
				if (!regFile.exists()) {
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							Messages.TrainingSettingView_RegFileIsNotExist);
					return;
				}
				if (regFile.isDirectory()) {
					String message = Messages.TrainingSettingView_RegFileIsDirectory;
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning, message);
					return;// NOSONAR
				}
			}
			String result = resultFileText.getText().trim();
			if (result.trim().length() == 0) {
				// An empty result path stays null for now and is replaced by the device's default
				// result file once the script has loaded.
				resultFile = null;
				
			} else {
				resultFile = new File(result);
				if (resultFile.isDirectory()) {
					String message = Messages.TrainingSettingView_ResultIsNotDirectory;
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning, message);
					return;// NOSONAR
				}
			}
		}
		// loadTrainingScript has already shown its own dialog on failure, so a null result simply
		// ends the run.
		Training loadTraining = loadTrainingScript(scriptFile);
		if (loadTraining == null) {
			return;
		}
		trainingParams.setTraining(loadTraining);
		trainingParams.setFilePath(scriptFile.getAbsolutePath());
		trainingParams.setRegFilePath(regFile == null ? null : regFile.getAbsolutePath());
		if (resultFile == null) {
			resultFile = TrainingFiles.getResultFile(currentDevice);
		}
		trainingParams.setResultFilePath(resultFile.getAbsolutePath());
		// A true save flag means custom paths were used, that is, the default-value checkbox is
		// cleared.
		trainingParams.setSaveResult(isCustomConfig());

		/**
		 * Uboot
		 */
		currentDevice = deviceManager.getCurrentDevice();
		extraParams = ubootParamText.getText().trim();
		StringBuilder sb = new StringBuilder();
		sb.append(command);
		if (extraParams.length() > 0) {
			sb.append(" " + extraParams);
		}
		boolean autoDownloading = downloadFileCheckbox.getSelection();
		// With downloading on, the TFTP service must start first; if it cannot, a dialog has been
		// shown and nothing runs. Without downloading, no network settings are passed and board
		// configuration is forced off.
		if (autoDownloading) {
			boolean isSuccess = downloadTftpFile(currentDevice);
			if (isSuccess) {
				boolean isConfigBoard = configBoardCheckbox.getSelection();
				TrainingController.instance.runScript(sb.toString(), ubootTimeout * 1000, trainingParams, networkSettings,
						autoDownloading, isConfigBoard, kernelTimeout * 1000);
			}
		} else {
			TrainingController.instance.runScript(sb.toString(), ubootTimeout * 1000, trainingParams, null,
					autoDownloading, false, kernelTimeout * 1000);
		}
	}

	/**
	 * Builds the file name from fixed parts plus the two combos and resolves it for the device.
	 * With the initial selections "write" and "7", the name is configBaseName + nameSeparator +
	 * "write7" + xmlExtension.
	 */
	File getConfigFile(String device) {
		String fileName = TrainingFiles.configBaseName + TrainingFiles.nameSeparator + operationCombo.getText().trim()
				+ channelCombo.getText().trim() + TrainingFiles.xmlExtension;
		return TrainingFiles.getFile(device, fileName);
	}

	/**
	 * True when the default-value checkbox is missing, disposed or cleared, so any state other
	 * than a live, checked box counts as custom.
	 */
	private boolean isCustomConfig() {
		boolean res = useDefaultCheckbox != null && !useDefaultCheckbox.isDisposed()
				&& useDefaultCheckbox.getSelection();
		return !res;
	}

	/**
	 * Reloads the current device, starts TFTP when downloading is selected, and passes the same
	 * device and flag to runKernelTraining; a failed download stops the run.
	 */
	private void startKernelTraining() {
		currentDevice = deviceManager.getCurrentDevice();
		boolean autoDownloading = downloadFileCheckbox.getSelection();
		if (autoDownloading) {
			boolean isSuccess = downloadTftpFile(currentDevice);
			if (isSuccess) {
				runKernelTraining(currentDevice, true);
			}

		} else {
			runKernelTraining(currentDevice, false);
		}
	}

	/**
	 * The parameter shadows the field of the same name. In default mode no register file is used
	 * and the result is the device default. In custom mode the script is required, the register
	 * file is optional and checked, and an empty result path falls back to the device default.
	 */
	private void runKernelTraining(String currentDevice, boolean autoDownloading) {
		File scriptFile = null;
		File regFile = null;
		File resultFile = null;
		boolean kernelDefault = useDefaultCheckbox.getSelection();
		if (kernelDefault) {
			scriptFile = getConfigFile(currentDevice);
			if (!scriptFile.exists() || (!scriptFile.isFile())) {
				if (kernelDefault) {
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							Messages.TrainingSettingView_loadDefaultValueFaild + "\r\n" + scriptFile.getAbsolutePath());
				}
				return;
			}
			resultFile = TrainingFiles.getResultFile(currentDevice);
		} else {
			String trim = kernelFileText.getText().trim();
			if (trim.trim().length() == 0) {
				String message = Messages.TrainingSettingView_SelectScriptFile;
				MessageDialog.openWarning(getSite().getShell(), Messages.Warning, message);
				return;// NOSONAR
			}
			scriptFile = new File(trim);
			if (!scriptFile.exists() || (!scriptFile.isFile())) {
				MessageDialog.openWarning(getSite().getShell(),
						Messages.Warning, Messages.TrainingSettingView_ConfigFileDoesnotExist + "\r\n"
								+ scriptFile.getAbsolutePath());
				return;
			}
			String regText = regFileText.getText().trim();
			if (regText.trim().length() == 0) {
				regFile = null;
			} else {
				regFile = new File(regText);
				if (!regFile.exists()) {
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							Messages.TrainingSettingView_RegFileIsNotExist);
					return;
				}
				if (regFile.isDirectory()) {
					String message = Messages.TrainingSettingView_RegFileIsDirectory;
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning, message);
					return;// NOSONAR
				}
			}
			String result = this.resultFileText.getText().trim();
			if (result.trim().length() == 0) {
				resultFile = TrainingFiles.getResultFile(currentDevice);
			} else {
				resultFile = new File(result);
				if (resultFile.isDirectory()) {
					String message = Messages.TrainingSettingView_ResultIsNotDirectory;
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning, message);
					return;// NOSONAR
				}
			}
		}
		// The chosen script and result files are saved to preferences before the script is parsed,
		// so a script that then fails to parse is still remembered.
		TrainingPreferences.setDdrTrainingFile(scriptFile);
		TrainingPreferences.setDdrTrainingFileResult(resultFile);
		Training loadTraining = loadTrainingScript(scriptFile);
		if (loadTraining == null) {
			return;
		}
		trainingParams.setTraining(loadTraining);
		trainingParams.setFilePath(scriptFile.getAbsolutePath());
		trainingParams.setRegFilePath(regFile == null ? null : regFile.getAbsolutePath());
		if (resultFile == null) {
			resultFile = TrainingFiles.getResultFile(currentDevice);
		}
		trainingParams.setResultFilePath(resultFile.getAbsolutePath());
		trainingParams.setSaveResult(isCustomConfig());
		// Failures raised by runTraining are only printed as stack traces, with no dialog, and the
		// Start and Cancel buttons depend on the controller's callbacks.
		try {
			if (autoDownloading) {
				boolean isConfigBoard = configBoardCheckbox.getSelection();
				TrainingController.instance.runTraining(trainingParams, networkSettings, true, isConfigBoard,
						kernelTimeout * 1000);
			} else {
				TrainingController.instance.runTraining(trainingParams, null, false, false, kernelTimeout * 1000);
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
	 * Needs the device's watchdog file to exist and starts the TFTP service with the application
	 * name and that file. A SocketException is turned into a warning and false. On success, and
	 * only with board configuration checked, the three addresses are also saved to preferences.
	 */
	private boolean downloadTftpFile(String currentDevice) {
		File home = TrainingFiles.getWatchdogFile(currentDevice);
		if (!home.exists()) {
			MessageDialog.openWarning(getSite().getShell(), Messages.Warning, NLS
					.bind(Messages.TrainingSettingView_DownLoadFileIsNotFound, home.getAbsoluteFile()));
			return false;
		}
		try {
			TFTPService.TFTP.start(TrainingAppInfo.appName, home);
			ConsoleLogger.printlnInfo(Messages.TrainingSettingView_TFTP_Success);
		} catch (SocketException e) {

			MessageDialog.openWarning(getSite().getShell(), Messages.Warning, Messages.TrainingSettingView_TFTP_faild);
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
	 * Any exception from parsing is printed, shown in a warning together with its message, and
	 * turned into null for the callers to check.
	 */
	private Training loadTrainingScript(File script) {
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
	 * runningJob is null until onJobStarted has reported a job; Cancel does nothing before that.
	 */
	protected void cancelTraining() {
		if (runningJob != null) {
			runningJob.cancel();
		}
	}

	/**
	 * Both training checkboxes start cleared, so the two enablement calls below disable every
	 * kernel and U-Boot input. The server IP is selected only if some entry equals the configured
	 * one, and with duplicates the last match wins.
	 */
	private void initValues() {
		ubootCommandCombo.setItems(new String[] { DdrTrainingNames.ddrTrainingName, DdrTrainingNames.ddrPressureName });
		ubootCommandCombo.select(0);

		ubootCheckbox.setSelection(false);
		kernelCheckbox.setSelection(false);

		ubootTimeoutText.setText(ubootTimeout + "");
		kernelTimeoutText.setText(kernelTimeout + "");
		ubootParamText.setText(extraParams);

		ipAddressField.setAddress(networkSettings.getIp());
		subnetMaskField.setAddress(networkSettings.getSubnetMask());
		gatewayField.setAddress(networkSettings.getGateway());

		int index = -1;
		for (int i = 0; i < serverIpCombo.getItemCount(); i++) {
			String item = serverIpCombo.getItem(i);
			if (item.equals(networkSettings.getServerIp())) {
				index = i;
			}
		}
		if (index != -1) {
			serverIpCombo.select(index);
		}
		// Cancel remains disabled until onJobStarted reports a job.
		cancelButton.setEnabled(false);
		updateKernelEnablement();
		updateUbootEnablement();
		// Chooses the last entries, "7" and "write", so the first default script name is built
		// from them; the label below is filled without console output.
		channelCombo.select(channelCombo.getItemCount() - 1);
		operationCombo.select(operationCombo.getItemCount() - 1);
		updateDefaultScriptLabel(false);
	}

	/**
	 * Pressing Enter in a path field checks the path at once: the script and register fields warn
	 * unless the path is an existing regular file, and the result field warns when the path is an
	 * existing directory. An empty field is never checked.
	 */
	private void createKernelControls(Composite kernelControl) {
		kernelCheckbox = new Button(kernelControl, SWT.CHECK);
		kernelCheckbox.setText(Messages.TrainingSettingView_Kernel);
		kernelCheckbox.setLayoutData(createCenteredData(3));
		kernelCheckbox.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				updateKernelEnablement();
			}
		});
		Label fileLabel = new Label(kernelControl, SWT.NONE);
		fileLabel.setText(Messages.TrainingSettingView_File);
		kernelFileText = new Text(kernelControl, SWT.BORDER);
		kernelFileText.addListener(SWT.DefaultSelection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				if (kernelFileText.getText().length() == 0) {
					return;
				}
				File file = new File(kernelFileText.getText());
				if (file.exists() && file.isFile()) {
					return;
				}
				MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
						NLS.bind(Messages.FileDoesnotExist, kernelFileText.getText()));
			}
		});
		kernelFileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		kernelBrowseButton = new Button(kernelControl, SWT.NONE);
		kernelBrowseButton.setText(Messages.Browse);
		kernelBrowseButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				FileDialog fileDialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
				fileDialog.setFilterExtensions(new String[] { "*.xml", "*.*" });
				String open = fileDialog.open();
				if (open == null) {
					return;
				}
				File file = new File(open);
				if (!file.exists()) {
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							NLS.bind(Messages.FileDoesnotExist, open));
					return;
				}
				kernelFileText.setText(open);

			}
		});
		Label resultFileLabel = new Label(kernelControl, SWT.NONE);
		resultFileLabel.setText(Messages.TrainingSettingView_ResultFile);
		resultFileText = new Text(kernelControl, SWT.BORDER);
		resultFileText.addListener(SWT.DefaultSelection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				if (resultFileText.getText().length() == 0) {
					return;
				}
				File file = new File(resultFileText.getText());
				if (file.exists() && file.isDirectory()) {
					String message = Messages.TrainingSettingView_ResultIsNotDirectory;
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning, message);
					return;// NOSONAR
				}
			}
		});
		resultFileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		resultBrowseButton = new Button(kernelControl, SWT.NONE);
		resultBrowseButton.setText(Messages.Browse);
		// Unlike the other two browse buttons, this one does not check that the file exists and
		// saves the chosen result file to preferences straight away.
		resultBrowseButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				FileDialog fileDialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
				fileDialog.setFilterExtensions(new String[] { "*.txt", "*.*" });
				String open = fileDialog.open();
				if (open == null) {
					return;
				}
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
				if (regFileText.getText().length() == 0) {
					return;
				}
				File file = new File(regFileText.getText());
				if (file.exists() && file.isFile()) {
					return;
				}
				MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
						NLS.bind(Messages.FileDoesnotExist, regFileText.getText()));

			}
		});
		regFileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		regBrowseButton = new Button(kernelControl, SWT.NONE);
		regBrowseButton.setText(Messages.Browse);
		regBrowseButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				FileDialog fileDialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
				fileDialog.setFilterExtensions(new String[] { "*.bin", "*.*" });
				String open = fileDialog.open();
				if (open == null) {
					return;
				}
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
		// Builds the text as it would read after the edit by replacing the range from start to end
		// with the typed text. With "30" and a typed "a" the result is "30a", which fails to parse
		// and is rejected. "99999999999" overflows int and is rejected too. Deleting everything
		// leaves "" and sets kernelTimeout back to 25.
		kernelTimeoutText.addVerifyListener(new VerifyListener() {

			@Override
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
		// Both sections are added to the three-column kernel area and span all three columns.
		createAdvancedSection(kernelControl);

		createConfigSection(kernelControl);
	}

	/**
	 * Builds the default-script chooser: the checkbox switches between default and custom paths,
	 * the read-only combos pick the operation and channel, and the read-only text shows the
	 * resolved script path, refreshed with console output on each combo selection.
	 */
	private void createAdvancedSection(Composite kernelControl) {
		Section defaultSection = formToolkit.createSection(kernelControl, Section.TITLE_BAR | Section.TWISTIE);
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

		useDefaultCheckbox.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
		useDefaultCheckbox.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				updateDefaultValueEnablement();
			}
		});
		Composite defaultcom = new Composite(client, SWT.NONE);
		defaultcom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 3, 1));
		defaultcom.setLayout(new GridLayout(3, false));

		operationCombo = new Combo(defaultcom, SWT.BORDER | SWT.READ_ONLY);
		operationCombo.setItems(new String[] { "read", "write" });
		operationCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		operationCombo.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				updateDefaultScriptLabel(true);
			}
		});
		channelCombo = new Combo(defaultcom, SWT.BORDER | SWT.READ_ONLY);
		channelCombo.setItems(new String[] { "0", "1", "2", "3", "4", "5", "6", "7" });
		channelCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		channelCombo.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				updateDefaultScriptLabel(true);
			}
		});
		defaultScriptText = new Text(defaultcom, SWT.READ_ONLY);
		defaultScriptText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

	}

	/**
	 * Clearing the checkbox disables every kernel input, network fields included. Checking it
	 * enables only the default checkbox and the timeout directly, leaves the rest to
	 * updateDefaultValueEnablement and updateDownloadState, and then refreshFileFields overwrites
	 * all three path fields with the device defaults, dropping paths typed earlier.
	 */
	protected void updateKernelEnablement() {
		boolean selection = kernelCheckbox.getSelection();
		if (!selection) {
			useDefaultCheckbox.setEnabled(false);
			operationCombo.setEnabled(false);
			channelCombo.setEnabled(false);
			defaultScriptText.setEnabled(false);
			kernelFileText.setEnabled(false);
			kernelBrowseButton.setEnabled(false);
			regFileText.setEnabled(false);
			regBrowseButton.setEnabled(false);
			resultFileText.setEnabled(false);
			resultBrowseButton.setEnabled(false);
			kernelTimeoutText.setEnabled(false);
			downloadFileCheckbox.setEnabled(false);
			serverIpCombo.setEnabled(false);
			configBoardCheckbox.setEnabled(false);
			ipAddressField.setEnabled(false);
			subnetMaskField.setEnabled(false);
			gatewayField.setEnabled(false);

		} else {
			ConsoleLogger.printlnInfo("Please ensure the watchdog is configured correctly!");
			useDefaultCheckbox.setEnabled(true);
			kernelTimeoutText.setEnabled(true);
			updateDefaultValueEnablement();
			downloadFileCheckbox.setEnabled(true);
			updateDownloadState();
			refreshFileFields();
		}
	}

	/**
	 * Compares the active perspective id with the Perspective class name; without a page the
	 * answer is false.
	 */
	boolean isTrainingPerspective() {
		IWorkbenchPage page = getSite().getPage();
		if (null == page) {
			return false;
		}

		IPerspectiveDescriptor perspective = page.getPerspective();

		return Perspective.class.getName().equals(perspective.getId());
	}

	/**
	 * Fills the three path fields with the current device's default files, or leaves each empty
	 * when its file is missing. Only a missing script is reported, as a console warning, and the
	 * console comes to the front only inside the training perspective.
	 */
	private void refreshFileFields() {
		boolean bringConsoleToTop = isTrainingPerspective();
		currentDevice = deviceManager.getCurrentDevice();
		File file = TrainingFiles.getFile(currentDevice, TrainingFiles.configFileName);
		if (!file.exists()) {
			kernelFileText.setText("");
			StringBuilder sb = new StringBuilder("Script File Not Found:\t" + file.getAbsolutePath());
			sb.append("\n Please select a script to execute.");
			ConsoleLogger.printlnWarning(sb.toString(), bringConsoleToTop);
		} else {
			kernelFileText.setText(file.getAbsolutePath());
			ConsoleLogger.printlnInfo("Script File:\t" + kernelFileText.getText(), bringConsoleToTop);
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
	 * output controls console logging only; the label is always updated. When logging, the console
	 * is always brought to the front.
	 */
	protected void updateDefaultScriptLabel(boolean output) {
		currentDevice = deviceManager.getCurrentDevice();
		File scriptFile = getConfigFile(currentDevice);
		if (!scriptFile.exists()) {
			defaultScriptText.setText(NLS.bind(Messages.TrainingSettingView_Cannot_Find_DefaultFile, scriptFile.getName()));
			if (output) {
				StringBuilder sb = new StringBuilder("Script File Not Found:\t" + scriptFile.getAbsolutePath());
				sb.append("\n Please select a script to execute.");
				ConsoleLogger.printlnWarning(sb.toString(), true);
			}
		} else {
			defaultScriptText.setText(scriptFile.getAbsolutePath());
			if (output) {
				ConsoleLogger.printlnInfo("Script File:\t" + defaultScriptText.getText(), true);
			}
		}
	}

	/**
	 * The address fields can be edited only when the board checkbox is both enabled and checked; a
	 * disabled checkbox disables them whatever its selection.
	 */
	protected void updateConfigBoardEnablement() {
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
	 * customPaths is true when the default-value checkbox is cleared. The path fields, browse
	 * buttons and timeout editing follow it; the default-script combos and label follow its
	 * inverse.
	 */
	protected void updateDefaultValueEnablement() {
		boolean customPaths = !useDefaultCheckbox.getSelection();
		kernelBrowseButton.setEnabled(customPaths);
		resultBrowseButton.setEnabled(customPaths);
		regBrowseButton.setEnabled(customPaths);
		kernelTimeoutText.setEditable(customPaths);
		operationCombo.setEnabled(!customPaths);
		channelCombo.setEnabled(!customPaths);
		defaultScriptText.setEnabled(!customPaths);
		kernelFileText.setEnabled(customPaths);
		resultFileText.setEnabled(customPaths);
		regFileText.setEnabled(customPaths);
	}

	/**
	 * Builds the U-Boot block: the checkbox gates the command combo, the parameter field and the
	 * timeout field, and the combo is read-only, so it only offers the items set in initValues.
	 */
	private void createUbootControls(Composite ubootControl) {
		ubootCheckbox = new Button(ubootControl, SWT.CHECK);
		ubootCheckbox.setText(Messages.TrainingSettingView_Uboot);
		ubootCheckbox.setLayoutData(createCenteredData(3));
		ubootCheckbox.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				updateUbootEnablement();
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

			@Override
			public void modifyText(ModifyEvent e) {
				extraParams = ubootParamText.getText().trim();

			}
		});
		Label commandTimeoutLabel = new Label(ubootControl, SWT.NONE);
		commandTimeoutLabel.setText(Messages.TrainingSettingView_UbootTimeout);
		ubootTimeoutText = new Text(ubootControl, SWT.BORDER);
		ubootTimeoutText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Unlike the kernel timeout, an emptied field leaves ubootTimeout unchanged. If "30" is
		// cleared, runs still use 30 until a new number is typed. Text that is not an int is
		// rejected.
		ubootTimeoutText.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				StringBuilder sb = new StringBuilder(ubootTimeoutText.getText());
				sb.delete(e.start, e.end);
				sb.insert(e.start, e.text);
				if (sb.length() == 0) {
					return;
				}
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
	 * A console reminder is printed each time the checkbox is checked; the three U-Boot inputs
	 * follow its selection.
	 */
	protected void updateUbootEnablement() {
		boolean selection = ubootCheckbox.getSelection();
		if (selection) {
			ConsoleLogger.printlnInfo("Please ensure the UBoot Training is supported by the Boot!");
		}
		ubootCommandCombo.setEnabled(selection);
		ubootParamText.setEnabled(selection);
		ubootTimeoutText.setEnabled(selection);
	}

	/**
	 * Both buttons have an 80-pixel width hint. Cancel gets a copy of the GridData so that each
	 * button has its own layout data instance.
	 */
	private void createButtons(Composite buttonControl) {
		GridData buttonData = new GridData();
		buttonData.widthHint = 80;
		startButton = new Button(buttonControl, SWT.NONE);
		startButton.setText(Messages.TrainingSettingView_BtnStart);
		startButton.setLayoutData(buttonData);
		startButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				startTraining();
			}
		});
		cancelButton = new Button(buttonControl, SWT.NONE);
		cancelButton.setText(Messages.CANCEL_BUTTON);
		cancelButton.setLayoutData(GridDataFactory.copyData(buttonData));
		cancelButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				cancelTraining();
			}
		});
	}

	/**
	 * Returns layout data centered across the given number of columns.
	 */
	private GridData createCenteredData(int span) {
		GridData spanData = new GridData();
		spanData.horizontalSpan = span;
		spanData.horizontalAlignment = SWT.CENTER;
		return spanData;
	}

	@Override
	public void setFocus() {

	}

	/**
	 * Start is disabled for any reported start, while Cancel is enabled only when there is a job
	 * to cancel.
	 */
	@Override
	public void onJobStarted(final Job job) {
		runningJob = job;
		startButton.setEnabled(false);
		if (job != null) {
			cancelButton.setEnabled(true);
		}
	}

	/**
	 * Restores the idle state of the buttons: Start enabled and Cancel disabled.
	 */
	@Override
	public void onDone() {
		startButton.setEnabled(true);
		cancelButton.setEnabled(false);
	}

	/**
	 * A null chip is ignored; otherwise only the chip's name is used.
	 */
	@Override
	public void deviceChanged(Chip chip) {
		if (chip == null) {
			return;
		}
		onDeviceNameChanged(chip.getName());
	}

	/**
	 * Does nothing unless CommandViewController reports availability. The name is stored, but both
	 * calls below reload currentDevice from deviceManager. Console output for the label happens
	 * only in default mode, and the path fields are refreshed even when kernel training is
	 * unchecked.
	 */
	private void onDeviceNameChanged(String name) {
		if (!CommandViewController.isAvailable()) {
			return;
		}
		currentDevice = name;
		updateDefaultScriptLabel(useDefaultCheckbox != null && useDefaultCheckbox.getSelection());
		refreshFileFields();
	}
}
