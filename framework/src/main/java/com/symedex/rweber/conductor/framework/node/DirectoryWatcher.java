package com.symedex.rweber.conductor.framework.node;

import com.symedex.rweber.conductor.framework.Car;
import com.symedex.rweber.conductor.framework.Helper;
import com.symedex.rweber.conductor.framework.datasources.file.FileDatasource;
import com.symedex.rweber.conductor.framework.datasources.file.RepositoryFile;
import com.symedex.rweber.conductor.framework.datasources.file.RepositoryFileFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * This car will watch a folder defined as home and for files to be changed.  It will send the 
 * changed files to the datasources that the user defines.
 * 
 * History settings:
 * last_run - the epoc time that the application ran last; Use for checking changes by timestamp
 */
public class DirectoryWatcher extends Car{	
	private FileDatasource homeFolder 	= null;					//the home folder this is watches
	private CarStateManager history 	= null;					//holds the history of the last time that this ran
	private boolean ignore_change_date	= false;				//ignore the change date of the file;
	
	private List<FileDatasource> repos	= null;					//the list of repos that we send data too
	private RepositoryFileFilter ignoreList	= null;				//the list of file that to ignore
	
	public DirectoryWatcher(Element root, Helper helper, HashMap<String, String> tParams){
		super(root, helper, tParams);
		
		try{
			if(parameters.get("home") != null){
				homeFolder = helper.getFileDatasource(parameters.get("home"));
			}else{
				homeFolder = helper.getFileDatasource("#FILES#");
			}
		}catch(Exception e){
			logError("Invalid datasource for home folder");
			e.printStackTrace();
		}
		
		//Set up history
		history = new CarStateManager(helper);
		logInfo("watching: " + homeFolder);
		
		//Setup ignore list, which may be left out
		ignoreList = new WatchFileFilter(parameters.getOrDefault("ignore_list", ""));
		
		//Look through the list of repos
		repos = new ArrayList<FileDatasource>();
		// datasources is required and comma separated. A name that cannot be opened is logged and
		// skipped, and the others are still used.
		String[] repoArray = parameters.get("datasources").split(",");
		for(String aRepo : repoArray){
			try{
				repos.add(helper.getFileDatasource(aRepo));
			}catch(Exception e){
				logError("Cannot create repo " + aRepo);
			}
		}
		
		//Check date value
		if(parameters.containsKey("send_all")){
			// Any value other than "true", in any case, gives false.
			ignore_change_date = Boolean.parseBoolean(parameters.get("send_all"));
		}
	}//end constructor

	@Override
	protected void runImp(Helper helper){		
		//build up list
		List<RepositoryFile> updatedFiles = getFiles();
		
		//Send the files out
		for(RepositoryFile aFile : updatedFiles){
			syncFile(aFile);
		}
		
		//Update the settings
		history.saveState("last_run", System.currentTimeMillis() + "");
	}//end runImp

	@Override
	protected void cleanup(){}
	
	/**
	 * Sends the file to every repo and records its modified time when sent
	 * @param file
	 */
	private void syncFile(RepositoryFile file){
		//Send files
		for(FileDatasource aRepo : repos){
			if(homeFolder.sendFile(file, aRepo)){
				// The time is recorded if any repo accepts the file, so the next run skips it even
				// if another repo refused it.
				history.saveState(file.getName(), file.getLastModified() + "");
			}
		}//end loop
	}//end syncFile

	/**
	 * Gets a list of files changed from the home folder
	 * @return
	 */
	private List<RepositoryFile> getFiles(){
		List<RepositoryFile> result = new ArrayList<RepositoryFile>();
		
		//Get a list of all the files
        result = homeFolder.listFiles(ignoreList);
        
        //system
        RepositoryFile repoFile = null;
        long oldTimestamp = 0;
        
        //Check changes
        for(int count = 0; count < result.size(); count++){
        	repoFile = result.get(count);
        	
        	if(history.settingExists(repoFile.getName())){
        		oldTimestamp = Long.parseLong(history.getSetting(repoFile.getName()));
        	}else{
        		oldTimestamp = 0;
        	}
        	
        	//Check the date
        	if((repoFile.getLastModified() <= oldTimestamp && !ignore_change_date) || repoFile.isDirectory() == true){
        		logDebug("Don't Send: " + repoFile.getName());
        		// Removing shifts later entries down one place, so count is stepped back to check
        		// the entry that now sits at this index.
        		result.remove(count);
        		count--;
        	}
        }//end loop
        
        return result;
	}//end getFiles
	
}//end class
