/*
 * Writes text to the plug-in's console through ConsoleProvider, using its default, info, warning
 * or error stream, and copies each message to an optional log file. All static print methods share
 * the single instance's file stream. resetFile replaces that stream, or deletes the file when file
 * logging is off. Console write failures are only printed as stack traces. The file copy runs in a
 * finally block, so it happens even when the console write fails.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ConsoleLogger
{
	private ConsoleLogger()
	{
	}

	/**
	 * Shared instance whose file stream receives the copy of every message from the static print
	 * methods.
	 */
	public static ConsoleLogger instance = new ConsoleLogger();
	private FileOutputStream outputStream;
	/**
	 * Starts false; resetFile opens a new file stream only when this is true and otherwise deletes
	 * the file.
	 */
	private boolean fileLoggingEnabled = false;

	public void resetFile(File consoleFile) throws FileNotFoundException
	{
		// Any previous stream is closed first, and the field is cleared even if closing fails, so
		// writeToFile stops using the old file.
		if (outputStream != null)
		{
			try
			{
				outputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				outputStream = null;
			}
		}
		if (fileLoggingEnabled)
		{
			this.setOutputStream(new FileOutputStream(consoleFile));
		}
		else
		{// else delete it
			// The isFile check keeps a directory at that path from being deleted.
			if (consoleFile.exists() && consoleFile.isFile())
			{
				consoleFile.delete();
			}
		}

	}

	/**
	 * Closes the file stream but leaves the field set; only resetFile clears it.
	 */
	public void close()
	{
		if (this.getOutputStream() != null)
		{
			try
			{
				this.getOutputStream().close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * The one-argument forms pass bringToTop = true, so each call asks ConsoleProvider to show the
	 * console.
	 */
	public static void print(String mess)
	{
		print(mess, true);
	}

	public static void println(String mess)
	{
		println(mess, true);
	}

	public static void printInfo(String mess)
	{
		printInfo(mess, true);
	}

	public static void printlnInfo(String mess)
	{
		printlnInfo(mess, true);
	}

	public static void printWarning(String mess)
	{
		printWarning(mess, true);
	}

	public static void printlnWarning(String mess)
	{
		printlnWarning(mess, true);
	}

	public static void print(String mess, boolean bringToTop)
	{
		try
		{
			// getBytes uses the platform default charset. A null mess throws NullPointerException
			// here; the finally block's writeToFile skips null, and the exception then propagates.
			ConsoleProvider.getConsole(bringToTop).getDefaultStream().write(mess.getBytes());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			instance.writeToFile(mess);
		}
	}

	/**
	 * Does nothing when no file stream is set or mess is null; write errors are only printed.
	 */
	private void writeToFile(String mess)
	{
		if (outputStream != null)
		{
			if (mess != null)
			{
				try
				{
					outputStream.write(mess.getBytes());
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

			}
		}
	}

	public static void println(String mess, boolean bringToTop)
	{
		try
		{
			// The newline is appended before encoding, so a null mess becomes the text "null\n" on
			// both console and file instead of throwing as in print.
			ConsoleProvider.getConsole(bringToTop).getDefaultStream().write((mess + "\n").getBytes());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			instance.writeToFile(mess + "\n");
		}
	}

	public static void printInfo(String mess, boolean bringToTop)
	{
		try
		{
			ConsoleProvider.getConsole(bringToTop).getInfoStream().write(mess.getBytes());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			instance.writeToFile(mess);
		}
	}

	public static void printlnInfo(String mess, boolean bringToTop)
	{
		try
		{
			ConsoleProvider.getConsole(bringToTop).getInfoStream().write((mess + "\n").getBytes());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			instance.writeToFile(mess + "\n");
		}
	}

	public static void printWarning(String mess, boolean bringToTop)
	{
		try
		{
			ConsoleProvider.getConsole(bringToTop).getWarningStream().write(mess.getBytes());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			instance.writeToFile(mess);
		}
	}

	public static void printlnWarning(String mess, boolean bringToTop)
	{
		try
		{
			ConsoleProvider.getConsole(bringToTop).getWarningStream().write((mess + "\n").getBytes());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			instance.writeToFile(mess + "\n");
		}
	}

	/**
	 * Unlike the other print methods, it always asks for the console to be brought to the top and
	 * has no form without a newline.
	 */
	public static void printlnError(String mess)
	{
		try
		{
			ConsoleProvider.getConsole(true).getErrorStream().write((mess + "\n").getBytes());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			instance.writeToFile(mess + "\n");
		}
	}

	/**
	 * Goes through getConsole(), which creates the console if needed and asks for it to be shown.
	 */
	public static OutputStream getDefaultOutputStream()
	{
		return ConsoleProvider.getConsole().getDefaultStream();
	}

	public FileOutputStream getOutputStream()
	{
		return outputStream;
	}

	public void setOutputStream(FileOutputStream out)
	{
		this.outputStream = out;
	}
}
