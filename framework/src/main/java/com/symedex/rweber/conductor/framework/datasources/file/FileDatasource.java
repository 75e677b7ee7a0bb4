package com.symedex.rweber.conductor.framework.datasources.file;

import com.symedex.rweber.conductor.framework.datasources.exception.InvalidFileTypeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Basic Datasource Class that provides the basic structure for each specific datasource
 */
public abstract class FileDatasource {
	private Logger log = null;
	
	protected String name = null;
	
	/**
	 * RepositoryFile types are compared against these codes to decide which repository may open a
	 * file.
	 */
	public static int FILE_REPO = 0;
	public static int HTTP_REPO = 1;
	public static int FTP_REPO = 2;
	public static int FTPS_REPO = 3;
	public static int SMB_REPO = 4;

	public FileDatasource(String name, HashMap<String,String> params) {
		this.name = name;
		// Every subclass shares one logger, so messages are prefixed with the datasource name to
		// tell repositories apart.
		log = Logger.getLogger("FileDatasource");
		logInfo("Created Datasource");
	}

	/**
	 * Basic send to another datasource using InputStreams for both sides 
	 * 
	 * @param localFile	source file for the send operation
	 * @param dest The other datasource involved in the send operation
	 * @return
	 */
	public boolean sendFile(RepositoryFile localFile, FileDatasource dest) {
		// The file keeps its source name at the destination.
		return sendFile(localFile,dest,localFile.getName());
	}

	/**
	 * @param localFile	source file for the send opperation
	 * @param dest	The other datasource intvovled in the send operation
	 * @param fileName	The name of the file at the destination
	 * @return
	 */
	public boolean sendFile(RepositoryFile localFile, FileDatasource dest, String fileName) {
		logInfo("Sending " + localFile + " to " + dest);
		boolean result = false;
		try (InputStream input = this.getInputStream(localFile)) {
			// The source stream must be consumed fully by writeFile before either side is closed.
			// Closing the source first would cut off the stream.
			result = dest.writeFile(input,fileName);
			dest.close();
			close();
		}
		catch (InvalidFileTypeException | IOException ie) {
			logError("Error sending file " + localFile);
			ie.printStackTrace();
		}
		
		return result;
	}

	/**
	 * @param remoteFile	Source file for the get operation
	 * @param remoteSrc	The other side of the datasource that is used a source for the file
	 * @return
	 */
	public boolean getFile(RepositoryFile remoteFile, FileDatasource remoteSrc) {
		// The copy keeps the remote file's name locally.
		return getFile(remoteFile,remoteSrc,remoteFile.getName());
	}

	/**
	 * @param remoteFile	Source file for the get operation
	 * @param remoteSrc	The other side of the datasource that is used a source for the file
	 * @param fileName
	 * @return
	 */
	public boolean getFile(RepositoryFile remoteFile, FileDatasource remoteSrc, String fileName) {
		logInfo("Copying " + remoteFile);
		boolean result = false;
		try (InputStream input = remoteSrc.getInputStream(remoteFile)) {
			// This repository is the destination. It writes from the remote source's stream, then
			// closes itself before the source.
			result = this.writeFile(input,fileName);
			close();
			remoteSrc.close();
		}
		catch (InvalidFileTypeException | IOException ie) {
			logError("Error retrieving file " + remoteFile);
			ie.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Returns all the files that are in the path specific by the file repository
	 *
	 * @return
	 */
	public List<RepositoryFile> listFiles() {
		// Same as passing a null filter, so every entry is returned.
		return listFiles(null);
	}
	
	/**
	 * Returns the name of this datasource
	 *
	 * {@inheritDoc}
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return this.name;
	}
	
	/**
	 * Prints string to the Log4j logger
	 * @param message	Any printable object that will be converted to string using toString()
	 */
	protected void logInfo(Object message) {
		log.info(this.name + ": " + message);	
	}

	/**
	 * Prints string to the Log4j logger
	 * @param message	Any printable object that will be converted to string using toString()
	 */
	protected void logError(Object message) {
		log.error(this.name + ": " + message);	
	}

	/**
	 * Prints string to the Log4j logger
	 * @param message	Any printable object that will be converted to string using toString()
	 */
	protected void logDebug(Object message) {
		log.debug(this.name + ": " + message);	
	}

	/**
	 * Get the inputstream for the specific localFile
	 * 
	 * @param localFile File stored locally on the system 
	 * @return an inputstream that can be read from 
	 * @throws InvalidFileTypeException if the filetype returned isn't a valid file for the current class 
	 */
	public abstract InputStream getInputStream(RepositoryFile localFile) throws InvalidFileTypeException;
	
	/**
	 * Basic writing of a file to the local machine
	 *
	 * @param stream	source stream 
	 * @param name	name of the destination file
	 * @return true if operation succeeded
	 */
	protected abstract boolean writeFile(InputStream stream, String name);
	
	/**
	 * List files based upon the specific filter
	 * @param filter	null if no filter is wanted
	 * @return	List of all the files that meet the filter
	 */
	public abstract List<RepositoryFile> listFiles(RepositoryFileFilter filter);

	/**
	 * Deletes a repository file from the site
	 *
	 * @param file	File that is to be deleted, while the parameter has an absoluteName() method, it will take in files
	 * @return true if the file was successfully delete
	 */
	public abstract boolean deleteFile(RepositoryFile file);

	/**
	 * For File Datasources that require re-use and connections to persist, this method closes those connections
	 */
	protected abstract void close();

}
