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

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Basic FTP Implementation
 */
public class FTPRepository extends FileDatasource {
	
	private String host = null;
	private String username = null;
	private String password = null;
	private String baseDir = null;
	
	private FTPClient ftp = null;
	
	/**
	 * Constructor for FTP datasource instance
	 * Needed params:	address, username, password, base_dir
	 * @param params
	 */
	public FTPRepository(String name, HashMap<String,String> params) {
		super(name, params);
		
		host = params.get("address");
		username = params.get("username");
		password = params.get("password");
		baseDir = params.get("base_dir");
		
		// Creating the client does not connect; connect() runs lazily before each operation.
		ftp = new FTPClient();
	}

	/* (non-Javadoc)
	 * @see com.symedex.rweber.conductor.framework.datasources.file.FileDatasource#getInputStream(com.symedex.rweber.conductor.framework.datasources.file.RepositoryFile)
	 */
	@Override
	public InputStream getInputStream(RepositoryFile localFile) throws InvalidFileTypeException {
		InputStream result = null;
		// Only files listed by an FTP repository can be read here; any other type is rejected.
		if (localFile.getType() == FileDatasource.FTP_REPO) {
			try {
				connect();
				// The returned stream reads from the open connection, so the connection must stay
				// up until the stream has been consumed.
				result = ftp.retrieveFileStream(localFile.toString());
			}
			catch (Exception e) {
				logError("Error creating inputstream for file " + localFile);
				e.printStackTrace();
			}
			return result;
		}
		else {
			throw new InvalidFileTypeException(localFile, FTP_REPO);
		}
	}

	/* (non-Javadoc)
	 * @see com.symedex.rweber.conductor.framework.datasources.file.FileDatasource#writeFile(java.io.InputStream, java.lang.String)
	 */
	@Override
	protected boolean writeFile(InputStream stream, String name) {
		boolean result = true;
		// The connection is left open here. sendFile and getFile close both sides after writing.
		connect();
		try {
			// No separator is added, so base_dir needs a trailing slash. For example, "/in/" plus
			// "a.txt" gives "/in/a.txt".
			result = ftp.storeFile((baseDir+name),stream);
		}
		catch (Exception e) {
			logError("Error writing file " + baseDir+name);
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.symedex.rweber.conductor.framework.datasources.file.FileDatasource#listFiles(com.symedex.rweber.conductor.framework.datasources.file.RepositoryFileFilter)
	 */
	@Override
	public List<RepositoryFile> listFiles(RepositoryFileFilter filter) {
		// If the server cannot be reached or listed, the error is logged and an empty or partial
		// list is returned.
		List<RepositoryFile> result = new ArrayList<RepositoryFile>();
		connect();
		try {
			FTPFile ftpFiles[] = ftp.listFiles(baseDir);
			RepositoryFile tempFile = null;
			for (FTPFile aFile: ftpFiles) {
				tempFile = new FTPRepositoryFile(aFile, baseDir);
				// A null filter keeps every entry, including directories.
				if (filter != null) {
					if (filter.accept(tempFile)) {
						result.add(tempFile);
					}
				}
				else {
					result.add(tempFile);
				}
			}
		}
		catch (Exception e) {
			logError("Error listing files");
			e.printStackTrace();
		}
		close();
		return result;
	}

	/**
	 * Handles the downloading and uploading for files, just specifies the get vs put
	 */
	protected boolean moveFile(String source, String destination, boolean isGet) {
		connect();
		try {
			if (isGet) {
				try (OutputStream dst = new FileOutputStream(new File(destination))) {
					return ftp.retrieveFile(baseDir + source,dst);
				}
			}
			else {
				try (FileInputStream input = new FileInputStream(new File(source))) {
					ftp.storeFile((baseDir+destination),input);
				}
				// The reply code decides success here, because the upload result itself is not
				// checked.
				if (FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
					return true;
				}
				else {
					logError("Failed file Transfer " + source + " to " + baseDir + destination);
					logError(ftp.getReplyString());
				}
			}
		}
		catch (Exception e) {
			logError("Failed file Transfer " + source + " to " + destination);
			e.printStackTrace();
		}	
		finally {
			close();
		}
		return false;	
	}
	
	/* (non-Javadoc)
	 * @see com.symedex.rweber.conductor.framework.datasources.file.FileDatasource#deleteFile(com.symedex.rweber.conductor.framework.datasources.file.RepositoryFile)
	 */
	@Override
	public boolean deleteFile(RepositoryFile localFile) {
		boolean result = false;
		connect();
		try {
			// Uses the file's absolute name rather than base_dir plus name.
			result = ftp.deleteFile(localFile.getAbsoluteName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		close();
		return result;
	}

	/* (non-Javadoc)
	 * @see com.symedex.rweber.conductor.framework.datasources.file.FileDatasource#close()
	 */
	@Override
	protected void close() {
		// Disconnecting is skipped when there is no connection, so close() can be called
		// repeatedly.
		if (ftp.isConnected()) {
			try {
				ftp.disconnect();
			}
			catch (Exception e) {
				logError("Error disconnecting FTP");
			}
		}
	}
	
	/**
	 * Connect to the FTP Server and switch to binary file type
	 * If FTP Connection is already open it doesn't do anything
	 *
	 */
	private void connect() {
		if (!ftp.isConnected()) {
			try {
				ftp.connect(host);
				ftp.login(username, password);
				if(FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
					// Paths are resolved from the server root, so base_dir is treated as an
					// absolute path.
					ftp.cwd("/");
					// Binary mode stops FTP from converting line endings, which would alter
					// non-text files.
					ftp.setFileType(FTP.BINARY_FILE_TYPE);
				}
				else {
					throw new Exception();
				}
			}
			catch (Exception e) {
				logError("Cannot connect to "+ host);
				e.printStackTrace();
				// A refused login must not leave the connection open, or later calls skip the login.
				close();
			}
		}
		
	}

	/**
	 * Creates a regular file for the metadata result for a FTP 
	 */
	public class FTPRepositoryFile extends RepositoryFile {

		public FTPRepositoryFile(FTPFile parent, String baseDir) {
			super(parent, FTP_REPO);
			path = baseDir;
			name = parent.getName();
			isDirectory = parent.isDirectory();
			// The server timestamp is stored as epoch milliseconds. An entry whose time the parser
			// can't read has none, and keeps 0.
			if (parent.getTimestamp() != null) {
				last_modified = parent.getTimestamp().getTimeInMillis();
			}
		}
	}
}
