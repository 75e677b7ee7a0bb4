package com.symedex.rweber.conductor.framework.datasources;

import com.symedex.rweber.conductor.framework.datasources.exception.InvalidDatasourceException;
import com.symedex.rweber.conductor.framework.datasources.file.FTPRepository;
import com.symedex.rweber.conductor.framework.datasources.file.FTPSRepository;
import com.symedex.rweber.conductor.framework.datasources.file.FileDatasource;
import com.symedex.rweber.conductor.framework.datasources.file.FileRepository;
import com.symedex.rweber.conductor.framework.datasources.file.HttpRepository;
import com.symedex.rweber.conductor.framework.datasources.file.SMBRepository;
import com.symedex.rweber.conductor.framework.datasources.sql.DatasourceDrivers;
import com.symedex.rweber.conductor.framework.datasources.sql.SQLDatasource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.jdom.Element;

/**
 * This design handles the correct selection of all datasources and their options
 */
public class DatasourceFactory {

	private String FILE_DIR = null;
	private String DATA_DIR = null;
	
	/**
	 * Both directories are substituted into option text. They must be non-null whenever an option
	 * is parsed specially, because String.replace throws on a null replacement.
	 */
	public DatasourceFactory(String fileDir, String dataDir) {
		this.FILE_DIR = fileDir;
		this.DATA_DIR = dataDir;
	}

	/**
	 * Creates a File Datasource Object based on the options in the element
	 *
	 * @param fd	Element from input XML that contains datasource type and parameters
	 * @return
	 * @throws InvalidDatasourceException
	 */
	public FileDatasource createFileDatasource(Element fd) throws InvalidDatasourceException {
		FileDatasource result = null;
		HashMap<String, String> parameters = getParameters(fd.getChildren("option"));
		// The type attribute is required; without it equals() throws before any type is tried.
		String type = fd.getAttributeValue("type");
		if (type.equals("http_repo")) {
			result = new HttpRepository(fd.getAttributeValue("name"),parameters);
		}
		else if (type.equals("ftp_repo")) {
			result = new FTPRepository(fd.getAttributeValue("name"),parameters);
		}
		else if (type.equals("ftps_repo")) {
			result = new FTPSRepository(fd.getAttributeValue("name"),parameters);
		}
		else if (type.equals("file_repo")) {
			result = new FileRepository(fd.getAttributeValue("name"),parameters);
		}
		else if (type.equals("smb_repo")) {
			result = new SMBRepository(fd.getAttributeValue("name"),parameters);
		}
		else {
			// throw error
			throw new InvalidDatasourceException(type);
		}
		return result;
	}

	/**
	 * Creates a SQL datasource object
	 *
	 * @param name	name of the datasource, debug use
	 * @param fd	Element from the Input XML which contains options (user, pass, address, etc)
	 * @return A valid SQL Datasource
	 * @throws InvalidDatasourceException
	 * @throws SQLException
	 */
	public SQLDatasource createSQLDatasource(String name, Element fd) throws InvalidDatasourceException, SQLException {
		SQLDatasource result = null;
		HashMap<String, String> parameters = getParameters(fd.getChildren("option"));
		// The driver lookup returns null for a type it cannot handle; that case is reported as an
		// invalid datasource.
		Connection sqlConnection = DatasourceDrivers.getConnection(fd.getAttributeValue("type"), parameters);
		if (sqlConnection!=null) {
			// With auto-commit on, each statement commits as soon as it runs.
			sqlConnection.setAutoCommit(true);
			// The datasource takes its name from the element's name attribute.
			result = new SQLDatasource(fd.getAttributeValue("name"),sqlConnection);
		}
		else {
			throw new InvalidDatasourceException(fd.getAttributeValue("type"));
		}
		return result;
	}

	/**
	 * Parse through the option elements and create a HashMap with the name and option 
	 *
	 * @param options	List of option Elements passed by a Datasource element from the XML
	 * @return
	 */
	private HashMap<String, String> getParameters(List<Element> options) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		if (options != null) {
			Element tempElement = null;
			String tempString = null;
			for (int count = 0; count < options.size(); count++) {
				tempElement = options.get(count);
				tempString = tempElement.getText();
				// Substitution is the default. Only a parseSpecial value other than the exact,
				// case-sensitive "true" keeps the text literal. Example: "#DATA#/in" with dataDir
				// "/var/data" becomes "/var/data/in".
				if ((tempElement.getAttribute("parseSpecial") == null) || (tempElement.getAttributeValue("parseSpecial").equals("true"))) {
					tempString = tempString.replace("#FILES#", FILE_DIR);
					tempString = tempString.replace("#DATA#", DATA_DIR);
				}
				// Options with the same name overwrite each other, so the last one wins.
				parameters.put(tempElement.getAttributeValue("name"), tempString);
			}
			return parameters;
		}
		else {
			// With no options the result is an empty map, never null.
			return parameters;
		}
	}

}
