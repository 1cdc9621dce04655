/*
 * Resolves training resource files under Resources/HiTraining, trying first relative to the
 * working directory and then under the platform install location. getFile builds name/file paths
 * for the register info, result and watchdog files. getDeviceFile resolves an entry directly under
 * the resource folder.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.Platform;

public class TrainingFiles {
	public static final String watchdogFileName="watchdog.bin";
	public static final String resourcesDir="Resources"+File.separator+"HiTraining";
	public static final String configFileName = "config.xml";
	public static final String configBaseName = "config";
	public static final String xmlExtension = ".xml";
	public static final String nameSeparator = "_";
	public static final String regInfoFileName = "reg_info.bin";
	public static final String resultFileName = "result.txt";
	/**
	 * synchronized so that concurrent callers do not overlap in mkdirs. A null directory is
	 * ignored, and the result of mkdirs is discarded.
	 */
	public synchronized static void ensureDirectory(File dir){
		if(null==dir){
			return;
		}
		if(!dir.exists()){
			dir.mkdirs();
		}
	}
	public static  File getRegFile(String name) {
		return getFile(name, regInfoFileName);
	}
	public static  File getResultFile(String name) {
		return getFile(name, resultFileName);
	}
	public static File getWatchdogFile(String name){
		return getFile(name, watchdogFileName);
	}
	public static File getDeviceFile(String name) {
		
		File file = null;
		file = new File(resourcesDir+File.separator+ name);
		
		//if file not exist in source folder, find in unpack folder
		if (!file.exists()) {
			// substring(1) drops the leading character of the URL path, so /C:/app/ becomes
			// C:/app/. The resource path is then appended directly after it.
			String unpackFolder = Platform.getInstallLocation().getURL().getPath();
			file = new File(unpackFolder.substring(1) +resourcesDir+File.separator+ name);
		}
		// Creates the resolved path itself as a directory when it does not yet exist.
		ensureDirectory(file);
		return file;
	}

	public static File getFile(String name, String dir) {
		File file = null;
		// Example: getRegFile("x") first tries Resources/HiTraining/x/reg_info.bin relative to the
		// working directory. Its parent folder is created here even when the file is later taken
		// from the install location.
		file = new File(resourcesDir+File.separator+ name+File.separator+dir);
		ensureDirectory(file.getParentFile());
		
		if(!file.exists()){
			try {
				file=file.getCanonicalFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		//if file not exist in source folder, find in unpack folder
		if (!file.exists()) {
			String unpackFolder = Platform.getInstallLocation().getURL().getPath();
			file = new File(unpackFolder.substring(1) +resourcesDir+ File.separator+name+File.separator+dir);
		}
		return file;
	}

	
}
