package com.symedex.rweber.conductor.framework.cli.commands;

import com.symedex.rweber.conductor.framework.Helper;
import com.symedex.rweber.conductor.framework.cli.CliCommand;
import com.symedex.rweber.conductor.framework.cli.CliState;

import java.util.List;

import org.jdom.Element;

/**
 * Lists the current selected train, or changes the selected (if name matches a train)
 */
public class SelectTrainCommand extends CliCommand {

	public SelectTrainCommand(Helper h, CliState cliState) {
		super(h, cliState);
	}

	/**
	 * Checks if command prints the selected train or selects an existing train
	 * {@inheritDoc}
	 * @see com.symedex.rweber.conductor.framework.cli.CliCommand#parseCommand(java.util.List)
	 */
	@Override
	public CliState parseCommand(List<String> command) {
		if (command.size() == 1) {
			if (!cliState.selectedTrain().equals("")) {
				log.info("Selected Train: " + cliState.selectedTrain());
			}
			else {
				log.info("No Train Selected");
			}
				
		}
		else {
			// Extra words after the train name are ignored.
			String trainName = command.get(1);
			if (isValidTrain(trainName)) {
				log.info("Selected: " + trainName);
				// The selection only changes once the name is validated; an invalid name keeps the
				// previous train.
				cliState.selectTrain(trainName);
			}
			else {
				log.error("invalid train name");
			}
		}
		return cliState;
	}
	
	/**
	 * Checks if the name is valid, allows CLI to short-circuit if the train isn't in the config files
	 */
	private boolean isValidTrain(String name) {
		boolean result = false;
		List<Element> trainCars = getCars(name);
		if (trainCars != null) {
			result = true;
		}
		return result;
	}

}
