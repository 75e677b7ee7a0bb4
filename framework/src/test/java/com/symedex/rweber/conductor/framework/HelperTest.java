/*
 * Checks the framework's FileReader and Helper against temporary files: FileReader's header
 * skipping, splitting of quoted fields and the cache time on a file's first line, Helper's time
 * parsing and its #DATA# and #FILES# path expansion from a settings file, and the error raised
 * when that file cannot be read. Each test builds its own files, so the tests share no state.
 */
package com.symedex.rweber.conductor.framework;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class HelperTest
  {
    @Test
    public void fileReaderSkipsTheHeaderAndSplitsQuotedFields() throws Exception
      {
        File csv = File.createTempFile("plain", ".csv");
        // The quoted "b,c" must stay one field, and the empty field between two commas must come
        // back as an empty string, giving four fields.
        Files.writeString(csv.toPath(), "name,value\na,\"b,c\",,d\n");
        FileReader reader = new FileReader(csv.toString(), true, false);
        
        assertArrayEquals(new String[]{"a", "b,c", "", "d"}, reader.read());
        assertNull(reader.read());
        // Only the data row is counted; the header line does not add to linesRead.
        assertEquals(1, reader.linesRead());
        reader.close();
      }
    
    @Test
    public void fileReaderReadsTheTimeOfACacheFileFirst() throws Exception
      {
        File cache = File.createTempFile("cache", ".csv");
        Files.writeString(cache.toPath(), "1700000000000\nx,y\n");
        // With these flags the first line is taken as the cache time rather than returned as a
        // row, so the first record is x,y.
        FileReader reader = new FileReader(cache.toString(), false, true);
        
        assertArrayEquals(new String[]{"x", "y"}, reader.read());
        assertFalse(reader.ready());
      }
    
    @Test
    public void helperParsesTimesAndCreatesPaths() throws Exception
      {
        File dir = Files.createTempDirectory("helper").toFile();
        Files.writeString(new File(dir, "config.xml").toPath(), "<conductor><directory><data>" + dir + "/d</data><files>" + dir + "/f</files></directory></conductor>");
        Helper helper = new Helper(dir + "/config.xml");
        
        assertEquals(1577934240000L, helper.parseTime("yyyy-MM-dd HH:mm Z", "2020-01-02 03:04 +0000"));
        // An unparseable date gives 0 instead of an exception.
        assertEquals(0L, helper.parseTime("yyyy-MM-dd", "not a date"));
        assertEquals(dir + "/d/state.xml", helper.createPath("#DATA#state.xml"));
        assertEquals(dir + "/f/in/a.csv", helper.createPath("#FILES#in/a.csv"));
        // The files directory exists on disk by now, though the test never made it.
        assertTrue(new File(dir, "f").isDirectory());
      }
    
    @Test
    public void anUnreadableConfigIsReportedWithItsPath()
      {
        try
          {
            new Helper("missing/config.xml");
            fail();
          }
        catch(IllegalArgumentException e)
          {
            // The message carries the path exactly as it was passed.
            assertEquals("Cannot read settings file missing/config.xml", e.getMessage());
          }
      }
  }
