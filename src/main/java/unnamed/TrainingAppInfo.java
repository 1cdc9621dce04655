/*
 * Holds the application name as an implicitly public static final constant.
 */
package unnamed;

public interface TrainingAppInfo {

	static String appName = "HiTraining";

}
