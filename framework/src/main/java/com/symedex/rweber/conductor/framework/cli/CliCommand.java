package com.symedex.rweber.conductor.framework.cli;

import com.symedex.rweber.conductor.framework.Helper;

import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Base of the interactive commands; each command reads the typed words and returns the new state.
 */
public abstract class CliCommand {
	protected Helper helper = null;
	protected CliState cliState = null;
	protected Logger log = null;

	public CliCommand(Helper h, CliState cliState) {
		this.helper = h;
		this.cliState = cliState;
		this.log = Logger.getLogger("Cli");
	}

	/**
	 * @param command	the typed words, the command's own name first
	 * @return the state after the command
	 */
	public abstract CliState parseCommand(List<String> command);

	/**
	 * Every train element of the config
	 */
	protected List<Element> getTrains() {
		return helper.settings.getElements("trains.train");
	}

	/**
	 * The train element of that name, or null
	 */
	protected Element getTrain(String name) {
		for (Element aTrain : getTrains()) {
			if (name.equals(aTrain.getAttributeValue("name"))) {
				return aTrain;
			}
		}
		return null;
	}

	/**
	 * The car elements of the named train, or null where no train has that name
	 */
	@SuppressWarnings("unchecked")
	protected List<Element> getCars(String trainName) {
		Element aTrain = getTrain(trainName);
		if (aTrain == null) {
			return null;
		}
		return aTrain.getChildren("car");
	}
}
