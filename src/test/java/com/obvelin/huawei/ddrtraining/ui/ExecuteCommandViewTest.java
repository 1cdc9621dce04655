/*
 * Checks the command input of the Execute Command view. Enter sends the typed line to the board
 * and clears the field, and the same line sent twice is kept only once in the history.
 */
package com.obvelin.huawei.ddrtraining.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static unnamed.Workbench.awaitConsole;
import static unnamed.Workbench.boardData;
import static unnamed.Workbench.connect;
import static unnamed.Workbench.field;
import static unnamed.Workbench.mark;
import static unnamed.Workbench.page;
import static unnamed.Workbench.run;
import static unnamed.Workbench.ui;
import static unnamed.Workbench.waitFor;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.obvelin.host.Board;

public class ExecuteCommandViewTest {

	@Test
	public void aTypedCommandReachesTheBoardAndItsHistoryOnce() {
		Board board = connect(boardData());
		ExecuteCommandView view = (ExecuteCommandView) ui(() -> page().showView(ExecuteCommandView.CLASS_NAME));
		Text input = field(view, "commandText");
		String mark = mark();
		// The same command is entered twice, so a history that kept duplicates would hold two
		// entries.
		for (int i = 0; i < 2; i++) {
			run(() -> {
				input.setText("himm 0x12060300 0x1234");
				Event enter = new Event();
				enter.character = SWT.CR;
				enter.keyCode = SWT.CR;
				// Enter is delivered as a KeyUp event with both the character and the key code
				// set, as when the user types it.
				input.notifyListeners(SWT.KeyUp, enter);
			});
		}
		waitFor(() -> board.read(0x12060300) == 0x1234, "the board's word written");
		// The console line shows the old word, 0xA5A5, followed by the new one.
		awaitConsole(mark, "0x12060300: 0x0000A5A5 --> 0x00001234");
		assertEquals(List.of("himm 0x12060300 0x1234"), field(view, "history"));
		assertEquals("", ui(() -> input.getText()));
	}
}
