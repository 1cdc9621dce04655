/*
 * Emits one Log4j message at each level from DEBUG to FATAL through a logger named after the
 * class, then one more through the generic log(Level, ...) form.
 */
package unnamed;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggerDemo
{

	static Logger LOGGER = LogManager.getLogger(LoggerDemo.class.getName());

	/**
	 * The JVM does not use main2 as an entry point, so it runs only when called; which messages
	 * appear depends on the logger's configured level.
	 */
	public static void main2(String[] argv)
	{
		LOGGER.debug("2Start of the main()");

		LOGGER.info("2Just testing a log message with priority set " + "to INFO");

		LOGGER.warn("2Just testing a log message with priority set " + "to WARN");

		LOGGER.error("2Just testing a log message with priority set " + "to ERROR");

		LOGGER.fatal("2Just testing a log message with priority set " + "to FATAL");

		LOGGER.log(Level.DEBUG, "Testing a log message use a alternate form");

		LOGGER.debug("2End of the main()");
	}

}
