package unnamed;

import org.eclipse.core.runtime.jobs.Job;

/**
 * onJobStarted receives a job; onDone is called without one.
 */
public interface JobCallback {
	public void onJobStarted(Job job);
	public void onDone();
}
