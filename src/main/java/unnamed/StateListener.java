/*
 * Lets a view block user input while a training job runs and reopen it afterwards.
 */
package unnamed;

/**
 * Told by TrainingController when a training job starts and when it has finished, on the UI
 * thread.
 */
public interface StateListener {
	public void disableInput();
	public void enableInput();
}
