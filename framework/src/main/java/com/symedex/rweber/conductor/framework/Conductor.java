/*
 * Boots the scheduler process. Command-line flags are parsed into a map, and the constructor
 * applies the working directory and config path. setup then builds the Helper and attaches log
 * appenders to the root logger. start schedules work on a cron4j Scheduler: an optional system
 * train for a primary or secondary node, each configured train that has a schedule attribute (as a
 * Train, or as an external ProcessTask when it has a process attribute), and an optional cron
 * file. The scheduler is started only when scheduling was not turned off by flag; otherwise
 * logging is shut down and start returns.
 */
package com.symedex.rweber.conductor.framework;

import com.symedex.rweber.conductor.framework.cli.ConductorClient;

import it.sauronsoftware.cron4j.ProcessTask;
import it.sauronsoftware.cron4j.Scheduler;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.jdom.Element;

public class Conductor
{
	/**
	 * Shared by every method here; it stays null until setupLogger runs from setup, so nothing may
	 * log through it before the Helper exists.
	 */
	public static Logger log = null;
		
	/**
	 * Created once in setup and passed to every Train built in start, so all trains share one
	 * settings reader and datasource factory.
	 */
	private Helper                    helper          = null;
	
	/**
	 * Cleared only by a schedule flag whose value Boolean.parseBoolean reads as false; when false,
	 * start never starts the scheduler.
	 */
	private boolean                   runScheduler    = true;
	
	public Conductor(HashMap<String, String> flags)
	  {
	  // Relative default, used unless the configFile flag overrides it.
	  String configLocation = "config/config.xml";
	  if(flags.containsKey("workingDir"))
	    {
	      System.out.println(flags.get("workingDir"));
	      // Set before setup runs, since setupLogger and createTask both read user.dir to place
	      // the logs directory and the process working directory.
	      System.setProperty("user.dir", flags.get("workingDir"));
	    }
	  if(flags.containsKey("configFile"))
	    {
	      configLocation = flags.get("configFile");
	    }
	  
	  // Any value other than true, ignoring case, disables scheduling. A bare -schedule parses to
	  // an empty value, Boolean.parseBoolean of an empty string is false, and so runScheduler
	  // becomes false.
	  if(flags.containsKey("schedule") && ! Boolean.parseBoolean(flags.get("schedule")))
	    {
	      runScheduler = false;
	    }
	  
	  setup(configLocation);
	  
	  }
  
  private void setup(String configFile)
    {
      // The Helper must exist before setupLogger, which reads its settings; the instance setting
      // names the log file.
      helper = new Helper(configFile);
      
      this.setupLogger(helper.settings.getSetting("instance"));
      log.info("Conductor setup");      
      log.info("Config file: " + configFile);
      
      log.info("Data Directory: " + helper.DATA_DIR);
      log.info("File Directory: " + helper.FILE_DIR);      
    } //end setup()
	
	public void start()
	{	
	  Scheduler scheduler = new Scheduler();	 
	  
	  // check to see if there is a node type.  if so, then create the appropriate train
	  if(helper.settings.hasSetting("node"))
	    {
	      // this is a primary node, which caches the settings
	      if(helper.settings.getSetting("node.type").equals("primary"))
	        {
	          log.info("Creating Primary Node");
	          // The system train is built in memory as a train element that the cron pattern runs
	          // every five minutes, with a single car that caches the settings.
	          Element systemTrain = new Element("train");
	          systemTrain.setAttribute("schedule", "*/5 * * * *");
	          systemTrain.setAttribute("name", "Primary Node");	    
	          	          
	          // the first car should just cache all of the settings
	          Element car1 = helper.createCar("Cache Settings", "com.symedex.rweber.conductor.framework.node.CreateSettingsCache", new HashMap<String, String>());	          	          
	          systemTrain.addContent(car1);
	          
	          //create the train and schedule it
	          scheduler.schedule(systemTrain.getAttributeValue("schedule"), new Train(helper, systemTrain, true));	          
	        }
	      // this is a secondary node, which updates its settings cache and syncs the conductor files
	      else if(helper.settings.getSetting("node.type").equals("secondary"))
	        {
	          log.info("Creating Secondary Node");
	          Element systemTrain = new Element("train");
              // Secondary nodes run their system train every fifteen minutes.
              systemTrain.setAttribute("schedule", "*/15 * * * *");
              systemTrain.setAttribute("name", "Secondary Node");                 
	          
              // the first car updates the settings cache
	          HashMap<String, String> optionsMap = new HashMap<String, String>();
	          // Car.run only checks that skip_db_settings is present, so these cars never query a
	          // settings database before running.
	          optionsMap.put("skip_db_settings", "true");
	          
	          Element car1 = helper.createCar("Update Settings Cache", "com.symedex.rweber.conductor.framework.node.UpdateSettingsCache", optionsMap);
	          systemTrain.addContent(car1);
	          
	          // the second car syncs the conductor files with a directory watcher
	          optionsMap = new HashMap<String, String>();
	          optionsMap.put("home", "#FILES#");
	          optionsMap.put("startup_sync", "true");
	          optionsMap.put("ignore_list", ".svn,.tmp");
	          optionsMap.put("send_all", "false");
	          // #CONDUCTOR_FILES# is the token that Helper.getFileDatasource maps to an FTP
	          // repository on a secondary node.
	          optionsMap.put("datasources", "#CONDUCTOR_FILES#");
	          optionsMap.put("skip_db_settings", "true");
	          
	          Element car2 = helper.createCar("Conductor Files Sync", "com.symedex.rweber.conductor.framework.node.DirectoryWatcher", optionsMap);
	          systemTrain.addContent(car2);
	          
	          scheduler.schedule(systemTrain.getAttributeValue("schedule"), new Train(helper, systemTrain, true));
	        }
	      
	    }
	  
	  // Trains come from the trains.train elements of the config; one without a schedule attribute
	  // is skipped.
	  Iterator<Element> allTrains = helper.settings.getElements("trains.train").iterator();
	  Element aTrain = null;
	  
	  while(allTrains.hasNext())
	  {
		aTrain = allTrains.next();		
		if(aTrain.getAttributeValue("schedule") != null)
		  {
		    
		    // A process attribute makes the train an external command rather than a Train of cars.
		    if(aTrain.getAttributeValue("process") != null)
		      {
		        // create a new task
		        scheduler.schedule(aTrain.getAttributeValue("schedule"), createTask(aTrain));
		      }
		    else
		      {
		        // The third argument is the inverse of runScheduler, so it is true only when
		        // scheduling was disabled by flag; the node trains above always pass true.
		        scheduler.schedule(aTrain.getAttributeValue("schedule"), new Train(helper, aTrain, ! runScheduler));
		      }
		  }
	  } //end while
 
	  if(helper.settings.getSetting("schedule_file") != null)
	    {
		  // The setting may hold #DATA# or #FILES#, which createPath swaps for the absolute
		  // directories; a missing file is logged and skipped without stopping startup.
		  File sFile = new File(helper.createPath(helper.settings.getSetting("schedule_file")));
		  if(sFile.exists())
            {
              scheduler.scheduleFile(sFile);
              log.info("Scheduling file: " + sFile);
            }
		  else
		    {
		      log.error("Schedule file : " + sFile + " does not exist");
		    }
	    }
	  
	  if(this.runScheduler)
        {
          log.info("Starting scheduler");
          scheduler.start();
        }
	  else
	    {
	      log.info("Conductor shutting down");
	      // With scheduling off, nothing is left running, so the log4j appenders are closed before
	      // start returns.
	      LogManager.shutdown();
	    }
	} //start
	
	private void setupLogger(String namedInstance)
	  {
		String directory = System.getProperty("user.dir");
	    Logger rootLog;  
	  
		log = Logger.getLogger("Conductor");	 		
		rootLog = Logger.getRootLogger();

		// Each log toggle takes effect only when its setting is exactly the string true. The
		// appenders go on the root logger, so every named logger, including the one used by cars,
		// writes through them.
		if(helper.settings.hasSetting("log.console") && helper.settings.getSetting("log.console").equals("true"))
		  {
			// output to console
			rootLog.addAppender(new ConsoleAppender(new SimpleLayout(),"System.out"));		  
		  }
		if(helper.settings.hasSetting("log.file") && helper.settings.getSetting("log.file").equals("true"))
	      {
			// output to log file
			try
              {
		  	    // The date pattern yyyy-ww rolls the file over weekly; the file is the instance
		  	    // name plus .log inside a logs directory under user.dir.
		  	    rootLog.addAppender(new org.apache.log4j.DailyRollingFileAppender(
		  	        new org.apache.log4j.PatternLayout("%p %d{DATE} - %m %n"),
		  	        directory + "/logs/" + namedInstance + ".log",
		  	        "yyyy-ww"));
              } //end try
			catch(Exception e)
			  {
			    // Appenders are attached in order, so this message reaches only the console
			    // appender, if that one was added above.
			    log.error("Cannot write to log file");
			    e.printStackTrace();
			  }
	      } //end log-file
		
		if(helper.settings.hasSetting("log.database") && helper.settings.getSetting("log.database").equals("true"))
		  {
			// create the database logger
			try
              {
		  	    rootLog.addAppender(new com.symedex.rweber.conductor.framework.datasources.sql.DatabaseLogger(helper));
              }
            catch(Exception e)
              {
                // don't bother trying to do anything here.  Just log this and go about business.
                log.error("Cannot write logs to database ");
                e.printStackTrace();
              }
		  } //end log-database
	
		if(helper.settings.hasSetting("log.custom") && helper.settings.getSetting("log.custom").equals("true"))
		  {
		    String className = helper.settings.getSetting("log.custom.class");
		    
		    try
		      {
		        // The class named by log.custom.class needs a constructor taking a single Helper
		        // and must implement Appender. Any failure, including a missing class, is logged
		        // and startup continues without it.
		        Constructor creator = Class.forName(className).getDeclaredConstructor(new Class[]{Helper.class});
		        Appender newApp = (Appender) creator.newInstance(new Object[]{helper});
		        
		        rootLog.addAppender(newApp);               
		      }
            catch(Exception e)
              {
                // can't do anything about this.  Just log and let the program continue
                log.error("error creating custom log class " + className);
              }
		  } //end log-custom
		  
		// The root level is set last: DEBUG when log.debug is true, otherwise INFO. INFO hides
		// debug messages such as each car's run time.
		if(helper.settings.hasSetting("log.debug") && helper.settings.getSetting("log.debug").equals("true"))
		  {
		    rootLog.setLevel(Level.DEBUG);
		    log.info("Log DEBBUG");
		  }
		else
		  {
		    rootLog.setLevel(Level.INFO);
		  }
		
	  } //end setupLogger
	
	/**
	 * Turns a train with a process attribute into a cron4j ProcessTask whose command is the
	 * process followed by the arguments option split on single spaces. For example, process run.sh
	 * with arguments -a 5 gives the command run.sh, -a, 5.
	 */
	private ProcessTask createTask(Element aTrain)
	  {		  
		  ProcessTask aTask;
		  List<String> commands = new ArrayList<String>();
		  String directory = System.getProperty("user.dir");
		  
		  HashMap<String, String> parameters = null;		  
		  
		  if(aTrain.getChild("options") != null)
		    {
			  parameters = helper.parseParameters(aTrain.getChild("options").getChildren("option"));
		    }
		  else
		    {
			  parameters = new HashMap<String, String>();
		    }
		  		  
		  commands.add(aTrain.getAttributeValue("process"));

		  if(parameters.containsKey("arguments"))
		    {
			  String[] arguments = parameters.get("arguments").split(" ");
			  for(int i = 0; i < arguments.length; i++)
			    {
				  commands.add(arguments[i]);
			    }
		    }		  
		  
		  // The command runs in the user.dir directory, and a null environment array is passed to
		  // ProcessTask.
		  aTask = new ProcessTask(commands.toArray(new String[0]), null, new File(directory));
		  // The logs directory is created first so the output files, named after the train, can be
		  // written: stdout goes to the train name plus .log and stderr to the train name plus
		  // -error.log.
		  new File(directory + "/logs").mkdirs();
		  aTask.setStderrFile(new File((directory + "/logs/" + aTrain.getAttributeValue("name") + "-error.log")));
		  aTask.setStdoutFile(new File((directory + "/logs/" + aTrain.getAttributeValue("name") + ".log")));
		  
		  log.info("Created task: " + aTrain.getAttributeValue("name"));
		  
		  return aTask;
	  }
	  
	/**
	 * This main method is the entry point of the conductor.  If the interactive flag is given, this launches the client
	 * (which allows you to run interactively); otherwise it starts the conductor and its scheduled trains.
	 * @param args
	 */
	public static void main(String[] args) 
	  {		 
	    HashMap<String, String> flags = parseFlags(args);
	      
	    // The presence of the interactive flag alone selects the client; its value is ignored.
	    if(flags.containsKey("interactive"))
	      {
	        ConductorClient c = new ConductorClient(flags);
	        c.start();
	      }
	    else
	      {
	        Conductor c = new Conductor(flags);
		    c.start();
	      }	
	  } //end main 
	
	/**
	 * This method is intended to stop the application, e.g. when it runs as a daemon/service.
	 * Careful that this will exit the VM.
	 * @param args
	 */
	public static void stopService(String[] args)
	  {
        // Ignores its arguments and ends the whole JVM, scheduler threads included.
        System.exit(0);	    
	  }
		
    /**
     * Each flag loses its first character, which is expected to be a dash, and splits at its first
     * equals sign. For example, -configFile=conf/a.xml gives key configFile and value conf/a.xml,
     * and -interactive gives key interactive with an empty value. A repeated flag keeps its last
     * value.
     */
    public static HashMap<String, String> parseFlags(String[] flags)
      {
        HashMap<String, String> result = new HashMap<String, String>();
        
        for(String flag : flags)
          {
            if(flag.contains("="))
              {
                result.put(flag.substring(1, flag.indexOf("=")), flag.substring(flag.indexOf("=") + 1));
              }
            else
              {
                result.put(flag.substring(1, flag.length()), "");
              }
          }
        
        return result;
      } //end parseFlags()  
} //end Conductor
