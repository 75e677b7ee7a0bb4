/*
 * Handles the help command by writing a fixed summary of the CLI's command syntax to the inherited
 * logger. The command's words are ignored.
 */
package com.symedex.rweber.conductor.framework.cli.commands;

import com.symedex.rweber.conductor.framework.Helper;
import com.symedex.rweber.conductor.framework.cli.CliCommand;
import com.symedex.rweber.conductor.framework.cli.CliState;

import java.util.List;

public class HelpCommand extends CliCommand {

	public HelpCommand(Helper h, CliState cliState) {
		super(h, cliState);
	}

	/**
	 * Prints the help instructions
	 *
	 * {@inheritDoc}
	 * @see com.symedex.rweber.conductor.framework.cli.CliCommand#parseCommand(java.util.List)
	 */
	@Override
	public CliState parseCommand(List<String> command) {
		log.info("Commands: ");
		log.info("list|ls trains|cars|datasources - lists all trains or all cars within a selected train");
		log.info("select [train_name] - with train name selects that train, without lists currently selected");
		log.info("run train|car [car_name] - runs train, or a car within the selected train");
		log.info("help - list commands");
		// The same state object comes back, so asking for help never changes the selected train.
		return cliState;
	}

}
