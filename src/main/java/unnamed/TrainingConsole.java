/*
 * Console defaulting to the name "HiDdrTraining"; every constructor funnels into the two-argument
 * one, which sets the water marks.
 */
package unnamed;

import org.eclipse.jface.resource.ImageDescriptor;
import org.obvelin.console.HiConsole;

public class TrainingConsole extends HiConsole {

	public TrainingConsole(String name, ImageDescriptor imageDescriptor) {
		super(name, imageDescriptor);
		setWaterMarks(800000, 1000000);
	}

	/**
	 * @param name
	 */
	public TrainingConsole(String name) {
		this(name, null);
	}

	public TrainingConsole() {
		this("HiDdrTraining", null);
	}

}
