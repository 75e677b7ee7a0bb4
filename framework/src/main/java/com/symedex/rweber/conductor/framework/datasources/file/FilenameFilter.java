/*
 * Accepts a file only when its whole name equals one entry of a comma-separated list, compared
 * case-sensitively.
 */
package com.symedex.rweber.conductor.framework.datasources.file;

import java.util.ArrayList;
import java.util.List;

public class FilenameFilter implements RepositoryFileFilter {
	protected List<String> acceptList = null;
	
	public FilenameFilter(String names) {
		this.acceptList = new ArrayList<String>();
		// Entries are not trimmed, so in "a.txt, b.txt" the second entry is " b.txt" with a
		// leading space.
		String[] splitNames = names.split(",");
		for (String aName : splitNames) {
			this.acceptList.add(aName);
		}
	}

	public boolean accept(RepositoryFile repoFile) {
		if (this.acceptList.contains(repoFile.getName())) {
			return true;
		} else {
			return false;
		}		
	}

}
