package com.symedex.rweber.conductor.framework.node;

import com.symedex.rweber.conductor.framework.datasources.file.RepositoryFile;
import com.symedex.rweber.conductor.framework.datasources.file.RepositoryFileFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Rejects directories whose name, or files whose extension, is on the ignore list
 */
public class WatchFileFilter implements RepositoryFileFilter{
	private List<String> ignoreList = null;
	
	public WatchFileFilter(String exts){
		ignoreList = new ArrayList<String>();
		
		//Add the entries to the ignoreList
		String[] tempArray = exts.split(",");
		for(String tempString : tempArray){
			ignoreList.add(tempString);
		}
		
		// .tmp files are always ignored, whatever the list holds.
		ignoreList.add(".tmp");
	}//end constructor

	public boolean accept(RepositoryFile file){
		//Check if the directory is ignored
		if(file.isDirectory() && ignoreList.contains(file.getName())){
			return false;
		}
		
		//Check if the file extension is ignored
		if(file.getName().lastIndexOf(".") != -1 && ignoreList.contains(file.getName().substring(file.getName().lastIndexOf(".")))){
			return false;
		}
			
		//The file is not on the ignoreList
		return true;
	}//end accept
}//end class
