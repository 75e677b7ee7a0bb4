package com.symedex.rweber.conductor.framework.cli.commands;

import com.symedex.rweber.conductor.framework.Helper;
import com.symedex.rweber.conductor.framework.Train;
import com.symedex.rweber.conductor.framework.cli.CliCommand;
import com.symedex.rweber.conductor.framework.cli.CliState;

import java.util.List;

import org.jdom.Element;

/**
 * Class to handle commands to run trains or cars.
 */
public class RunCommand extends CliCommand {

	public RunCommand(Helper h, CliState cliState) {
		super(h, cliState);
	}

	/**
	 * Decides if logic for a train or car execution is needed 
	 * {@inheritDoc}
	 * @see com.symedex.rweber.conductor.framework.cli.CliCommand#parseCommand(java.util.List)
	 */
	@Override
	public CliState parseCommand(List<String> command) {
		if (command.size() > 1) {
			String runCommand = command.get(1);
			// A second word other than "train" or "car" falls through without any message.
			if (runCommand.equals("train")) {
				runTrain();
			}
			else if (runCommand.equals("car")) {
				if (command.size() > 2) {
					runCar(command.get(2));
				}
				else {
					log.error("Need car name");
				}
			}
		}
		else {
			log.error("Invalid syntax for command");
		}
		return cliState;
	}
	
	/**
	 * Runs the currently selected train
	 */
	private void runTrain() {
		// A new Train is built from the config element on every run, so nothing carries over
		// between runs.
		if(!cliState.selectedTrain().equals("")) {
			Element aTrain = getTrain(cliState.selectedTrain());
			Train t = new Train(helper, aTrain);
			t.run();
		}
		else {
			log.error("No Train Selected");
		}
	}

	/**
	 * Builds and runs the selected train with a single car ran standalone 
	 * @param carName	name of the car to run
	 */
	private void runCar(String carName) {
		if(!cliState.selectedTrain().equals("")) {
			Element aTrain = getTrain(cliState.selectedTrain());
			Train t = new Train(helper, aTrain);
			t.runCar(carName);
		}
		else {
			log.error("No Train Selected");
		}
	}
}
