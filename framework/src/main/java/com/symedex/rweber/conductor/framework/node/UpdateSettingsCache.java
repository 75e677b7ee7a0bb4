/*
 * Fetches the shared settings.db from the conductor data source into the local data source. The
 * constructor resolves both data sources from path tokens, and runImp lists candidate files
 * through a name filter and copies each exact match. If a lookup fails the constructor only logs,
 * and the field stays null.
 */
package com.symedex.rweber.conductor.framework.node;

import com.symedex.rweber.conductor.framework.Car;
import com.symedex.rweber.conductor.framework.Helper;
import com.symedex.rweber.conductor.framework.datasources.file.FileDatasource;
import com.symedex.rweber.conductor.framework.datasources.file.FilenameFilter;
import com.symedex.rweber.conductor.framework.datasources.file.RepositoryFile;

import java.util.HashMap;
import java.util.List;

import org.jdom.Element;

/**
 * Goes out and gets the updated setting cache
 */
public class UpdateSettingsCache extends Car{
	private FileDatasource conductorPrimary	= null;
	private FileDatasource localData 		= null;
	
	/**
	 * Constructor
	 */
	public UpdateSettingsCache(Element root, Helper helper, HashMap<String, String> tParams){
		super(root, helper, tParams);
		
		try{
			conductorPrimary = helper.getFileDatasource("#CONDUCTOR_DATA#");
			localData = helper.getFileDatasource("#DATA#");
		}catch(Exception e){
			logError("Error opening data sources");
			e.printStackTrace();
		}
	}//end constructor
	
	/**
	 * Runs the car
	 */
	protected void runImp(Helper helper){
		// The filter narrows the listing by name; the loop below still checks the exact name
		// before copying.
		List<RepositoryFile> fileLocation = conductorPrimary.listFiles(new FilenameFilter("settings.db"));
		
		logDebug("Found " + fileLocation.size() + " files");
		for(int count = 0; count < fileLocation.size(); count++){
			if(fileLocation.get(count).getName().equals("settings.db")){
				// Copies from conductorPrimary into localData; if several entries match, each is
				// fetched in turn.
				localData.getFile(fileLocation.get(count), conductorPrimary);
			}
		}	
	}//end runImp
	
	/**
	 * Deconstructor
	 */
	protected void cleanup(){}
}//end class
