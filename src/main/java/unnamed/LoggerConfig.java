/*
 * Holds a mutable default path to a logger properties file, relative to the working directory.
 */
package unnamed;

public class LoggerConfig
{
	public static String propertiesPath = "./logger.properties";
}
