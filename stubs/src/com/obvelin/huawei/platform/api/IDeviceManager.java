// Stand-in for the maker's platform: the OSGi service that knows the chip the user works on.
package com.obvelin.huawei.platform.api;

public interface IDeviceManager {

	/** The name of the current chip. */
	String getCurrentDevice();

	void addDeviceChangedListener(IDeviceChangedListener listener);

	void removeDeviceChangedListener(IDeviceChangedListener listener);
}
