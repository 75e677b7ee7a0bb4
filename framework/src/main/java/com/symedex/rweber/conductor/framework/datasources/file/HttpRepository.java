/*
 * Reads and writes files in a WebDAV folder through the Sardine client. getInputStream, listFiles
 * and writeFile each build a new client with createAccess, so no client is kept between calls and
 * close does nothing. listFiles wraps each resource as HttpRepositoryFile, whose toString gives
 * the encoded URL that getInputStream fetches. writeFile puts a stream at the address plus a name,
 * and deleteFile never deletes.
 */
package com.symedex.rweber.conductor.framework.datasources.file;

import com.symedex.rweber.conductor.framework.datasources.exception.InvalidFileTypeException;
import com.googlecode.sardine.DavResource;
import com.googlecode.sardine.Sardine;
import com.googlecode.sardine.SardineFactory;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * <b>HttpRepository<b/> is an HTTP Based Datasource.
 */
public class HttpRepository extends FileDatasource {
	private URL address = null;
	private String username = null;
	private String password = null;

	public HttpRepository(String name, HashMap<String, String> params) {
		super(name, params);
		try {
			this.address = new URL(params.get("address"));			
		} catch (MalformedURLException ex) {
			this.logError("Error with repo url: " + params.get("address"));
			ex.printStackTrace();
			// A malformed address stops the whole JVM with status 1 instead of throwing.
			System.exit(1);
		}
		// Credentials are kept only when both are given; otherwise both stay null and createAccess
		// opens anonymous access.
		if (params.get("username") != null && params.get("password") != null) {
			this.username = params.get("username");
			this.password = params.get("password");
		}
	}
	
	protected void close() {
		
	}
	
	private Sardine createAccess() throws Exception {
		if (this.username == null && this.password == null) {
			return SardineFactory.begin();
		} else {
			return SardineFactory.begin(this.username, this.password);
		}
	}
	
	public InputStream getInputStream(RepositoryFile localFile) throws InvalidFileTypeException {
		InputStream result = null;
		// Only HttpRepositoryFile entries carry HTTP_REPO, so other types are rejected rather than
		// fetched by the wrong client.
		if (localFile.getType() == FileDatasource.HTTP_REPO) {
			try {
				Sardine s =  this.createAccess();								
				// toString gives the percent-encoded URL; a failed request is logged and null is
				// returned.
				result = s.getInputStream(localFile.toString());
			} catch (Exception e) {
				this.logError("Error creating inputstream for file " + localFile);
				e.printStackTrace();
			}
		} else {
			throw new InvalidFileTypeException(localFile, FileDatasource.HTTP_REPO);
		}
		
		return result;
	}

	public List<RepositoryFile> listFiles(RepositoryFileFilter filter) {
		List<RepositoryFile> result = new ArrayList<RepositoryFile>();
		try {
			Sardine s = createAccess();
			// A failure while listing or filtering is logged, and the returned list holds whatever
			// was added before it.
			List<DavResource> fileArray = s.getResources(this.address.toString());
		
			RepositoryFile tempFile = null;
			Iterator<DavResource> allFiles = fileArray.iterator();
						
			while (allFiles.hasNext()) {					
				tempFile = new HttpRepositoryFile(allFiles.next());
				if (filter != null) {
					if (filter.accept(tempFile)) {
						result.add(tempFile);
					}	
				} else {
					result.add(tempFile);
				}					
			}
		} catch (Exception e) {
			this.logError("Error listing files");
			e.printStackTrace();
		}
		
		return result;
	}	
	
	protected boolean writeFile(InputStream stream, String name) {
		boolean result = true;	
		
		try {			
			// name is appended straight to the address path, so without a trailing "/" on the
			// address it joins the last segment. This URI constructor encodes illegal characters:
			// path "/repo/" with name "a b.txt" becomes "/repo/a%20b.txt". Only protocol, host, port
			// and path are used.
			URI tempUri = new URI(this.address.getProtocol(), null, this.address.getHost(), this.address.getPort(), this.address.getPath() + name, null, null);			
			Sardine s = createAccess();
			s.put(tempUri.toURL().toString(), stream);
		} catch (Exception e) {
			this.logError("Error writing file " + this.address + name);
			e.printStackTrace();		
			// Any failure, including an address that cannot form a URI, is reported as false
			// rather than thrown.
			result = false;
		}								
		return result;		
	}
	
	protected class HttpRepositoryFile extends RepositoryFile {			
		public HttpRepositoryFile(DavResource parent) {
			super(parent, FileDatasource.HTTP_REPO);						
			path = parent.getBaseUrl();
			name = parent.getName();
			isDirectory = parent.isDirectory();
			// getModified gives a Date; its epoch milliseconds match the unit FileRepository
			// stores from File.lastModified.
			last_modified = parent.getModified().getTime();	
		}
		
		public String toString() {
			// The plain concatenation is the fallback, returned unencoded if the URL cannot be
			// parsed or rebuilt.
			String result = path + name;
			try {
				URL url = new URL(path + name);
				// Rebuilding through this URI constructor percent-encodes characters such as
				// spaces. Only protocol, host, port and path are kept.
				URI tempUri = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath(), null, null);
				result = tempUri.toURL().toString(); //encode it
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
			return result;
		}
	}

	@Override
	public boolean deleteFile(RepositoryFile localFile) {
		// Always reports failure, without contacting the server.
		return false;
	}
}
