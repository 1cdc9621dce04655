/*
 * Checks the address inputs and the IP check. Octet fields cap values at 255 and take digits only,
 * MAC fields take hex pairs only, and an IP address needs four non-empty parts.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Workbench.run;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

public class AddressInputTest {

	@Test
	public void octetsStayIn0To255AndMacPairsTakeHexOnly() {
		run(() -> {
			Shell shell = new Shell(Display.getDefault());
			try {
				IpAddressInput ip = new IpAddressInput(shell, SWT.NONE);
				// 300 becomes 255, 1a yields 0, and 007 reads as 7, giving 255.0.7.0.
				type((Text) ip.getChildren()[0], "300");
				type((Text) ip.getChildren()[2], "1a");
				type((Text) ip.getChildren()[4], "007");
				assertEquals("255.0.7.0", ip.getAddress());
				MacAddressInput mac = new MacAddressInput(shell, SWT.NONE);
				// g1 is refused, aB keeps its case and 123 is cut to 12, giving ::aB:12::.
				type((Text) mac.getChildren()[2], "g1");
				type((Text) mac.getChildren()[4], "aB");
				type((Text) mac.getChildren()[6], "123");
				assertEquals("::aB:12::", mac.getAddress());
			} finally {
				shell.dispose();
			}
		});
	}

	@Test
	public void anIpAddressHasFourNonEmptyParts() {
		assertTrue(NetUtils.isValidIp("192.168.1.10"));
		assertFalse(NetUtils.isValidIp(".192.168.1.10"));
		assertFalse(NetUtils.isValidIp("192..168.1.10"));
	}

	private static void type(Text text, String typed) {
		// Selecting all first makes insert replace the field's whole text.
		text.selectAll();
		text.insert(typed);
	}
}
