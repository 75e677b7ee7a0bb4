package com.symedex.rweber.conductor.framework.datasources.file;

/**
 * <b>RepositoryFile<b/> is a generic class to represent a file from any repository or file system that can be used in the %^&* application
 */
public abstract class RepositoryFile {
	/**
	 * parent is the backing object whose kind is given by type. Repositories check type before
	 * casting it.
	 */
	private Object parent = null;
	private int type = -1;
	
	protected String path = null;
	protected String name = null;
	protected long last_modified = 0;
	protected boolean isDirectory = false;
	
	public RepositoryFile(Object parent, int type) {
		this.parent = parent;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getBaseName() {
		return splitName()[0];
	}

	public String getExt() {
		return splitName()[1];
	}

	public String getPath() {
		return path;
	}
	
	public String toString() {
		return path + name;
	} 
	
	public String getAbsoluteName() {
		return this.toString();
	} 
	
	public int getType() {
		return type;
	}			
	
	public long getLastModified() {
		return last_modified;
	}
	
	public boolean isDirectory() {
		return isDirectory;
	}
	
	protected Object getParent() {
		return parent;
	}
	
	/**
	 * Splits at the last period, so "a.tar.gz" gives "a.tar" and "gz". A name with no period
	 * gives the whole name and an empty extension.
	 */
	private String[] splitName() {
		int lastPeriod = name.lastIndexOf(".");
		if (lastPeriod == -1) {
			return new String[] { name, "" };
		}
		String[] result = { name.substring(0, lastPeriod), name.substring(lastPeriod + 1)};
		return result;
	}	
}
