package unnamed;

import org.eclipse.core.runtime.jobs.Job;

/**
 * onJobDone receives a job; onDone is called without one.
 */
public interface JobCallback {
	public void onJobDone(Job job);
	public void onDone();
}
