package com.symedex.rweber.conductor.framework.datasources.file;

import com.symedex.rweber.conductor.framework.datasources.exception.InvalidFileTypeException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * <b>SMBRepository<b/> is an SMB Based Datasource.
 */
public class SMBRepository extends FileDatasource {
	private SmbFile baseDir = null;
	
	public SMBRepository(String name, HashMap<String, String> params) {
		super(name, params);		
		try {
			// path must be an SMB URL. If it is malformed, baseDir stays null.
			baseDir = new SmbFile(params.get("path"));
		} catch (MalformedURLException e) {
			this.logError("Error with repo path: " + params.get("path"));
			e.printStackTrace();
		}		
	}
	
	public InputStream getInputStream(RepositoryFile localFile) throws InvalidFileTypeException {
		InputStream result = null;

		if (localFile.getType() == FileDatasource.SMB_REPO) {
			try {
				// SMB_REPO files carry their SmbFile as parent, which this cast relies on.
				SmbFile parentFile = (SmbFile) localFile.getParent();			
				result = parentFile.getInputStream();
			} catch (Exception e) {
				this.logError("Error creating inputstream for file " + localFile);
				e.printStackTrace();
			}
		} else {
			throw new InvalidFileTypeException(localFile, FileDatasource.SMB_REPO);
		}
		return result;
	}


	public List<RepositoryFile> listFiles(RepositoryFileFilter filter) {

		List<RepositoryFile> result = new ArrayList<RepositoryFile>();
		try {
			// Errors while listing are logged, and the entries collected so far are returned.
			SmbFile[] fileArray = this.baseDir.listFiles();

			SMBRepositoryFile tempFile = null;
			for (SmbFile aFile : fileArray) {
				tempFile = new SMBRepositoryFile(aFile);
				if (filter != null) {
					if (filter.accept(tempFile)) {
						result.add(tempFile);
					}	
				} else {
					result.add(tempFile);
				}					
			}
		} catch (Exception e) {
			this.logError("Error listing files in directory: " + this.baseDir);
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * A failed delete is logged and returns false.
	 */
	public boolean deleteFile(RepositoryFile localFile) {
		try {
			((SmbFile) localFile.getParent()).delete();
		} catch (Exception e) {
			this.logError("Error deleting file:" + localFile.getName());
			return false;
		}

		return true;
	}

	protected boolean writeFile(InputStream stream, String name) {
		boolean result = true;
		
		try{
			// Data is written to name + ".tmp" and then renamed onto name, so the final name never
			// shows a partial copy. SMB URLs take "/" on every platform.
			SmbFile tempDst = new SmbFile(this.baseDir.toString() + "/" + name + ".tmp");	
			SmbFile finalDst = new SmbFile(this.baseDir.toString() + "/" + name);		
			// Both streams are closed when the copy ends, also when it fails.
			try (stream; OutputStream outstream = tempDst.getOutputStream()) {
				byte[] buf = new byte[1024];		
				int len;
				while ((len = stream.read(buf)) > 0) {
					outstream.write(buf, 0, len);
				}
			}
			// An existing target is removed only after a complete copy, so that the rename can take
			// its place.
			if (finalDst.exists() && stream != null) {
				finalDst.delete();
			}						

			// Any exception during the copy, close or rename makes the method return false.
			tempDst.renameTo(finalDst);
			this.logDebug("rename " + tempDst.getName());										
		} catch (Exception e) {
			this.logError("Error writing file " + this.baseDir + "/" + name + ".tmp");
			e.printStackTrace();			
			result = false;
		}
		return result;
	}
	
	protected void close() {
		
	}

	protected class SMBRepositoryFile extends RepositoryFile {
		public SMBRepositoryFile(SmbFile parent) {
			super(parent, FileDatasource.SMB_REPO);						
			path = parent.getParent() + "/";
			name = parent.getName();
			// These lookups can fail over the network. On SmbException, isDirectory stays false
			// and last_modified stays 0.
			try {
				isDirectory = parent.isDirectory();
				last_modified = parent.lastModified();	
			} catch (SmbException e) {	
				
			}
		}					
		
	}
}
