package com.symedex.rweber.conductor.framework;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the conductor in its own JVM, as the README's start command does, in a folder with the
 * given config.
 */
public class ConductorRun
  {
    public static final String CAR = "com.symedex.rweber.conductor.framework.RecordCar";
    
    /**
     * A config with console logging and the data and files folders below the run's folder.
     */
    public static String config(String body)
      {
        return "<conductor><instance>test</instance><log><console>true</console></log>"
            + "<directory><data>data</data><files>files</files></directory>" + body + "</conductor>";
      }
    
    public static String car(String name, String options)
      {
        return "<car name=\"" + name + "\" class=\"" + CAR + "\"><options><option name=\"out\">out.txt</option>" + options + "</options></car>";
      }
    
    public static String option(String name, String value)
      {
        return "<option name=\"" + name + "\">" + value + "</option>";
      }
    
    public static Process start(File dir, String config, String... flags) throws Exception
      {
        dir.mkdirs();
        Files.writeString(new File(dir, "config.xml").toPath(), config);
        List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"),
            "com.symedex.rweber.conductor.framework.Conductor", "-configFile=config.xml"));
        command.addAll(Arrays.asList(flags));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        // the stand-in for Windows' net command comes first on the PATH
        builder.environment().put("PATH", new File("../stubs/bin").getAbsolutePath() + ":" + System.getenv("PATH"));
        return builder.start();
      }
    
    /**
     * Runs the conductor until it ends, with the input on its standard input, and gives its output.
     */
    public static String run(File dir, String config, String input, String... flags) throws Exception
      {
        Process conductor = start(dir, config, flags);
        conductor.getOutputStream().write(input.getBytes());
        conductor.getOutputStream().close();
        String output = new String(conductor.getInputStream().readAllBytes());
        conductor.waitFor();
        return output;
      }
    
    public static String read(File file) throws Exception
      {
        return file.exists() ? Files.readString(file.toPath()) : "";
      }
  }
