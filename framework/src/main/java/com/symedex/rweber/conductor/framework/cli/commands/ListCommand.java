/*
 * Answers the list command with one of three reports: every train with its schedule and car count,
 * the cars of the selected train, or each configured datasource with its options. It chooses the
 * report from the second word, or from whether a train is selected when there is no second word.
 * Train and car lookups go through the inherited getTrains and getCars. Datasources are read
 * straight from the helper's settings.
 */
package com.symedex.rweber.conductor.framework.cli.commands;

import com.symedex.rweber.conductor.framework.Helper;
import com.symedex.rweber.conductor.framework.cli.CliCommand;
import com.symedex.rweber.conductor.framework.cli.CliState;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ListCommand extends CliCommand {

	public ListCommand(Helper h, CliState cliState) {
		super(h, cliState);
	}

	/**
	 * Lists trains and shows summary or specific information
	 * This applies to datasources, trains, and cars
	 *
	 * {@inheritDoc}
	 * @see com.symedex.rweber.conductor.framework.cli.CliCommand#parseCommand(java.util.List)
	 */
	@Override
	public CliState parseCommand(List<String> command) {
		// A bare 'list' gives trains when the selected train is the empty string and cars
		// otherwise; for example ['list'] with 'blue' selected reaches listCars. An explicit
		// second word always decides, whatever is selected.
		if ( (command.size() > 1 && command.get(1).equals("trains")) || (command.size() == 1 && cliState.selectedTrain().equals("")) ) {
			listTrains();
		}
		else if ( (command.size() > 1 && command.get(1).equals("cars")) || (command.size() == 1 && !cliState.selectedTrain().equals("")) ) {
			listCars();
		}
		else if ( (command.size() > 1) && command.get(1).equals("datasources")) {
			listDatasources();
		}
		else {
			// Reached only when a second word is present and is none of trains, cars or
			// datasources, since a bare 'list' always matches one of the first two branches.
			log.error("command syntax incorrect");
		}
		return cliState;
	}

	/**
	 * Lists out a summary of all trains and how many cars they contain
	 */
	private void listTrains() {
		Iterator<Element> allTrains = getTrains().iterator();
		Element e = null;
		while(allTrains.hasNext()) {
			e = allTrains.next();
			log.info(e.getAttributeValue("name"));
			String schedule = "None";
			if (e.getAttributeValue("schedule") != null) {
					schedule = e.getAttributeValue("schedule");
			}
			// Total Cars is the size of the list getCars returns for this train's name attribute.
			log.info("\t Schedule: " + schedule + "\t Total Cars:" + getCars(e.getAttributeValue("name")).size());
		}
	}

	/**
	 * Lists all the cars for a given train
	 */
	private void listCars() {
		// An explicit 'list cars' can arrive with no train selected, so the check is made here as
		// well as in parseCommand.
		if (!cliState.selectedTrain().equals("")) {
			log.info("Train: " + cliState.selectedTrain());
			Iterator<Element> allCars = getCars(cliState.selectedTrain()).iterator();
			Element e = null;
			while(allCars.hasNext()) {
				e = allCars.next();
				log.info("\t" + e.getAttributeValue("name"));
			}
		}
		else {
			log.error("No train selected");
		}
	}

	/**
	 * Lists out all datasources that are configured
	 */
	private void listDatasources() {
		// Only the first datasources element is read. Every child of it is reported whatever its
		// tag, and only its option children are printed as name:value settings.
		Element dataElement = helper.settings.getElements("datasources").get(0);
		Iterator<Element> datasources = dataElement.getChildren().iterator();
		Element aDatasource = null;
		while (datasources.hasNext()) {
			aDatasource = datasources.next();
			log.info("Name: " + aDatasource.getAttributeValue("name") + "\t Type: " + aDatasource.getAttributeValue("type"));
			Iterator<Element> optionsIter = aDatasource.getChildren("option").iterator();
			Element optionElement = null;
			while(optionsIter.hasNext()) {
				optionElement = optionsIter.next();
				log.info("\t" + optionElement.getAttributeValue("name") + ":" + optionElement.getText());
			}
		}
	}

}
