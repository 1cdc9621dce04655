// Stand-in for the maker's platform: the host's device manager service.
package org.obvelin.host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.obvelin.huawei.platform.api.IDeviceChangedListener;
import com.obvelin.huawei.platform.api.IDeviceManager;
import com.obvelin.huawei.platform.api.chips.Chip;

public class DeviceManager implements IDeviceManager {

	private final List<IDeviceChangedListener> listeners = new CopyOnWriteArrayList<IDeviceChangedListener>();
	private volatile Chip chip;

	public DeviceManager(Chip chip) {
		this.chip = chip;
	}

	@Override
	public String getCurrentDevice() {
		return chip.getName();
	}

	/** The user chose another chip, on the UI thread; every listener hears of it. */
	public void setCurrentChip(Chip chip) {
		this.chip = chip;
		for (IDeviceChangedListener listener : listeners) {
			listener.deviceChanged(chip);
		}
	}

	@Override
	public void addDeviceChangedListener(IDeviceChangedListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeDeviceChangedListener(IDeviceChangedListener listener) {
		listeners.remove(listener);
	}
}
