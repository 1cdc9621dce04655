/*
 * Static access to the plug-in's preference store for the training settings: file paths, the
 * command, three timeouts, and the download IP address, netmask and gateway. Each getter and
 * setter pair reads or writes one key from the constants below, and the file setters store the
 * absolute path. The store is fetched from Activator.getDefault() once, when the class is first
 * loaded, so the activator must be available by then.
 */
package unnamed;

import com.obvelin.huawei.ddrtraining.Activator;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * 类说明：该类是用于对平台的属性设置存储，以及提供对外的接口
 *        可以传入属性Key取得对应的值。
 */
public class TrainingPreferences
{
	
	/**
	 * 属性存储类
	 */
	public static IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	
	/**
	 * 存放训练数据文件的Key
	 */
	static final String TRAINING_FILE_KEY = "ddr_training_file";
	
	/**
	 * 存放训练结果文件路径对应的Key
	 */
	static final String TRAINING_FILE_RESULT_KEY = "ddr_training_file_result";
	
	/**
	 * 存放寄存器信息地址文件对应的Key
	 */
	static final String TRAINING_REG_KEY = "ddr_training_reg";
	
	/**
	 * 命令对应的Key
	 */
	static final String COMMAND_KEY = "command";
	
	/**
	 * 执行命令超时对应的Key
	 */
	static final String EXECUTE_TIMEOUT_KEY = "timeout_execute_command";
	
	/**
	 * 重启检查时间对应的Key
	 */
	static final String REBOOT_TIMEOUT_KEY = "timeout_reboot_check";
	
	/**
	 * 接收超时对应的Key
	 */
	static final String RECEIVE_TIMEOUT_KEY = "timeout_receive_in";
	
	/**
	 * IP地址对应的Key
	 */
	static final String IP_ADDRESS_KEY = "download_ipAddress";
	
	/**
	 * 子网掩码对应的Key
	 */
	static final String NETMASK_KEY = "download_netmask";
	
	/**
	 * 网关对应的Key
	 */
	static final String GATEWAY_KEY = "downlaod_gateway";
	
	/**
	 * 取得属性存储
	 */
	public static IPreferenceStore getPreferenceStore()
    {
        // The same instance as the public store field.
        return store;
    }

	/**
	 * 取得用于下载功能使用的网关地址
	 */
    public static String getDownloadGateway() {
		// When nothing is stored, getString returns the key's registered default, or an empty
		// string if none is registered.
		return store.getString(GATEWAY_KEY);
	}

    /**
     * 设置下载功能使用的网关地址
     */
	public static void setDownloadGateway(String gateway) {
		// Values are saved under the key's text, so changing that text makes earlier saved values
		// unreadable.
		store.setValue(GATEWAY_KEY, gateway);
	}

	public static String getDownloadNetmask() {
		return store.getString(NETMASK_KEY);
	}

	public static void setDownloadNetmask(String netMask) {
		store.setValue(NETMASK_KEY, netMask);
	}

	public static String getDownloadIpAddress() {
		return store.getString(IP_ADDRESS_KEY);
	}

	public static void setDownloadIpAddress(String ip) {
		// Stored as given; nothing here checks the address format.
		store.setValue(IP_ADDRESS_KEY, ip);
	}

	public static String getDdrTrainingFile() {
		return store.getString(TRAINING_FILE_KEY);
	}
	
	public static void setDdrTrainingFile(File file) {
		// Stores the absolute path, so a relative File is first resolved against the current
		// working directory.
		store.setValue(TRAINING_FILE_KEY, file.getAbsolutePath());
	}
	
	public static String getDdrTrainingFileResult() {
		// Returns the stored path string without checking that the file exists.
		return store.getString(TRAINING_FILE_RESULT_KEY);
	}
	
	public static void setDdrTrainingFileResult(File file) {
		store.setValue(TRAINING_FILE_RESULT_KEY, file.getAbsolutePath());
	}

	public static String getDdrTrainingReg() {
		return store.getString(TRAINING_REG_KEY);
	}
	
	public static void setDdrTrainingReg(File file) {
		store.setValue(TRAINING_REG_KEY, file.getAbsolutePath());
	}
	
	public static String getCommand() {
		// The raw command text as last saved.
		return store.getString(COMMAND_KEY);
	}
	
	public static void setCommand(String command) {
		store.setValue(COMMAND_KEY, command);
	}

	public static int getReceiveTimeout() {
		// getInt yields the registered default, or 0, when nothing is stored.
		return store.getInt(RECEIVE_TIMEOUT_KEY);
	}
	
	public static void setReceiveTimeout(int timeout) {
		store.setValue(RECEIVE_TIMEOUT_KEY, timeout);
	}
	
	public static int getExecuteTimeout() {
		return store.getInt(EXECUTE_TIMEOUT_KEY);
	}
	
	public static void setExecuteTimeout(int timeout) {
		store.setValue(EXECUTE_TIMEOUT_KEY, timeout);
	}
	
	public static int getRebootTimeout() {
		return store.getInt(REBOOT_TIMEOUT_KEY);
	}
	
	public static void setRebootTimeout(int timeout) {
		store.setValue(REBOOT_TIMEOUT_KEY, timeout);
	}
	
	
	
}
