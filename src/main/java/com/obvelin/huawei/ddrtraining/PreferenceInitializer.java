/*
 * Registers defaults for three timeouts in the shared TrainingPreferences store; setDefault
 * changes only the fallback values, so values the user has stored still win.
 */
package com.obvelin.huawei.ddrtraining;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

import unnamed.TrainingPreferences;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/**
	 * Initialize default preference values.
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore store = TrainingPreferences.store;
		store.setDefault("timeout_reboot_check", 120);
		store.setDefault("timeout_execute_command", 40);
		store.setDefault("timeout_receive_in", 5);
	}

}
