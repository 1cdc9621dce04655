/*
 * Checked exception for an attribute that is missing from a dom4j element; its constructor builds
 * the message from the attribute name and the element's unique path.
 */
package unnamed;

import org.dom4j.Element;

public class AttributeNotFoundException extends Exception
{

	private static final long serialVersionUID = 7149163503437975799L;

	public AttributeNotFoundException(Element parent, String attributeName)
	{
		super(buildMessage(parent, attributeName));
	}

	final private static String buildMessage(Element parent, String attributeName)
	{
		StringBuilder sb = new StringBuilder();
		// Example: attribute "id" under an element whose unique path is /a/b gives "Can not find
		// the Attribute 'id' under the Element '/a/b'."
		sb.append("Can not find the Attribute '").append(attributeName).append("' under the Element '").append(parent.getUniquePath()).append("'.");
		return sb.toString();
	}
}
