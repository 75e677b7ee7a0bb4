package com.symedex.rweber.conductor.framework.datasources.file;

/**
 * Implementations choose, file by file, what listFiles returns. Repositories treat a null filter
 * as accepting everything.
 */
public interface RepositoryFileFilter {
	/**
	 * returns true if the file is to be returned by repository.listFiles
	 */
	public boolean accept(RepositoryFile repoFile);	
}
