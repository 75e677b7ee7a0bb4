/*
 * Starts the conductor with -interactive in its own JVM through ConductorRun and types a script of
 * commands on its standard input. The tests then check the console lines the commands log and the
 * out.txt that the record cars write. Each test gets a temporary folder of its own, so no state is
 * shared between them.
 */
package com.symedex.rweber.conductor.framework;

import static com.symedex.rweber.conductor.framework.ConductorRun.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ConductorClientTest
  {
    @Test
    public void clientRunsTypedCommands() throws Exception
      {
        File dir = Files.createTempDirectory("client").toFile();
        // The script tries select and run with no train, an unknown train and an unknown car, and
        // a blank line. It then lists trains, cars and datasources, runs car B2 alone and then the
        // whole Second train, and ends with an unknown word.
        String output = run(dir, config("<datasources><outbox type=\"file_repo\" name=\"Outbox\">" + option("path", "#DATA#") + "</outbox></datasources><trains>"
            + "<train name=\"First\" schedule=\"0 0 1 1 *\">" + car("A1", "") + car("A2", "") + "</train>"
            + "<train name=\"Second\">" + car("B1", "") + car("B2", "") + "</train></trains>"),
            "help\nlist\nselect\nselect Nope\nrun train\nselect Second\nselect\nls\nlist trains\nlist datasources\n\n"
            + "run car B2\nrun car\nrun car Nope\nrun train\nbogus\n", "-interactive");
        
        assertTrue(output.contains("INFO - Commands: "));
        // The expected lines come in script order: the train list with First's schedule and "None"
        // for Second, the errors for no selection and a bad name, then the selection, and the cars
        // of Second shown by ls.
        assertTrue(output.contains("INFO - First\nINFO - \t Schedule: 0 0 1 1 *\t Total Cars:2\nINFO - Second\nINFO - \t Schedule: None\t Total Cars:2\n"
            + "INFO - No Train Selected\nERROR - invalid train name\nERROR - No Train Selected\nINFO - Selected: Second\nINFO - Selected Train: Second\n"
            + "INFO - Train: Second\nINFO - \tB1\nINFO - \tB2\nINFO - First\n"));
        assertTrue(output.contains("INFO - Name: Outbox\t Type: file_repo\nINFO - \tpath:#DATA#\n"));
        assertTrue(output.contains("ERROR - Need car name\n"));
        // "run car Nope" reaches the train, which logs that no car has that name.
        assertTrue(output.contains("ERROR - Second: no car named Nope\n"));
        assertTrue(output.contains("ERROR - Unknown command bogus, type help for the commands"));
        // Car B2 ran alone before the train ran, so out.txt begins with its first run;
        // substring(0, 8) is exactly "B2 run 1".
        assertEquals("B2 run 1", read(new File(dir, "out.txt")).substring(0, 8));
        // In the later train run, B1 makes its first run and B2 its second, which shows that B2's
        // run count carried over from the single-car run.
        assertTrue(read(new File(dir, "out.txt")).contains("B1 run 1 {out=out.txt} {}\nB2 run 2 "));
      }
    
    @Test
    public void shippedTrainRunsFromTheConsole() throws Exception
      {
        File dir = Files.createTempDirectory("shippedClient").toFile();
        new File(dir, "files").mkdirs();
        new File(dir, "outbox").mkdirs();
        Files.writeString(new File(dir, "files/new.txt").toPath(), "new file");
        run(dir, read(new File("../config/config.xml")), "select SendFiles\nrun train\n", "-interactive");
        
        // Running the SendFiles train of the shipped config copies files/new.txt into outbox.
        assertEquals("new file", read(new File(dir, "outbox/new.txt")));
      }
    
    @Test
    public void failingCommandLeavesTheConsoleReading() throws Exception
      {
        File dir = Files.createTempDirectory("failingClient").toFile();
        // The config has no datasources element, and the test expects "list datasources" to fail.
        // It is followed by "list trains" to show that the client keeps reading after the error.
        String output = run(dir, config("<trains><train name=\"First\">" + car("A1", "") + "</train></trains>"), "list datasources\nlist trains\n", "-interactive");
        
        assertTrue(output.contains("ERROR - Error running command list datasources"));
        assertTrue(output.contains("INFO - First\n"));
      }
  }
