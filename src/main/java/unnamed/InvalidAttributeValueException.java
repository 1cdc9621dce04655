/*
 * Checked exception for an attribute whose value is malformed; its message names the attribute and
 * the dom4j element's unique path, followed by a caller-supplied description of the expected
 * format.
 */
package unnamed;

import org.dom4j.Element;

public class InvalidAttributeValueException extends Exception
{

	private static final long serialVersionUID = -6611694058029711784L;

	public InvalidAttributeValueException(Element parent, String AttributeName, String rightFormat)
	{
		super(buildMessage(parent, AttributeName, rightFormat));
	}

	final private static String buildMessage(Element parent, String AttributeName, String rightFormat)
	{
		StringBuilder sb = new StringBuilder();
		// rightFormat follows the period with no separator, so any spacing must come from the
		// caller.
		sb.append("Invalid value of Attribute '").append(AttributeName).append("' under the Element '").append(parent.getUniquePath()).append("'.")
				.append(rightFormat);
		return sb.toString();
	}
}
