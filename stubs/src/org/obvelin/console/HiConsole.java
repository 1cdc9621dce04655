// Stand-in for the maker's platform: a message console with a default, an info, a warning and an error
// stream, each in its own colour.
package org.obvelin.console;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class HiConsole extends MessageConsole {

	private final MessageConsoleStream defaultStream;
	private final MessageConsoleStream infoStream;
	private final MessageConsoleStream warningStream;
	private final MessageConsoleStream errorStream;

	public HiConsole(String name, ImageDescriptor imageDescriptor) {
		super(name, imageDescriptor);
		defaultStream = newMessageStream();
		infoStream = newStream(new Color(0, 0, 192));
		warningStream = newStream(new Color(192, 96, 0));
		errorStream = newStream(new Color(208, 0, 0));
	}

	private MessageConsoleStream newStream(Color color) {
		MessageConsoleStream stream = newMessageStream();
		stream.setColor(color);
		return stream;
	}

	public MessageConsoleStream getDefaultStream() {
		return defaultStream;
	}

	public MessageConsoleStream getInfoStream() {
		return infoStream;
	}

	public MessageConsoleStream getWarningStream() {
		return warningStream;
	}

	public MessageConsoleStream getErrorStream() {
		return errorStream;
	}
}
