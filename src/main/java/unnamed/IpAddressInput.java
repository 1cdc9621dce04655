/*
 * Composite widget that edits an IPv4 address as four text fields separated by dot labels, with
 * the numbers kept in the int array octets. Each field's Verify listener (OctetFilter) cancels the
 * raw edit, computes the text that would result, limits it to three digits and 255, and writes the
 * normalized value back. The field's Modify listener then parses the text into octets and, when
 * the number changed, fires an SWT.Modify event on the composite carrying the dotted address.
 * setAddress goes the other way: it fills octets and pushes them into the fields through
 * refreshTexts, so those writes pass the same filter and listener.
 */
package unnamed;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 *          类说明：IP地址输入widget,IP地址格式为： nn.nn.nn.nn
 */
public class IpAddressInput extends Composite
{
   
    /**
     * Bounds of the accepted digit range; OctetFilter rejects any checked character outside
     * '0'..'9'.
     */
    static final char MIN_DIGIT = '0';
    static final char MAX_DIGIT = '9';
    /**
     * Used when a field would be empty, so the text that gets parsed is never blank.
     */
    static final String ZERO_STRING = "0"; // 0 
    static final String MAX_OCTET_STRING = "255"; // max octet value 
    static final String DOT = "."; // 点符号 
    /**
     * The four fields in left-to-right order; the field created with index i edits octets[i].
     */
    private Text firstOctet, secondOctet, thirdOctet, fourthOctet;

    /**
     * 实现IP地址输入filter
     */
    static class OctetFilter implements Listener
    {
        
        private OctetFilter()
        {
        }
        
        /**
         * Set while the filter writes its own normalized text back, so the Verify event raised by
         * that write passes untouched instead of being filtered again, which would recurse.
         */
        private boolean updating = false;

        /**
         * Every user edit is cancelled and replaced by selecting all text and inserting a
         * normalized value. Example: the field holds "25" and the user types "9" at the end;
         * newText is "259", 259 > 255, so "255" is written. Typing "0" in front of "07" gives
         * "007", which Integer.toString turns into "7".
         */
        public void handleEvent(Event e)
        {
            // This is the Verify event caused by our own insert below; returning before doit is
            // cleared lets it apply.
            if (updating)
            {
                return;
            }
            
                 /// 不输入 非数字
            e.doit = false;

            // 如果输入了非数字字符则不接受本次输入         
            String insert = e.text;
            
            // For a pure deletion the inserted text is empty, so newChars has length 0 and the
            // check below does nothing.
            char[] newChars = insert.toCharArray();
            
            // Only the first three inserted characters are checked, from index min(2, length-1)
            // down to 0. A single non-digit rejects the whole edit because doit is already false.
            // Later characters land at position 3 or beyond and are cut off by the truncation
            // below.
            for (int i = Math.min(2, newChars.length - 1); i >= 0; i--)
            {
                if (MIN_DIGIT > newChars[i] || newChars[i] > MAX_DIGIT)
                {
                    return;
                }
            }
            
            Text widget = (Text) e.widget;
            
            // Rebuilds the text the field would hold after this edit.
            StringBuilder newText = new StringBuilder(widget.getText());
            
            // Equal start and end means a plain insert at the caret. Otherwise the range [start,
            // end) is replaced, which also covers deletions with an empty insert.
            if (e.start == e.end)
            {
                newText.insert(e.start, newChars);
            }
            else
            {
                newText.replace(e.start, e.end, insert);
            }
            
            String value = newText.toString();
            
            // Keeps at most three characters; pasting "2345" into an empty field yields "234".
            if (value.length() > 3)
            {
                value = value.substring(0, 3);
            }
            else          
                if (value.isEmpty())
            {
                // An emptied field becomes "0", so deleting all digits shows 0 rather than a blank
                // field.
                value = ZERO_STRING;
            }
            
            // value is at most three characters here, so the parsed number is at most 999 before
            // clamping.
            int intVal = Integer.parseInt(value);
            
            // The flag must be raised before the write-back so the nested Verify event from insert
            // is let through.
            updating = true;
            if (intVal > 255)
            {
                value = MAX_OCTET_STRING;
            }
            else
            {
                // Re-formatting drops leading zeros, so "08" becomes "8".
                value = Integer.toString(intVal);
            }
            
            // Replacing the whole text makes the write-back independent of where the original edit
            // happened.
            widget.selectAll();
            widget.insert(value);
            
            updating = false;
        }
    }

    // IP 字节地址数组 
    private int[] octets = new int[4];

    
    /**
     * Constructor 
     * @param parent
     * @param style
     */
    public IpAddressInput(Composite parent, int style)
    {
        // The caller's style always gets SWT.BORDER added.
        super(parent, style | SWT.BORDER);
        
        /// 创建字段 
        createFields(this);
        
        // Same background as the fields and separators, giving one uniform area.
        setBackground(getFieldBackground());

        GridLayout layout = new GridLayout();
        // Seven columns put the four fields and three separator labels on a single row; all
        // margins are zero.
        layout.numColumns = 7;
        layout.marginBottom = 0;
        layout.marginHeight = 0;
        layout.marginLeft = 0;
        layout.marginRight = 0;
        layout.marginTop = 0;
        layout.marginWidth = 0;
        // Goes through applyLayout because the public setLayout of this class is overridden to do
        // nothing.
        applyLayout(layout);

        // Tab traversal visits only the four fields and skips the dot labels. The KeyDown handler
        // also uses this order to find the next field.
        setTabList(new Control[]
        { firstOctet, secondOctet, thirdOctet, fourthOctet });
    }

    
    
    /**
     *  方法说明：设置目标容器布局
     */
    private void applyLayout(Layout layout)
    {
        super.setLayout(layout);
    }

    /**
     * Writes each octets entry into its field, skipping fields not yet created or already
     * disposed. Each setText raises the field's Verify and Modify events, so a stored 300 is shown
     * as 255, and octets becomes 255 too.
     */
    private void refreshTexts()
    {
        
        if (firstOctet != null && !firstOctet.isDisposed())
        {
            firstOctet.setText(Integer.toString(octets[0]));
        }
        if (secondOctet != null && !secondOctet.isDisposed())
        {
            secondOctet.setText(Integer.toString(octets[1]));
        }
        if (thirdOctet != null && !thirdOctet.isDisposed())
        {
            thirdOctet.setText(Integer.toString(octets[2]));
        }
        if (fourthOctet != null && !fourthOctet.isDisposed())
        {
            fourthOctet.setText(Integer.toString(octets[3]));
        }
    }

    /**
     * Creates the children in column order: field, dot, field, dot, field, dot, field. The
     * seven-column grid lays them out in that order, and refreshTexts then shows the initial
     * zeros.
     */
    private void createFields(Composite parent)
    {

        firstOctet = createOctetText(parent, 0);
        firstOctet.setLayoutData(createTextLayoutData());
        
        createSeparator(parent);
        secondOctet = createOctetText(parent, 1);
        secondOctet.setLayoutData(createTextLayoutData());
        
        createSeparator(parent);
        thirdOctet = createOctetText(parent, 2);
        thirdOctet.setLayoutData(createTextLayoutData());
        
      
        createSeparator(parent);
        fourthOctet = createOctetText(parent, 3);
        fourthOctet.setLayoutData(createTextLayoutData());

        refreshTexts();
    }

    /**
     * Default Label background, taken from the first separator before it is recoloured; setEnabled
     * restores it when the widget is disabled.
     */
    private Color labelBackground;

    private Label createSeparator(Composite parent)
    {
        Label label = new Label(parent, SWT.NONE);
        if (labelBackground == null)
        {
            labelBackground = label.getBackground();
        }
        label.setBackground(getFieldBackground());
        label.setText(DOT);
        return label;
    }

    private GridData createTextLayoutData()
    {
        // Fields take the row's extra width and never narrow below 25 pixels.
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.minimumWidth = 25;
        return layoutData;
    }

    // 创建八位数组文本框 
    private Text createOctetText(Composite parent, final int index)
    {
        
        // index is final so the anonymous listeners below can address octets[index] and the next
        // tab stop.
        final Text text = new Text(parent, SWT.CENTER);
        text.setData(index);
        // Three characters fit the largest octet, 255.
        text.setTextLimit(3);

        // Each field gets its own filter instance, so the updating flag is never shared between
        // fields.
        text.addListener(SWT.Verify, new OctetFilter());

        // 文本框获取焦点时选择所有文本 
        text.addListener(SWT.FocusIn, new Listener()
        {
            public void handleEvent(Event event)
            {
                // Selecting on focus means typing replaces the whole octet.
                text.selectAll();
            }
        });
        
        text.addListener(SWT.Modify, new Listener()
        {
            
            public void handleEvent(Event event)
            {
                
                Text widget = (Text) event.widget;
                
                String text = widget.getText();
                
                // An empty field counts as 0.
                if (text.equals(""))
                {
                    text = ZERO_STRING;
                }
               
                int newValue = Integer.parseInt(text);
                
                // Only a real change updates octets and fires the composite's Modify event;
                // setting the same number again stays silent.
                if (newValue != octets[index])
                {
                    octets[index] = newValue;
                    notifyChanged();
                }
            }
        });
        
        
        //按下点号键自动跳向下一个文本框 
        text.addListener(SWT.KeyDown, new Listener()
        {
            public void handleEvent(Event event)
            {
                // A dot from the main keyboard or the numeric keypad jumps to the next field from
                // any of the first three fields. The dot itself is not inserted, because
                // OctetFilter rejects non-digits.
                if ((event.keyCode == '.' || event.keyCode == SWT.KEYPAD_DECIMAL)
                        && index < 3)
                {
                    // index is 0..2 here, so the tab-list position is 1..3.
                    getTabList()[(index % 4) + 1].setFocus();
                }
            }
        });
        return text;
    }

    /**
     * 方法说明：更改IP地址
     */
    private void notifyChanged()
    {
        // 新事件并通知改变监听 
        Event event = new Event();
        // Modify listeners on the composite receive this event, with event.text holding the dotted
        // address.
        event.widget = this;
        event.text = getAddress();
        notifyListeners(SWT.Modify, event);
    }

    public int[] getOctets()
    {
        // Returns the live array, not a copy. Writing to it changes the model without updating the
        // fields or firing Modify.
        return octets;
    }

    public String getAddress()
    {
        return new StringBuilder(String.valueOf(octets[0])).append(".")
                .append(octets[1]).append(".").append(octets[2]).append(".")
                .append(octets[3]).toString();
    }
    
    protected Color getFieldBackground()
    {
        // The fields, separators and composite all use this color; it is protected, so subclasses
        // may override it.
        return getDisplay().getSystemColor(SWT.COLOR_WHITE);
    }

    /**
     * 方法说明： 在ip地址输入widget中设置新的 IP 地址
     * @param addressStr    new IP address
     */
    public void setAddress(String addressStr)
    {
        if (addressStr != null)
        {
            // Limit 0 drops trailing empty parts. A part that is not an integer leaves its octet
            // unchanged, and missing parts keep their old values, so "10.0.1" changes only the
            // first three octets.
            String[] splits = addressStr.split("\\.", 0);

            // At most four parts are read.
            for (int i = 0; i < splits.length && i <= 3; i++)
            {
                try {
                    octets[i] = (Integer.parseInt(splits[i].trim()));
                }
                catch (NumberFormatException e)
                {
                }
            }
        }
        else
        {
            // null resets all four octets to 0.
            for (int i = 0; i < octets.length; i++)
            {
                octets[i] = 0;
            }
        }

        // Pushes the octets into the fields; each write runs through the filter.
        refreshTexts();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Children are toggled one by one. The separator labels switch between the field color
        // when enabled and the saved default label color when disabled, and the composite's own
        // background follows the same rule.
        super.setEnabled(enabled);
        for (Control control : getChildren())
        {
            control.setEnabled(enabled);
            if (control instanceof Label)
            {
                if (enabled)
                {
                    control.setBackground(getFieldBackground());
                }
                else
                {
                    control.setBackground(labelBackground);
                }
            }
        }
        if (enabled)
        {
            setBackground(getFieldBackground());
        }
        else
        {
            setBackground(labelBackground);
        }
    }

    /**
     * This variant of the <code>setLayout()</code> method does nothing for
     * Composite subclass because it can not override the default layout
     */
    @Override
    public void setLayout(Layout layout)
    {
    }

}
