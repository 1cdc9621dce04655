/*
 * Holds the settings of one run as plain fields: three file paths, the parsed Training and three
 * flags. No setter checks its input.
 */
package unnamed;

public class RunConfig {
	private String filePath;
	private String resultFilePath;
	private String regFilePath;
	private Training training;
	/**
	 * saveResult and displayResult start false explicitly, and tryToBoot is also false as an unset
	 * boolean field.
	 */
	private boolean saveResult=false;
	private boolean tryToBoot;
	private boolean displayResult=false;
	public RunConfig(){
		
	}
	
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filepath) {
		this.filePath = filepath;
	}
	public String getResultFilePath() {
		return resultFilePath;
	}
	public void setResultFilePath(String resultFilePath) {
		this.resultFilePath = resultFilePath;
	}
	public String getRegFilePath() {
		return regFilePath;
	}
	public void setRegFilePath(String regFilePath) {
		this.regFilePath = regFilePath;
	}
	public Training getTraining() {
		return training;
	}
	public void setTraining(Training training) {
		this.training = training;
	}
	public boolean isSaveResult() {
		return saveResult;
	}
	public void setSaveResult(boolean saveResult) {
		this.saveResult = saveResult;
	}

	public boolean isTryToBoot() {
		return tryToBoot;
	}

	public void setTryToBoot(boolean tryToBoot) {
		this.tryToBoot = tryToBoot;
	}

	public boolean isDisplayResult() {
		return displayResult;
	}

	public void setDisplayResult(boolean displayResult) {
		this.displayResult = displayResult;
	}
}
