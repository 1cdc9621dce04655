// Stand-in for the maker's platform: told when the user works on another chip.
package com.obvelin.huawei.platform.api;

import com.obvelin.huawei.platform.api.chips.Chip;

public interface IDeviceChangedListener {

	void deviceChanged(Chip chip);
}
