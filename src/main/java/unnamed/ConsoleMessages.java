/*
 * Holds fixed console texts as public static strings. The watchdog setup text begins with a
 * newline so that it starts on a fresh line after earlier output.
 */
package unnamed;

/**
 * Fields are mutable statics, so reassigning one changes the text for every later use.
 */
public class ConsoleMessages {
	public static String setupWatchdogMessage = "\nSetup watchdog:";
	public static String preCommandsMessage = "Pre Commands:";
	public static String trainingNullMessage = "training is null";
	public static String noResponseMessage = "No response.";
	public static String stopExecutingMessage = "Stop executing.";
	public static String resetInitFailedMessage = "Failed to reset init value";

	public static String deviceRebootedMessage = "Device Rebooted";
}
