/*
 * Shared display names for ddr training and ddr pressure.
 */
package unnamed;

public class DdrTrainingNames {

	public static final String ddrTrainingName = "ddr training";

	public static final String ddrPressureName = "ddr pressure";

}
