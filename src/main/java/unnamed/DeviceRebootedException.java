/*
 * Its message is a fixed reboot notice, a tab, and the local time of construction.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceRebootedException extends Exception {

	private static final long serialVersionUID = 1L;
	/**
	 * The hh pattern gives a 12-hour clock with no AM/PM marker.
	 */
	static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss SSS");

	public DeviceRebootedException() {
		super("Device Rebooted \t" + timestampFormat.format(new Date()));
	}

}
