package unnamed;

import org.dom4j.Element;

/**
 * When couldn't find the specific element from a current element : E.g. If there is a 'writeData' element under an 'operation' element, the 'writeData'
 * is the specific element and the 'operation' is the current element
 *
 */
public class ElementNotFoundException extends Exception
{

	private static final long serialVersionUID = -3975787387508341969L;

	public ElementNotFoundException(Element element, String elementName)
	{
		super(buildMessage(element, elementName));
	}

	/**
	 * For example: "Can not find the Element 'writeData' in this path: '/operation'." The element
	 * must not be null because its path is read here.
	 */
	final private static String buildMessage(Element element, String elementName)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Can not find the Element '").append(elementName).append("' in this path: '").append(element.getUniquePath()).append("'.");
		return sb.toString();
	}

}
