/*
 * Helpers that let tests on a non-UI thread drive the running workbench. Anything touching widgets
 * goes through ui, run or press, and every wait is a poll through waitFor bounded by TIMEOUT. A
 * job listener registered when the class loads records each training job in schedule order with
 * its final status, so a test reads jobs() before it starts a training and then awaits that
 * number. The console helpers use unique marks to cut out only the output that followed a step,
 * and connect swaps the board on the serial line the way the host does.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.obvelin.connector.api.serial.SerialConnection;
import org.obvelin.connector.manager.ConnectionManager;
import org.obvelin.host.Board;
import org.obvelin.host.DeviceManager;
import org.osgi.framework.BundleContext;

import com.obvelin.huawei.ddrtraining.Activator;
import com.obvelin.huawei.platform.api.IDeviceManager;

/**
 * Drives the running workbench from the test thread: the UI thread, dialogs, training jobs, the
 * board on the serial line.
 */
public class Workbench {

	/**
	 * In milliseconds, so three minutes per wait.
	 */
	static final long TIMEOUT = 180_000;
	/**
	 * Both collections are written from job-manager threads and read by tests, hence the
	 * concurrent types; they are never cleared, so job numbers count from the first training since
	 * the class loaded.
	 */
	private static final List<Job> scheduled = new CopyOnWriteArrayList<Job>();
	private static final Map<Job, IStatus> results = new ConcurrentHashMap<Job, IStatus>();

	static {
		// Registered on first use of the class; a training job scheduled earlier is never
		// recorded.
		Job.getJobManager().addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void scheduled(IJobChangeEvent event) {
				if (isTraining(event.getJob())) {
					scheduled.add(event.getJob());
				}
			}

			@Override
			public void done(IJobChangeEvent event) {
				if (isTraining(event.getJob())) {
					results.put(event.getJob(), event.getResult());
				}
			}
		});
	}

	/**
	 * Training jobs are recognised by name alone; all other jobs are ignored.
	 */
	private static boolean isTraining(Job job) {
		return job.getName().equals("Execute Script") || job.getName().equals("Uboot");
	}

	public interface UiTask {
		void run() throws Exception;
	}

	/** The number of training jobs scheduled so far. */
	public static int jobs() {
		return scheduled.size();
	}

	/** Waits for the training job with this number to end. */
	public static IStatus awaitJob(int number) {
		// Example: int n = jobs(); press Start; awaitJob(n) then waits until job n has been
		// scheduled and its done event has stored a status.
		waitFor(() -> scheduled.size() > number && results.containsKey(scheduled.get(number)), "training job " + number);
		return results.get(scheduled.get(number));
	}

	/**
	 * syncExec blocks until the task has run on the UI thread; any throwable is caught there and
	 * rethrown here as an AssertionError, so a failure inside the UI fails the test instead of
	 * reaching the event loop.
	 */
	public static <T> T ui(Callable<T> task) {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Throwable> error = new AtomicReference<Throwable>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(task.call());
			} catch (Throwable e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw new AssertionError(error.get());
		}
		return result.get();
	}

	public static void run(UiTask task) {
		ui(() -> {
			task.run();
			return null;
		});
	}

	/** Presses the button on the UI thread without waiting, as a dialog may open. */
	public static void press(Button button) {
		// A modal dialog opened by a listener would hold a syncExec until closed, so the call is
		// queued and the test goes on to dialog().
		Display.getDefault().asyncExec(() -> button.notifyListeners(SWT.Selection, new Event()));
	}

	/** Presses Backspace at the end of the field, as the user does, and waits for the field to change. */
	public static void backspace(Text text) {
		// Key events posted through Display go to the focused control, so the shell is activated,
		// the field focused and the caret put at the end first.
		String before = ui(() -> {
			text.getShell().forceActive();
			text.setFocus();
			text.setSelection(text.getCharCount());
			return text.getText();
		});
		for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
			Event key = new Event();
			key.type = type;
			key.keyCode = SWT.BS;
			run(() -> Display.getDefault().post(key));
		}
		// Posted keys arrive later, so the field is polled until its text differs; a Backspace
		// that changes nothing, as in an empty field, ends in a timeout.
		waitFor(() -> !ui(() -> text.getText()).equals(before), "Backspace in the field");
	}

	/**
	 * setSelection sends no Selection event, so the listeners are notified by hand, synchronously
	 * unlike press.
	 */
	public static void tick(Button checkbox, boolean selected) {
		run(() -> {
			checkbox.setSelection(selected);
			checkbox.notifyListeners(SWT.Selection, new Event());
		});
	}

	/** Waits for the dialog with this title, closes it and returns what it said. */
	public static String dialog(String title) {
		// Shells are scanned every 200 ms for a visible one whose title matches exactly; its label
		// texts are collected and it is closed in the same UI call.
		AtomicReference<String> message = new AtomicReference<String>();
		waitFor(() -> ui(() -> {
			for (Shell shell : Display.getDefault().getShells()) {
				if (shell.isVisible() && title.equals(shell.getText())) {
					message.set(texts(shell, new StringBuilder()).toString());
					shell.close();
					return true;
				}
			}
			return false;
		}), "dialog " + title);
		return message.get();
	}

	/**
	 * Depth first; each Label adds its text and a newline, while buttons and other non-composite
	 * controls add nothing.
	 */
	private static StringBuilder texts(Control control, StringBuilder sb) {
		if (control instanceof Label) {
			sb.append(((Label) control).getText()).append('\n');
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				texts(child, sb);
			}
		}
		return sb;
	}

	/**
	 * The condition runs on the calling thread, so one that reads widgets must wrap itself in ui;
	 * fail throws, which ends the loop once TIMEOUT has passed.
	 */
	public static void waitFor(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Waited in vain for " + what);
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				fail(e);
			}
		}
	}

	public static String console() {
		return ui(() -> ConsoleProvider.getConsole(false).getDocument().get());
	}

	/** Prints a new mark in the training console; consoleSince reads what came after it. */
	public static String mark() {
		// nanoTime makes each mark unique, and the wait ensures it is in the document before the
		// step whose output follows it.
		String mark = "--- test mark " + System.nanoTime() + " ---";
		ConsoleLogger.printlnInfo(mark);
		waitFor(() -> console().contains(mark), mark);
		return mark;
	}

	public static String consoleSince(String mark) {
		String console = console();
		// Precondition: the mark must already be in the console, as lastIndexOf gives -1 otherwise
		// and substring throws.
		return console.substring(console.lastIndexOf(mark));
	}

	public static void awaitConsole(String mark, String text) {
		waitFor(() -> consoleSince(mark).contains(text), "'" + text + "' in the console");
	}

	public static IWorkbenchPage page() {
		return ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
	}

	/** Connects a new board as the platform does, after closing the line to the last one. */
	public static Board connect(File data) {
		return ui(() -> {
			// Closes and announces the previous line first; with no active connection this does
			// nothing.
			ConnectionManager.INSTANCE.disconnect(false);
			Board board = new Board(data);
			ConnectionManager.INSTANCE.connect(new SerialConnection(board));
			return board;
		});
	}

	/** The board of the start, from stubs/board.txt. */
	public static File boardData() {
		// Throws NullPointerException when the board.data property is not set.
		return new File(System.getProperty("board.data"));
	}

	/** A private field of the object, such as a view's widget. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
			// getDeclaredField sees only the object's own class, so a field declared in a
			// superclass fails with an AssertionError.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Types the address into the four octet fields, as the user does. */
	public static void type(IpAddressInput field, String address) {
		run(() -> {
			String[] octets = address.split("\\.");
			for (int i = 0; i < octets.length; i++) {
				((Text) field.getChildren()[2 * i]).setText(octets[i]);
			}
		});
	}

	/** The host's device manager, which the user's choice of chip goes through. */
	public static DeviceManager devices() {
		// The service is looked up through this plug-in's bundle context and cast to the host's
		// implementation.
		BundleContext context = Activator.getDefault().getBundle().getBundleContext();
		return (DeviceManager) context.getService(context.getServiceReference(IDeviceManager.class));
	}

	public static File chipFile(String name) {
		// The file of that name in the demo chip's training folder, as an absolute path.
		return TrainingFiles.getFile("demo", name).getAbsoluteFile();
	}
}
