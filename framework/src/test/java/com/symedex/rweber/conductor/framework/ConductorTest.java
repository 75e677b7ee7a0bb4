/*
 * Drives the conductor as a separate process. Two conductors are started once for the class and
 * keep running on their schedules, and tests poll for the files they write. Other tests run a
 * conductor once with -schedule=false and read its output, its out.txt, its car state and its log
 * file. Echo is a custom log4j appender named in a config, so that its output can be seen on the
 * console.
 */
package com.symedex.rweber.conductor.framework;

import static com.symedex.rweber.conductor.framework.ConductorRun.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConductorTest
  {
    /**
     * All four are shared by every test in the class and are created only once, in startScheduled.
     */
    private static File      scheduled = null;
    private static Process   conductor = null;
    private static File      shipped   = null;
    private static Process   shippedConductor = null;
    
    /**
     * One scheduled conductor, with a train of cars, a process train and a schedule file, all
     * every minute.
     */
    @BeforeClass
    public static void startScheduled() throws Exception
      {
        scheduled = Files.createTempDirectory("scheduled").toFile();
        // The schedule file's single entry touches a marker file in this folder every minute;
        // scheduleFileIsScheduled waits for that marker.
        Files.writeString(new File(scheduled, "cron.txt").toPath(), "* * * * * touch " + scheduled + "/marker\n");
        // cron4j stops copying a process's output when it ends, so the script waits a moment
        File script = new File(scheduled, "echo.sh");
        Files.writeString(script.toPath(), "#!/bin/sh\necho \"$@\"\nsleep 1\n");
        script.setExecutable(true);
        // Both trains fire every minute. Echo runs the script as a process with the option
        // arguments, and Tick writes to out.txt.
        conductor = start(scheduled, config("<schedule_file>cron.txt</schedule_file><trains>"
            + "<train name=\"Every Minute\" schedule=\"* * * * *\">" + car("Tick", "") + "</train>"
            + "<train name=\"Echo\" schedule=\"* * * * *\" process=\"" + script + "\"><options>" + option("arguments", "hello world") + "</options></train>"
            + "</trains>"));
        
        // the shipped default config, in a folder of its own
        shipped = Files.createTempDirectory("shipped").toFile();
        new File(shipped, "files").mkdirs();
        new File(shipped, "outbox").mkdirs();
        Files.writeString(new File(shipped, "files/new.txt").toPath(), "new file");
        // The shipped config is read relative to the test's working directory and runs on its own
        // schedule.
        shippedConductor = start(shipped, read(new File("../config/config.xml")));
      }
    
    @AfterClass
    public static void stopScheduled()
      {
        // Without destroy, the two conductors would keep running after the tests end.
        conductor.destroy();
        shippedConductor.destroy();
      }
    
    /**
     * Polls once a second, up to 80 times, until the file exists and is not empty. The 80-second
     * limit covers more than one minute boundary for the every-minute trains. On a timeout it
     * returns quietly, and the caller's assertion fails.
     */
    private static void waitFor(File file) throws Exception
      {
        for(int count = 0; count < 80 && ! (file.exists() && file.length() > 0); count++)
          {
            Thread.sleep(1000);
          }
      }
    
    @Test
    public void scheduledTrainRunsOnItsPattern() throws Exception
      {
        waitFor(new File(scheduled, "out.txt"));
        assertTrue(read(new File(scheduled, "out.txt")).startsWith("Tick run 1 "));
      }
    
    @Test
    public void defaultConfigCopiesNewFilesToTheOutbox() throws Exception
      {
        waitFor(new File(shipped, "outbox/new.txt"));
        assertEquals("new file", read(new File(shipped, "outbox/new.txt")));
      }
    
    @Test
    public void processTrainRunsWithItsArguments() throws Exception
      {
        // The process train's output lands in logs/Echo.log. The error log is expected to exist
        // even though the script writes nothing to it.
        waitFor(new File(scheduled, "logs/Echo.log"));
        assertEquals("hello world\n", read(new File(scheduled, "logs/Echo.log")));
        assertTrue(new File(scheduled, "logs/Echo-error.log").exists());
      }
    
    @Test
    public void scheduleFileIsScheduled() throws Exception
      {
        // Same 80-second poll as waitFor, but only for existence, since touch leaves the marker
        // empty.
        for(int count = 0; count < 80 && ! new File(scheduled, "marker").exists(); count++)
          {
            Thread.sleep(1000);
          }
        assertTrue(new File(scheduled, "marker").exists());
      }
    
    /**
     * -schedule=false runs each scheduled train once and ends; the car state is kept between runs.
     */
    @Test
    public void scheduleFalseRunsEachTrainOnce() throws Exception
      {
        File dir = Files.createTempDirectory("once").toFile();
        // The train's options give a and b, and car One overrides b. Broken names a class that
        // does not exist, and the Unscheduled train has no schedule attribute.
        String config = config("<trains><train name=\"First\" schedule=\"0 0 1 1 *\"><options>" + option("a", "train") + option("b", "train") + "</options>"
            + car("One", option("b", "car")) + "<car name=\"Broken\" class=\"no.such.Car\"/>" + car("Two", "") + "</train>"
            + "<train name=\"Unscheduled\">" + car("Three", "") + "</train></trains>");
        // The second run uses the same folder, so it sees the car state saved by the first; only
        // the first run's output is checked.
        String output = run(dir, config, "", "-schedule=false");
        run(dir, config, "", "-schedule=false");
        
        // The broken car is logged and the train goes on to Two.
        assertTrue(output.contains("First: error running car Broken"));
        assertTrue(output.contains("Conductor shutting down"));
        // Four lines are expected: One shows b=car while Two keeps the train's b=train. Broken and
        // Three never write. Both cars count runs 1 and then 2 across the two processes.
        assertEquals("One run 1 {a=train, b=car, out=out.txt} {}\nTwo run 1 {a=train, b=train, out=out.txt} {}\n"
            + "One run 2 {a=train, b=car, out=out.txt} {}\nTwo run 2 {a=train, b=train, out=out.txt} {}\n", read(new File(dir, "out.txt")));
        assertTrue(read(new File(dir, "data/One-state_manager.xml")).contains("<entry key=\"runs\">2</entry>"));
      }
    
    @Test
    public void loggingGoesToConsoleFileAndCustomAppenderAtDebugLevel() throws Exception
      {
        File dir = Files.createTempDirectory("logging").toFile();
        // This config is written out in full instead of with config(), so that file logging, debug
        // level and the custom appender can be switched on.
        String output = run(dir, "<conductor><instance>logging</instance><log><console>true</console><file>true</file><debug>true</debug>"
            + "<custom>true<class>" + Echo.class.getName() + "</class></custom></log>"
            + "<trains><train name=\"T\" schedule=\"0 0 1 1 *\">" + car("One", "") + "</train></trains></conductor>", "", "-schedule=false");
        
        assertTrue(output.contains("INFO - Conductor setup"));
        assertTrue(output.contains("custom: Conductor setup"));
        assertTrue(output.contains("DEBUG - One: ran in "));
        // The file log is named after the instance, so it is logs/logging.log here.
        assertTrue(read(new File(dir, "logs/logging.log")).contains("- Log DEBBUG"));
      }
    
    /**
     * A custom appender as log.custom.class names it.
     */
    public static class Echo extends AppenderSkeleton
      {
        /**
         * Takes a Helper, the same constructor argument as DatabaseLogger.
         */
        public Echo(Helper h) {}
        
        protected void append(LoggingEvent event)
          {
            // Printed straight to standard output, so the "custom: " lines show up in the process
            // output that the test reads.
            System.out.println("custom: " + event.getRenderedMessage());
          }
        
        public void close() {}
        
        public boolean requiresLayout()
          {
            return false;
          }
      }
  }
