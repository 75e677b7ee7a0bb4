/*
 * Reads, writes, lists, moves and deletes files on an FTPS server through one FTPSClient held by
 * each instance. Each operation first calls connect, which logs in, protects the data channel and
 * sets binary mode only when no connection is open. listFiles, moveFile and deleteFile disconnect
 * afterwards. getInputStream and writeFile leave the session open, and the base class's sendFile
 * and getFile close both sides once the copy ends. Server paths are baseDir joined directly to a
 * file name, with no separator added.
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

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Basic Implementation of FTPS using FTPSClient
 */
public class FTPSRepository extends FileDatasource {
	
	/**
	 * Taken from the options address, username, password and base_dir; a missing key leaves the
	 * field null.
	 */
	private String host = null;
	private String username = null;
	private String password = null;
	private String baseDir = null;
	
	/**
	 * Shared by every operation; whether it is connected decides whether connect logs in again.
	 */
	private FTPSClient ftp = null;
	
	/**
	 * 
	 * Constructor for FTPSRepository instance
	 * needed params:	address, username, password, base_dir
	 * @param params
	 */
	public FTPSRepository(String name, HashMap<String,String> params) {
		super(name, params);
		
		host = params.get("address");
		username = params.get("username");
		password = params.get("password");
		baseDir = params.get("base_dir");
		
		try {
			ftp = new FTPSClient();
		}
		catch (Exception e) {
			e.printStackTrace();
			// If creating the client throws, the whole process exits with status 1.
			System.exit(1);
		}
		
	}

	/* (non-Javadoc)
	 * @see com.symedex.rweber.conductor.framework.datasources.file.FileDatasource#getInputStream(com.symedex.rweber.conductor.framework.datasources.file.RepositoryFile)
	 */
	@Override
	public InputStream getInputStream(RepositoryFile localFile) throws InvalidFileTypeException {
		InputStream result = null;
		// Only entries made by an FTPS repository are accepted; any other file type throws instead
		// of being fetched here.
		if (localFile.getType() == FileDatasource.FTPS_REPO) {
			try {
				connect();
				// The stream is opened on the file's string form and the session stays open while
				// the caller reads it; a failure logs and returns null.
				result = ftp.retrieveFileStream(localFile.toString());
			}
			catch (Exception e) {
				logError("Error creating inputstream for file " + localFile);
				e.printStackTrace();
			}
			return result;
		}
		else {
			throw new InvalidFileTypeException(localFile, FTPS_REPO);
		}
	}

	/* (non-Javadoc)
	 * @see com.symedex.rweber.conductor.framework.datasources.file.FileDatasource#writeFile(java.io.InputStream, java.lang.String)
	 */
	@Override
	protected boolean writeFile(InputStream stream, String name) {
		boolean result = true;
		connect();
		try {
			// The target is baseDir followed directly by name, so '/in/' plus 'a.txt' gives
			// '/in/a.txt'. With base_dir '/in' the result would be '/ina.txt'.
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
		List<RepositoryFile> result = new ArrayList<RepositoryFile>();
		connect();
		try {
			// Only the base directory itself is listed; each entry becomes an FTPSRepositoryFile
			// carrying baseDir as its path.
			FTPFile ftpFiles[] = ftp.listFiles(baseDir);
			RepositoryFile tempFile = null;
			for (FTPFile aFile: ftpFiles) {
				tempFile = new FTPSRepositoryFile(aFile, baseDir);
				// A null filter keeps every entry.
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
			// A listing failure returns whatever entries were collected before it, possibly none.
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
			// A true isGet downloads baseDir+source into the local file destination; false uploads
			// local source to baseDir+destination.
			if (isGet) {
				try (OutputStream dst = new FileOutputStream(new File(destination))) {
					return ftp.retrieveFile(baseDir + source,dst);
				}
			}
			else {
				try (FileInputStream input = new FileInputStream(new File(source))) {
					ftp.storeFile((baseDir+destination),input);
				}
				// The upload's success is judged from the server's last reply code rather than
				// from storeFile's return value.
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
			// Every path, including the early returns, disconnects here, so the next call logs in
			// afresh.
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
			// Deletes by the file's absolute name rather than by baseDir plus name.
			result = ftp.deleteFile(localFile.getAbsoluteName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		close();
		return result;
	}

	/**
	 * Close down the FTP connection
	 *
	 * {@inheritDoc}
	 * @see com.symedex.rweber.conductor.framework.datasources.file.FileDatasource#close()
	 */
	@Override
	protected void close() {
		// Does nothing when no connection is open, so repeated close calls are harmless.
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
	 * Connect to the FTPS Server
	 *
	 */
	private void connect() {
		if (!ftp.isConnected()) {
			try {
				ftp.connect(host);
				ftp.login(username, password);
				// A refused login leaves a non-positive reply code, which is turned into an
				// exception so the catch path runs.
				if(FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
					// Data connections are protected like the control connection.
					ftp.execPBSZ(0);
					ftp.execPROT("P");
					// Every new session starts at the server root, so a relative baseDir resolves
					// from there.
					ftp.cwd("/");
					// Binary mode passes bytes through unchanged, while ASCII mode may rewrite
					// line endings.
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
	 * Creates a regular file for the metadata result for a FTPS 
	 */
	public class FTPSRepositoryFile extends RepositoryFile {

		public FTPSRepositoryFile(FTPFile parent, String baseDir) {
			// Tags the entry with FTPS_REPO, the type that getInputStream checks before opening a
			// stream.
			super(parent, FTPS_REPO);
			path = baseDir;
			name = parent.getName();
			isDirectory = parent.isDirectory();
			// An entry whose time the parser can't read has none, and keeps 0.
			if (parent.getTimestamp() != null) {
				last_modified = parent.getTimestamp().getTimeInMillis();
			}
		}
	}
}
