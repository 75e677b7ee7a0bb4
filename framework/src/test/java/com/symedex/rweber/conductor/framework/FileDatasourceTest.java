/*
 * Tests the file repositories and the cars and node roles built on them. An FTP server started in
 * this JVM serves both the ftp and the ftps datasources. It refuses unprotected data connections
 * in TLS sessions, so ftps must protect its transfers. checkRepository runs the same round trip
 * against each repository type, with dir and its config.xml shared by those calls. The remaining
 * tests run the conductor once per step with -schedule=false and check folders, state files, the
 * settings cache and FTP uploads.
 */
package com.symedex.rweber.conductor.framework;

import static com.symedex.rweber.conductor.framework.ConductorRun.*;
import static org.junit.Assert.*;

import com.symedex.rweber.conductor.framework.datasources.file.FileDatasource;
import com.symedex.rweber.conductor.framework.datasources.file.FilenameFilter;
import com.symedex.rweber.conductor.framework.datasources.file.RepositoryFile;
import com.symedex.rweber.conductor.framework.datasources.sql.DatasourceDrivers;
import com.symedex.rweber.conductor.framework.datasources.sql.SQLDatasource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs an FTP server with explicit FTPS on port 21; needs the WebDAV folder and the Samba share
 * that .ci/run sets up.
 */
public class FileDatasourceTest
  {
    /**
     * ftpRoot is the FTP user's home, which secondaryNodeFetchesSettingsAndSyncsFiles also fills.
     * dir holds the local folders and the config that checkRepository rewrites on each call.
     */
    private static FtpServer ftpServer = null;
    private static File      ftpRoot   = null;
    private static File      dir       = null;
    
    @BeforeClass
    public static void startFtpServer() throws Exception
      {
        ftpRoot = Files.createTempDirectory("ftp").toFile();
        dir = Files.createTempDirectory("repos").toFile();
        // ftpRoot/in is the folder that base_dir /in/ points the ftp datasources at.
        new File(ftpRoot, "in").mkdirs();
        new File(dir, "local").mkdirs();
        File keystore = new File(dir, "ftp.p12");
        // waitFor makes sure the keystore is on disk before the SSL configuration below loads it.
        // Its store password must match the one set on the factory.
        new ProcessBuilder("keytool", "-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-dname", "CN=localhost", "-storepass", "secret",
            "-keystore", keystore.toString()).inheritIO().start().waitFor();
        
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystorePassword("secret");
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(21);
        // One listener with SSL configured serves plain sessions and TLS sessions on the same
        // port, so the ftp and ftps datasources share it.
        listener.setSslConfiguration(ssl.createSslConfiguration());
        BaseUser user = new BaseUser();
        user.setName("conductor");
        user.setPassword("conductor");
        user.setHomeDirectory(ftpRoot.toString());
        // Without write permission the server would refuse the uploads and deletes that
        // checkRepository makes.
        user.setAuthorities(List.<Authority>of(new WritePermission()));
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(user);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        // as a server may demand, a TLS session must protect its data connections too
        factory.setFtplets(new HashMap<String, Ftplet>(Map.of("protect", new DefaultFtplet()
          {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException
              {
                // A session that has gone TLS but whose data connection is not protected gets 522
                // for listing and transfers. Plain ftp sessions are not secure and pass through.
                if(session.isSecure() && ! session.getDataConnection().isSecure() && List.of("LIST", "STOR", "RETR").contains(request.getCommand()))
                  {
                    session.write(new DefaultFtpReply(522, "Data connections must be protected"));
                    // SKIP stops the server from running the command after the 522 reply has been
                    // sent.
                    return FtpletResult.SKIP;
                  }
                return FtpletResult.DEFAULT;
              }
          })));
        ftpServer = factory.createServer();
        ftpServer.start();
      }
    
    @AfterClass
    public static void stopFtpServer()
      {
        ftpServer.stop();
      }
    
    /**
     * Builds a datasource element named after itself, with the FTP user's credentials and the /in/
     * base folder, so ftp and ftps differ only in type.
     */
    private static String ftp(String name, String type)
      {
        return "<" + name + " type=\"" + type + "\" name=\"" + name + "\">" + option("address", "localhost") + option("username", "conductor")
            + option("password", "conductor") + option("base_dir", "/in/") + "</" + name + ">";
      }
    
    /**
     * Turns files into their names, so that lists can be compared with List.of.
     */
    private static List<String> names(List<RepositoryFile> files)
      {
        List<String> result = new ArrayList<String>();
        for(RepositoryFile aFile : files)
          {
            result.add(aFile.getName());
          }
        return result;
      }
    
    /**
     * How many of this process's open files are the given file
     */
    private static int openHandles(File file) throws Exception
      {
        int result = 0;
        for(File fd : new File("/proc/self/fd").listFiles())
          {
            result += fd.getCanonicalPath().equals(file.getCanonicalPath()) ? 1 : 0;
          }
        return result;
      }
    
    /**
     * Sends a file from the files directory to the repository, lists it with and without a filter,
     * gets it back into the data directory and deletes it; a write that the repository refuses
     * fails, and so does a get of a file that is gone, leaving the earlier copy.
     */
    private Helper checkRepository(String name, boolean deletes) throws Exception
      {
        // dir is absolute, so the paths do not depend on the working directory. The gone folder is
        // declared but never created, and the dav and smb datasources expect services on
        // localhost.
        Files.writeString(new File(dir, "config.xml").toPath(), "<conductor><directory><data>" + dir + "/data</data><files>" + dir + "/files</files></directory><datasources>"
            + "<local type=\"file_repo\" name=\"local\">" + option("path", dir + "/local") + "</local>" + ftp("ftp", "ftp_repo") + ftp("ftps", "ftps_repo")
            + "<dav type=\"http_repo\" name=\"dav\">" + option("address", "http://localhost:8081/dav8081/") + "</dav>"
            + "<smb type=\"smb_repo\" name=\"smb\">" + option("path", "smb://localhost/conductor/") + "</smb>" + folder("gone", dir + "/gone") + "</datasources></conductor>");
        Helper helper = new Helper(dir + "/config.xml");
        Files.writeString(new File(dir, "files/" + name + ".txt").toPath(), "sent to " + name);
        Files.writeString(new File(dir, "files/other.txt").toPath(), "not sent");
        // #FILES# and #DATA# are used here for the files and data folders named in the config.
        FileDatasource files = helper.getFileDatasource("#FILES#");
        FileDatasource repo = helper.getFileDatasource(name);
        // The filter keeps name.txt and leaves out other.txt, as the next assertion checks.
        FilenameFilter filter = new FilenameFilter(name + ".txt");
        
        assertEquals(List.of(name + ".txt"), names(files.listFiles(filter)));
        assertTrue(files.sendFile(files.listFiles(filter).get(0), repo));
        // The send must close the source file; otherwise this count would be 1 or more.
        assertEquals(0, openHandles(new File(dir, "files/" + name + ".txt")));
        // The missing folder does not exist in the repository, and the send is expected to report
        // false.
        assertFalse(files.sendFile(files.listFiles(filter).get(0), repo, "missing/" + name + ".txt"));
        assertTrue(names(repo.listFiles()).contains(name + ".txt"));
        List<RepositoryFile> sent = repo.listFiles(filter);
        assertEquals(List.of(name + ".txt"), names(sent));
        // Copies the listed file back into the data folder under a new name, name.copy.
        assertTrue(helper.getFileDatasource("#DATA#").getFile(sent.get(0), repo, name + ".copy"));
        assertEquals("sent to " + name, read(new File(dir, "data/" + name + ".copy")));
        // The http repository is checked without deletes, since deletes is false for it.
        if(deletes)
          {
            assertTrue(repo.deleteFile(sent.get(0)));
            assertEquals(List.of(), names(repo.listFiles(filter)));
            // Once the file is deleted, a second get fails, and the copy from before keeps its
            // content.
            assertFalse(helper.getFileDatasource("#DATA#").getFile(sent.get(0), repo, name + ".copy"));
            assertEquals("sent to " + name, read(new File(dir, "data/" + name + ".copy")));
          }
        return helper;
      }
    
    @Test
    public void fileRepository() throws Exception
      {
        Helper helper = checkRepository("local", true);
        // Listing a folder that does not exist gives an empty list.
        assertEquals(List.of(), helper.getFileDatasource("gone").listFiles());
        Files.writeString(new File(dir, "local/README").toPath(), "no extension");
        RepositoryFile readme = helper.getFileDatasource("local").listFiles(new FilenameFilter("README")).get(0);
        // For a name without a dot, the base name is the whole name and the extension is empty.
        assertEquals(List.of("README", ""), List.of(readme.getBaseName(), readme.getExt()));
      }
    
    @Test
    public void ftpRepository() throws Exception
      {
        checkRepository("ftp", true);
      }
    
    @Test
    public void ftpsRepository() throws Exception
      {
        checkRepository("ftps", true);
      }
    
    @Test
    public void httpRepository() throws Exception
      {
        checkRepository("dav", false);
      }
    
    @Test
    public void smbRepository() throws Exception
      {
        checkRepository("smb", true);
      }
      
    private static String watcher(String name, String options)
      {
        // A DirectoryWatcher car whose options are passed in as given.
        return "<car name=\"" + name + "\" class=\"com.symedex.rweber.conductor.framework.node.DirectoryWatcher\"><options>"
            + options + "</options></car>";
      }
    
    /**
     * A file_repo datasource element whose path may be relative, as in the watcher tests, or
     * absolute.
     */
    private static String folder(String name, String path)
      {
        return "<" + name + " type=\"file_repo\" name=\"" + name + "\">" + option("path", path) + "</" + name + ">";
      }
    
    @Test
    public void directoryWatcherSendsNewAndChangedFiles() throws Exception
      {
        File watched = Files.createTempDirectory("watcher").toFile();
        // files/sub is a subfolder inside the watched folder, and the three out folders are the
        // targets.
        for(String name : new String[]{"files/sub", "outa", "outb", "outc"})
          {
            new File(watched, name).mkdirs();
          }
        File file = new File(watched, "files/a.txt");
        Files.writeString(file.toPath(), "first");
        Files.writeString(new File(watched, "files/b.log").toPath(), "ignored");
        // W watches #FILES#, skips .log files and sends to outa and outb. All has no home option,
        // sends to outc and has send_all on.
        String config = config("<datasources>" + folder("outa", "outa") + folder("outb", "outb") + folder("outc", "outc")
            + "</datasources><trains><train name=\"Watch\" schedule=\"0 0 1 1 *\">" + watcher("W", option("ignore_list", ".log") + option("home", "#FILES#") + option("datasources", "outa,outb"))
            + watcher("All", option("datasources", "outc") + option("send_all", "true")) + "</train></trains>");
        
        run(watched, config, "", "-schedule=false");
        assertEquals("first", read(new File(watched, "outb/a.txt")));
        // outa holds only a.txt, so b.log and the sub folder were not sent.
        assertEquals(List.of("a.txt"), List.of(new File(watched, "outa").list()));
        // Both copies are removed so that the next run shows which watcher sends a.txt again.
        assertTrue(new File(watched, "outc/a.txt").delete() && new File(watched, "outa/a.txt").delete());
        
        run(watched, config, "", "-schedule=false");
        // a.txt has not changed, so W does not send it again, while All with send_all does.
        assertFalse(new File(watched, "outa/a.txt").exists());
        assertTrue(new File(watched, "outc/a.txt").exists());
        String state = read(new File(watched, "data/W-state_manager.xml"));
        // W's state records the last run and an entry for each sent file.
        assertTrue(state.contains("<entry key=\"last_run\">") && state.contains("<entry key=\"a.txt\">"));
        
        Files.writeString(file.toPath(), "changed");
        // Moving the modification time a minute ahead makes the file newer than the recorded last
        // run, even when both runs fall within the same second.
        file.setLastModified(System.currentTimeMillis() + 60000);
        run(watched, config, "", "-schedule=false");
        // The changed file is sent again to outa.
        assertEquals("changed", read(new File(watched, "outa/a.txt")));
      }
    
    @Test
    public void carStateIsSavedWithoutHoldingTheFile() throws Exception
      {
        File watched = Files.createTempDirectory("state").toFile();
        new File(watched, "files").mkdirs();
        // No schedule, console or other logging is set here; the train is run directly from this
        // JVM.
        Files.writeString(new File(watched, "config.xml").toPath(), "<conductor><directory><data>" + watched + "/data</data><files>" + watched
            + "/files</files></directory><trains><train name=\"Watch\">" + watcher("W", option("datasources", "#DATA#")) + "</train></trains></conductor>");
        Helper helper = new Helper(watched + "/config.xml");
        // With runNow the train runs before the constructor returns. That lets openHandles see
        // whether this JVM still holds the state file.
        new Train(helper, helper.settings.getElements("trains.train").get(0), true);
        File state = new File(watched, "data/W-state_manager.xml");
        assertTrue(state.exists());
        assertEquals(0, openHandles(state));
      }
    
    @Test
    public void mappedFileRepositoryUsesNetUse() throws Exception
      {
        File mapped = Files.createTempDirectory("mapped").toFile();
        File watched = Files.createTempDirectory("map").toFile();
        new File(watched, "files").mkdirs();
        Files.writeString(new File(watched, "files/m.txt").toPath(), "mapped");
        // map_command is the target folder handed to the net command on the PATH that ConductorRun
        // sets. The car writes through drive Z:.
        run(watched, config("<datasources><drive type=\"file_repo\" name=\"drive\">" + option("path", "Z:") + option("map", "true")
            + option("map_letter", "Z") + option("map_command", mapped.toString()) + "</drive></datasources>"
            + "<trains><train name=\"Map\" schedule=\"0 0 1 1 *\">" + watcher("W", option("datasources", "drive")) + "</train></trains>"), "", "-schedule=false");
        
        assertEquals("mapped", read(new File(mapped, "m.txt")));
        // NOFOLLOW_LINKS makes even a dangling link named Z: count, so nothing of that name may be
        // left in the run folder.
        assertFalse(Files.exists(new File(watched, "Z:").toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS));
      }
    
    private static Map<String, String> cachedSettings(File data) throws Exception
      {
        // Opens data/settings.db with the sqlite driver and reads every key and value into a map.
        // disconnect releases the database file.
        SQLDatasource cache = new SQLDatasource("cache", DatasourceDrivers.getConnection("sqlite", new HashMap<String, String>(Map.of("path", data + "/settings.db"))));
        Map<String, String> result = new HashMap<String, String>();
        for(HashMap<String, String> row : cache.executeQuery("select key, value from settings"))
          {
            result.put(row.get("key"), row.get("value"));
          }
        cache.disconnect();
        return result;
      }
    
    @Test
    public void primaryNodeCachesTheSettings() throws Exception
      {
        File primary = Files.createTempDirectory("primary").toFile();
        // settings_db names the maria datasource that SQLDatasourceTest.MARIA declares, and the
        // node type is primary.
        String config = config("<settings_db>maria</settings_db><node><type>primary</type></node><datasources>" + SQLDatasourceTest.MARIA + "</datasources>");
        SQLDatasourceTest.setting(SQLDatasourceTest.maria(), "color", "green");
        run(primary, config, "", "-schedule=false");
        assertEquals(Map.of("color", "green"), cachedSettings(new File(primary, "data")));
        
        SQLDatasourceTest.setting(SQLDatasourceTest.maria(), "shape", "round");
        run(primary, config, "", "-schedule=false");
        // After the second run the cache holds only shape=round; the color cached by the first run
        // is not kept.
        assertEquals(Map.of("shape", "round"), cachedSettings(new File(primary, "data")));
      }
    
    @Test
    public void secondaryNodeFetchesSettingsAndSyncsFiles() throws Exception
      {
        File secondary = Files.createTempDirectory("secondary").toFile();
        // The FTP user's home gets the folders that base dir site1 leads to. The settings.db
        // placed there holds plain text, which is only copied, never read as a database.
        File data = new File(ftpRoot, "Meter_Monitor/Conductor/data/site1");
        data.mkdirs();
        new File(ftpRoot, "Meter_Monitor/Conductor/files/site1").mkdirs();
        Files.writeString(new File(data, "settings.db").toPath(), "cached settings");
        new File(secondary, "files").mkdirs();
        Files.writeString(new File(secondary, "files/report.txt").toPath(), "report");
        // The secondary node signs in to the FTP server on localhost as the test user, with base
        // dir site1.
        run(secondary, config("<node><type>secondary</type><conductor_primary>localhost</conductor_primary><conductor_username>conductor</conductor_username>"
            + "<conductor_password>conductor</conductor_password><conductor_base_dir>site1</conductor_base_dir></node>"), "", "-schedule=false");
        
        // settings.db comes down from the primary into data, and files/report.txt goes up into the
        // files folder for site1.
        assertEquals("cached settings", read(new File(secondary, "data/settings.db")));
        assertEquals("report", read(new File(ftpRoot, "Meter_Monitor/Conductor/files/site1/report.txt")));
      }
  }
