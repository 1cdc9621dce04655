/*
 * Holds the user-visible strings of the plug-in as public static fields, which Eclipse NLS fills
 * when the class is first loaded. The static initializer binds each field to the key with exactly
 * the same name in the properties bundle given by BUNDLE_NAME. Renaming a field therefore requires
 * renaming its key in every language file. Callers read the fields directly, for example
 * Messages.OK_BUTTON.
 */
package unnamed;

import org.eclipse.osgi.util.NLS;

/**
 * 类说明：国际化工具类
 */
public class Messages extends NLS {
	/**
	 * Base name of the properties bundle; NLS looks up locale-specific variants of this name.
	 */
	private static final String BUNDLE_NAME = "com.obvelin.huawei.ddrtraining.messages"; //$NON-NLS-1$
	
	/**
	 * Field names are the bundle keys. A key missing from the bundle leaves its field holding a
	 * placeholder message from NLS instead of null.
	 */
	public static String Connection_interrupted_training_will_be_cancelled;
	public static String RemoteNoResponseException;
	public static String Warning;
	public static String NoConnectionFound;
	public static String NotSerialConnection;
	public static String OK_BUTTON;
	public static String CANCEL_BUTTON;
	public static String Browse;
	public static String ExecuteCommand_ComandHistory;
	public static String ExecuteCommand_delete;
	public static String ExecuteCommand_deleteAll;
	public static String ExecuteCommandView_menuExecute;
	public static String TrainingSettingView_boradConfig;
	public static String TrainingSettingView_BtnStart;
	public static String TrainingSettingView_Command;
	public static String TrainingSettingView_Config;
	public static String TrainingSettingView_custom_configuration;
	public static String TrainingSettingView_downloadFile;
	public static String TrainingSettingView_DownLoadFileIsNotFound;
	public static String TrainingSettingView_File;
	public static String TrainingSettingView_getWay;
	public static String TrainingSettingView_Information;
	public static String TrainingSettingView_IPAddress;
	public static String TrainingSettingView_Kernel;
	public static String TrainingSettingView_Kernel_Training;
	public static String TrainingSettingView_LabCommand;
	public static String TrainingSettingView_loadDefaultValueFaild;
	public static String TrainingSettingView_Param;
	public static String TrainingSettingView_RegFile;
	public static String TrainingSettingView_RegFileIsDirectory;
	public static String TrainingSettingView_RegFileIsNotExist;
	public static String TrainingSettingView_ResultFile;
	public static String TrainingSettingView_ResultFileQuestion;
	public static String TrainingSettingView_ResultIsNotDirectory;
	public static String TrainingSettingView_second;
	public static String TrainingSettingView_SelectCommand;
	public static String TrainingSettingView_SelectFunction;
	public static String TrainingSettingView_SelectKernelFile;
	public static String TrainingSettingView_SelectRegFile;
	public static String TrainingSettingView_SelectScriptFile;
	public static String TrainingSettingView_ServiceIP;
	public static String TrainingSettingView_SubnetMask;
	public static String TrainingSettingView_TFTP_faild;
	public static String TrainingSettingView_TFTP_Success;
	public static String TrainingSettingView_Timeout;
	public static String TrainingSettingView_Uboot;
	public static String TrainingSettingView_Uboot_Training;
	public static String TrainingSettingView_UbootTimeout;
	public static String TrainingSettingView_useDefaultValue;
	public static String TrainingSettingView_Cannot_Find_DefaultFile;
	public static String TrainingSettingView_ConfigFileDoesnotExist;
	public static String FileDoesnotExist;
	public static String TrainingSettingView_InvalidFile;
	/**
	 * The key is the whole field name, however long, and must appear verbatim in the bundle.
	 */
	public static String TrainingSettingView_When_execute_both_kernel_and_uboot_training_the_uboot_command_should_be_DDR_TRAINING_only;
	public static String TrainingSettingView_Advance;
	public static String TrainingSettingView_PlleaseEnableKernel;


    static {
        // initialize resource bundle 
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private because the class only holds static fields and is never instantiated.
     */
    private Messages() {
    }
}
