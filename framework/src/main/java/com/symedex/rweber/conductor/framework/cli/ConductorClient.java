/*
 * Runs an interactive console. The constructor applies the command-line flags, builds the Helper
 * and a fresh CliState, and sends log output to standard output. start then reads standard input
 * line by line. The first word of each line picks a new command object, which gets the shared
 * Helper and the current state and returns the state that the next command sees.
 */
package com.symedex.rweber.conductor.framework.cli;

import com.symedex.rweber.conductor.framework.Helper;
import com.symedex.rweber.conductor.framework.cli.commands.HelpCommand;
import com.symedex.rweber.conductor.framework.cli.commands.ListCommand;
import com.symedex.rweber.conductor.framework.cli.commands.RunCommand;
import com.symedex.rweber.conductor.framework.cli.commands.SelectTrainCommand;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * The interactive client: reads commands from standard input and hands each to its command class.
 */
public class ConductorClient {
	private Logger log = null;
	private Helper helper = null;
	private CliState cliState = null;

	public ConductorClient(HashMap<String, String> flags) {
		String configLocation = "config/config.xml";
		// workingDir is set before the Helper is built, so user.dir has already changed when the
		// config is read.
		if (flags.containsKey("workingDir")) {
			System.setProperty("user.dir", flags.get("workingDir"));
		}
		if (flags.containsKey("configFile")) {
			configLocation = flags.get("configFile");
		}
		helper = new Helper(configLocation);
		cliState = new CliState();

		// SimpleLayout prints each event as "LEVEL - message", the shape the client tests look
		// for.
		Logger.getRootLogger().addAppender(new ConsoleAppender(new SimpleLayout(), "System.out"));
		log = Logger.getLogger("Cli");
	}

	/**
	 * Reads lines until the end of standard input.
	 */
	public void start() {
		log.info("Conductor interactive client, type help for the commands");
		try {
			BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
			String line = null;
			while ((line = input.readLine()) != null) {
				// Splitting the trimmed line on runs of whitespace turns "  run  car B2 " into
				// [run, car, B2]. A blank line gives one empty word, which is skipped below.
				List<String> command = Arrays.asList(line.trim().split("\\s+"));
				String word = command.get(0);
				CliCommand handler = null;
				if (word.equals("")) {
					continue;
				}
				else if (word.equals("list") || word.equals("ls")) {
					handler = new ListCommand(helper, cliState);
				}
				else if (word.equals("select")) {
					handler = new SelectTrainCommand(helper, cliState);
				}
				else if (word.equals("run")) {
					handler = new RunCommand(helper, cliState);
				}
				else if (word.equals("help")) {
					handler = new HelpCommand(helper, cliState);
				}

				if (handler != null) {
					try {
						// The returned state replaces the current one. A failing command is
						// logged, and reading goes on with the next line.
						cliState = handler.parseCommand(command);
					}
					catch (Exception e) {
						log.error("Error running command " + line.trim(), e);
					}
				}
				else {
					log.error("Unknown command " + word + ", type help for the commands");
				}
			}
		}
		catch (Exception e) {
			log.error("Error reading commands", e);
		}
	}
}
