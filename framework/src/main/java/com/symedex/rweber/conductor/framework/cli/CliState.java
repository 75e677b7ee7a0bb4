package com.symedex.rweber.conductor.framework.cli;

/**
 * What the interactive client remembers between commands: the selected train.
 */
public class CliState {
	// An empty name means that no train is selected.
	private String selectedTrain = "";

	public String selectedTrain() {
		return selectedTrain;
	}

	public void selectTrain(String name) {
		this.selectedTrain = name;
	}
}
