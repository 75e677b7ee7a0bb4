/*
 * Serves files from a local or network folder, optionally mapping a Windows drive letter with "net
 * use" first. listFiles, getInputStream and writeFile each call connect, so the mapping command
 * runs again on every such call, and close removes the mapping. Listed entries keep their
 * java.io.File, which getInputStream and deleteFile cast back to reach the file.
 */
package com.symedex.rweber.conductor.framework.datasources.file;

import com.symedex.rweber.conductor.framework.datasources.exception.InvalidFileTypeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <b>FileRepository<b/> is a generic File Based Datasource.
 * <br/>Inherit from this class to create your own file based %^&* using this basic engine
 */
public class FileRepository extends FileDatasource {
	/**
	 * The folder comes from the "path" parameter; without that parameter the File constructor
	 * throws NullPointerException.
	 */
	private File baseDir = null;
	private boolean mapDrive = false;
	private String driveLetter = "";
	private String mapCommand = "";
	
	public FileRepository(String name, HashMap<String, String> params) {
		super(name, params);
		baseDir = new File(params.get("path"));
		
		// The match is case-sensitive, so "True" leaves mapping off, and the letter and command
		// stay empty.
		if (params.containsKey("map") && params.get("map").equals("true")) {
			mapDrive = true;
			driveLetter = params.get("map_letter");
			mapCommand = params.get("map_command");
		}
	}
	
	public List<RepositoryFile> listFiles(RepositoryFileFilter filter) {
		this.connect();
		List<RepositoryFile> result = new ArrayList<RepositoryFile>();
		File[] fileArray = this.baseDir.listFiles();
		// A missing or unreachable folder gives no array, and so an empty list.
		if (fileArray == null) {
			this.logError("Error listing files in " + this.baseDir);
			return result;
		}
				
		FileRepositoryFile tempFile = null;
		for (File aFile : fileArray) {
			tempFile = new FileRepositoryFile(aFile);
			if (filter != null) {
				if (filter.accept(tempFile)) {
					result.add(tempFile);
				}	
			} else {
				result.add(tempFile);
			}					
		}
		return result;
	}
	
	protected void close() {
		if (mapDrive) {
			String netUse = "net use " + driveLetter + ": /delete";
			try {
				Runtime.getRuntime().exec(netUse);
				// Runtime.exec starts the process without waiting for it, so the pause gives the
				// unmapping time to finish.
				Thread.sleep(1500);
			} catch (Exception e) {
				this.logError("Error removing mapped Drive " + driveLetter);
				e.printStackTrace();
			}
		}
	}
	
	public InputStream getInputStream(RepositoryFile localFile) throws InvalidFileTypeException {
		InputStream result = null;
		this.connect();
		// Only FileRepositoryFile entries carry FILE_REPO, so a file from another kind of
		// repository is rejected rather than cast.
		if (localFile.getType() == FileDatasource.FILE_REPO) {
			try {
				File parentFile = (File) localFile.getParent();
				result = new FileInputStream(parentFile);
			} catch (Exception e) {
				this.logError("Error creating inputstream for file " + localFile);
				e.printStackTrace();
			}
		} else {
			throw new InvalidFileTypeException(localFile, FileDatasource.FILE_REPO);
		}
		
		return result;
	}
	
	public boolean deleteFile(RepositoryFile localFile) {
		// Returns File.delete's result, false when the file could not be removed; no drive mapping
		// is attempted first.
		return ((File) localFile.getParent()).delete();
	}
	
	protected boolean writeFile(InputStream stream, String name) {
		boolean result = true;
		this.connect();		
		// With baseDir "/data/out" and name "r.csv" on a "/" system, data goes to
		// "/data/out/r.csv.tmp" and is later renamed to "/data/out/r.csv".
		File tempDst = new File(this.baseDir.toString() + File.separator + name + ".tmp");	
		File finalDst = new File(this.baseDir.toString() + File.separator + name);		
		
		// Both streams are closed when the copy ends, also when it fails.
		try (stream; OutputStream outstream = new FileOutputStream(tempDst)) {
			byte[] buf = new byte[1024];		
			int len;
			while ((len = stream.read(buf)) > 0) {
				outstream.write(buf, 0, len);
			}
		} catch (Exception e) {
			this.logError("Error writing file " + tempDst);
			e.printStackTrace();			
			result = false;
		}
		
		// Only a complete copy replaces the target; a failed one leaves it as it was.
		if (result) {
			// An existing target is deleted first because File.renameTo can fail onto an existing
			// file on some platforms.
			if (finalDst.exists()) {
				finalDst.delete();
			}	
			this.logDebug("rename " + tempDst.renameTo(finalDst));										
		}
		return result;
	}
	
	private void connect() {
		if (this.mapDrive) {
			String netUse = "net use " + this.driveLetter + ": " + this.mapCommand;
			this.logDebug(netUse);
			try {
				Runtime.getRuntime().exec(netUse);
				Thread.sleep(1500);
			} catch (Exception e) {
				this.logError("Error Mapping Drive " + this.driveLetter);
				e.printStackTrace();
			}
		}
	}
	
	protected class FileRepositoryFile extends RepositoryFile {			
		public FileRepositoryFile(File parent) {
			super(parent, FileDatasource.FILE_REPO);						
			// For "/data/in/a.txt", path becomes "/data/in/" and name becomes "a.txt", so toString
			// rebuilds the full path.
			path = parent.getParent() + File.separator;
			name = parent.getName();
			isDirectory = parent.isDirectory();
			last_modified = parent.lastModified();	
		}			
	}
}
