/*
 * Composite widget that edits a MAC address as six fields of up to two hexadecimal characters,
 * separated by colon labels. The field texts are the only state: getAddress joins them with
 * colons. Each field's HexFilter cancels the raw edit, keeps at most two hex characters and writes
 * the result back. Every Modify on a field fires an SWT.Modify event on the composite carrying the
 * joined address. The first field is read-only for the user, so only setAddress changes it.
 */
package unnamed;

import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MacAddressInput extends Composite
{

    static final char MIN_DIGIT = '0';

    static final char MAX_DIGIT = '9';

    /**
     * Written by HexFilter when an edit would empty a field.
     */
    static final String ZERO_PAIR_STRING = "00";
    static final String ZERO_STRING = "0";

    static final String COLON = ":"; // Octect的分隔符       

    /**
     * Default Label background, captured from the first separator before that separator is set to
     * white.
     */
    private Color labelBackground;

    /**
     * Fields in left-to-right order; the tab list in the constructor follows the same order.
     */
    private Text byte1Text, byte2Text, byte3Text, byte4Text, byte5Text,
            byte6Text;

    Composite container;

    /**
     * Constructor 
     * @param parent
     * @param style
     */
    public MacAddressInput(Composite parent, int style)
    {
        // The caller's style always gets SWT.BORDER added.
        super(parent, style | SWT.BORDER);

        // Create fields 
        createFields(this);

        setBackground(getSystemColor(SWT.COLOR_WHITE));
        GridLayout layout = new GridLayout();
        // Thirteen columns leave room for the six fields and five colon labels on one row; all
        // margins are zero.
        layout.numColumns = 13;
        layout.marginBottom = 0;
        layout.marginHeight = 0;
        layout.marginLeft = 0;
        layout.marginRight = 0;
        layout.marginTop = 0;
        layout.marginWidth = 0;
        // applyLayout calls the inherited setLayout directly.
        applyLayout(layout);
        // Tab order covers only the six fields; the KeyDown handler indexes into this list.
        setTabList(new Control[]
        { byte1Text, byte2Text, byte3Text, byte4Text, byte5Text, byte6Text });
    }

    /**
     *  方法说明：设置目标容器布局 目标容器布局必须是 GridLayout 类型的
     *  @param layout    新设置的 目标容器布局 必须是 GridLayout 类型的
     */
    private void applyLayout(final GridLayout layout)
    {
        super.setLayout(layout);
    }

    /**
     *         实现MAC地址输入filter
     */
    static class HexFilter implements Listener
    {
        private HexFilter()
        {
        }

        /**
         * True only during the filter's own write-back, so the nested Verify event from insert
         * passes instead of recursing.
         */
        private boolean updating = false;

        /**
         * Example: the field holds "a" and the user types "B"; newText "aB" fits in two characters
         * and is written back as is. Typing into a full field gives three characters, which are
         * cut to the first two. Case is kept as typed, and a single character is not padded.
         */
        public void handleEvent(Event e)
        {
            /// 如果正在更新 则返回 
            if (updating)
            {
                // Returning before doit is cleared lets our own insert apply.
                return;
            }

            // Cancels every user edit; an accepted one is re-applied below in normalized form.
            e.doit = false;

            String insert = e.text;

            // A deletion carries empty text, so no characters are checked.
            char[] newChars = insert.toCharArray();

            // 只允许输入十六进制字符
            for (int i = Math.min(2, newChars.length - 1); i >= 0; i--)
            {
                // Only the first three inserted characters are tested; any non-hex one rejects the
                // whole edit. Later characters land past position 1 and are cut off by the
                // two-character truncation.
                if (!isHexDigit(newChars[i]))
                {
                    return;
                }
            }

            Text widget = (Text) e.widget;
            StringBuilder newText = new StringBuilder(widget.getText());

            // Equal offsets mean a plain insertion. Otherwise the range [start, end) is replaced,
            // which also covers deletions.
            if (e.start == e.end)
            {
                newText.insert(e.start, newChars);
            }
            else
            {
                newText.replace(e.start, e.end, insert);
            }

            String value = newText.toString();

            if (value.length() > 2)
            {
                value = value.substring(0, 2);
            }
            else if (value.isEmpty())
            {
                // An emptied field shows "00" instead of going blank.
                value = ZERO_PAIR_STRING;
            }

            updating = true;

            // The whole text is replaced by the computed value.
            widget.selectAll();
            widget.insert(value);

            updating = false;
        }
    }

    /**
     * 方法说明：Returns the address
     * @return    Mac Address
     */
    public String getAddress()
    {
        StringBuilder sb = new StringBuilder();
        // Reads the widgets directly, so the result is whatever they show, such as
        // "00:1a:2b:3c:4d:5e".
        sb.append(byte1Text.getText()).append(COLON).append(byte2Text.getText())
                .append(COLON).append(byte3Text.getText()).append(COLON)
                .append(byte4Text.getText()).append(COLON)
                .append(byte5Text.getText()).append(COLON)
                .append(byte6Text.getText());
        return sb.toString();
    }

    void createFields(Composite parent)
    {
        byte1Text = createHexText(parent, 0);
        byte1Text.setLayoutData(createTextLayoutData());

        createSeparator(parent);
        // The user cannot edit the first field; setAddress still writes it through setText.
        byte1Text.setEditable(false);
        byte2Text = createHexText(parent, 1);
        byte2Text.setLayoutData(createTextLayoutData());
        createSeparator(parent);
        byte3Text = createHexText(parent, 2);
        byte3Text.setLayoutData(createTextLayoutData());
        createSeparator(parent);
        byte4Text = createHexText(parent, 3);
        byte4Text.setLayoutData(createTextLayoutData());
        createSeparator(parent);
        byte5Text = createHexText(parent, 4);
        byte5Text.setLayoutData(createTextLayoutData());
        createSeparator(parent);
        byte6Text = createHexText(parent, 5);
        byte6Text.setLayoutData(createTextLayoutData());
    }

    private Label createSeparator(Composite parent)
    {
        Label label = new Label(parent, SWT.NONE);
        if (labelBackground == null)
        {
            labelBackground = label.getBackground();
        }
        label.setBackground(getSystemColor(SWT.COLOR_WHITE));
        label.setText(COLON);
        return label;
    }

    private GridData createTextLayoutData()
    {
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        // Fields take the row's extra width and never narrow below 25 pixels.
        layoutData.minimumWidth = 25;
        return layoutData;
    }

    // 创建八位数组文本框 
    private Text createHexText(Composite parent, final int index)
    {
        final Text text = new Text(parent, SWT.CENTER);
        text.setData(index);
        // Two hex characters per byte.
        text.setTextLimit(2);

        // A separate filter per field keeps the updating flags independent.
        text.addListener(SWT.Verify, new HexFilter());

        // 文本框获得焦点时选中所有文本 
        text.addListener(SWT.FocusIn, new Listener()
        {
            public void handleEvent(Event event)
            {
                text.selectAll();
            }
        });

        // Every modification fires the composite's Modify event, with no check whether the value
        // changed. This includes the setText calls in setAddress, so one setAddress produces six
        // events.
        text.addListener(SWT.Modify, new Listener()
        {
            public void handleEvent(Event event)
            {
                Text widget = (Text) event.widget;

                String text = widget.getText();

                if (text.equals(""))
                {
                    text = ZERO_PAIR_STRING;
                }

                notifyChanged();
            }
        });

        // 按下点号键自动跳向下一个文本框 
        text.addListener(SWT.KeyDown, new Listener()
        {
            public void handleEvent(Event event)
            {
                // A dot moves focus to the next field only from the first two fields (index 0 or
                // 1). The dot character itself is rejected by HexFilter.
                if ((event.keyCode == '.' || event.keyCode == SWT.KEYPAD_DECIMAL)
                        && index < 2)
                {
                    // index is 0 or 1 here, so the target is tab entry 1 or 2.
                    getTabList()[(index % 6) + 1].setFocus();
                }
            }
        });
        return text;
    }

    /**
     * Notifies ModifyListeners.
     */
    private void notifyChanged()
    {
        // Create new event and notify change listeners 

        Event event = new Event();

        event.widget = this;

        // Carries the colon-joined address read from the six fields.
        event.text = getAddress();

        notifyListeners(SWT.Modify, event);
    }

    private Color getSystemColor(int colorID)
    {
        // Colors come from the default display, not from this widget's display.
        Display display = Display.getDefault();

        if (display == null)
        {
            display = new Display();
        }

        return display.getSystemColor(colorID);
    }

    public void setAddress(String newMacAddress)
    {
        // Null or empty input leaves the fields unchanged.
        if ((newMacAddress == null) || "".equals(newMacAddress))
        {
            return;
        }
        StringTokenizer strToken = new StringTokenizer(newMacAddress, COLON);
        String[] macParts = new String[strToken.countTokens()];
        // Input without exactly six colon-separated tokens is ignored. StringTokenizer skips empty
        // tokens, so "00::11:22:33:44" counts five and is ignored as well.
        if (strToken.countTokens() != 6)
        {
            return;
        }
        int k = 0;
        while (strToken.hasMoreTokens())
        {
            macParts[k] = strToken.nextToken();
            k++;
        }
        // Each part passes through the field's HexFilter, so only its first two characters are
        // kept. A part with a non-hex character among its first three leaves that field as it was.
        byte1Text.setText(macParts[0]);
        byte2Text.setText(macParts[1]);
        byte3Text.setText(macParts[2]);
        byte4Text.setText(macParts[3]);
        byte5Text.setText(macParts[4]);
        byte6Text.setText(macParts[5]);
    }

    /**
     * Standalone demo that opens a shell holding one widget and runs the event loop until the
     * shell is closed.
     */
    public static void main(String[] args)
    {
        Display display = new Display();

        Shell s = new Shell(display);
        s.setLayout(new FillLayout());
        new MacAddressInput(s, SWT.NONE);

        s.open();

        s.pack();

        while (!s.isDisposed())
        {
            if (!display.isDisposed())
            {
                if (!display.readAndDispatch())
                {
                    display.sleep();
                }
            }
        }
        display.dispose();
    }

    /**
     * Answers a boolean indicating whether or not the specified character is
     * a valid hexadecimal digit.
     */
    public static boolean isHexDigit(char c)
    {
        // Accepts 0-9 and a-f in both lower and upper case.
        if ('0' <= c && c <= '9')
        {
            return true;
        }
        if ('a' <= c && c <= 'f')
        {
            return true;
        }
        if ('A' <= c && c <= 'F')
        {
            return true;
        }
        return false;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Only the six fields are toggled; the composite, the labels and their backgrounds keep
        // their state.
        byte1Text.setEnabled(enabled);
        byte2Text.setEnabled(enabled);
        byte3Text.setEnabled(enabled);
        byte4Text.setEnabled(enabled);
        byte5Text.setEnabled(enabled);
        byte6Text.setEnabled(enabled);
    }
}
