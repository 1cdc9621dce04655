/*
 * Checked exception for a register name that is not defined; its message quotes the value and the
 * dom4j element's unique path, then adds a Reason line with the caller's explanation.
 */
package unnamed;

import org.dom4j.Element;

public class UndefinedRegisterException extends Exception
{

	private static final long serialVersionUID = 3485025118847669575L;

	public UndefinedRegisterException(Element parent, String AttributeValue, String rightFormat)
	{
		super(buildMessage(parent, AttributeValue, rightFormat));
	}

	final private static String buildMessage(Element parent, String AttributeValue, String rightFormat)
	{
		StringBuilder sb = new StringBuilder();
		// The message spans two lines, and the second line starts with "Reason:" followed directly
		// by rightFormat.
		sb.append("Undefined register '").append(AttributeValue).append("' under the Element '").append(parent.getUniquePath()).append("'.\nReason:")
				.append(rightFormat);
		return sb.toString();
	}
}
