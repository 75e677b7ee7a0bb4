package com.symedex.rweber.conductor.framework;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Cars are the unit of work of a train.  Each car should represent a closed, self-contained code block that is
 * usually working with a particular datasource or set of datasources.  Each car has its own identity through its name.
 * The parameters for each car are initialized through the constructor, which gets the name of the car as well as
 * parameters that have already been loaded from the config file.
 * 
 * The most important method, other than the constructor, is the <code>runImp()</code> method.  This is where a car should
 * spend most of its time and processing.  This method is called after all of the parameters are loaded and after the db_settings
 * have been grabbed.  The <code>cleanup()</code> method should close any datasources that may have been created.
 */
public abstract class Car
  {
    private Logger               log                = null;
    /**
     * Reset and started at the start of every run, so it measures only the latest run.
     */
    private SystemTimer          timer              = null;                                             // car timer for logging runtime
    
    protected String             name               = null;
    protected Map<String, String> parameters         = null;
    protected Map<String, String> db_settings        = null;
    
    protected GetSettings        settingsGrabber    = null;
        
    /**
     * The constructor for a Car object.  This method will initalize all of the parameters and settings that will
     * be used later
     * @param c
     * @param tParams
     */
    public Car(Element c, Helper h, HashMap<String, String> tParams)
      {
        // create the logger
        log = Logger.getLogger("Car");
        timer           = new SystemTimer();        
        
        //load the name
        this.name       = c.getAttributeValue("name");
        // Train parameters go in first and car options second, so a car option overrides a train
        // parameter with the same key. For example, train db=a and car db=b give db=b.
        this.parameters = new HashMap<String, String>();
        
        // add the parameters from the passed parameters
        this.parameters.putAll(tParams);
        
        // The options element is optional; without it the car has only the train parameters.
        if(c.getChild("options") != null)
          {
            HashMap<String, String> cParams = h.parseParameters(c.getChild("options").getChildren("option"));
            this.parameters.putAll(cParams);
          }
        
        // Protected, so a subclass can replace it or set it to null before run(); null skips the
        // settings lookup.
        settingsGrabber = new DefaultDBSettings();
      }

    /**
     * The main method that is called when starting a car.  This will start the timer, get the db settings (if needed)
     * and call the <code>runImp()</code> method.
     */
    public void run(Helper h)
      {
        timer.reset();
        timer.start();
        
        // unless skip_db_settings is set, load the db_settings
        if (! parameters.containsKey("skip_db_settings"))
          {
            // Skipped whenever skip_db_settings is present, even with the value "false";
            // db_settings then keeps its previous value, which is null on a first run.
            getDBSettings(h);
          }
        
        // Runs even when no settings could be loaded, so runImp must handle a null db_settings.
        runImp(h);
        // Only reached when runImp returns normally; an exception leaves the timer running and
        // logs no time.
        timer.stop();
        this.logDebug("ran in " + timer);
      }

    /**
     * This method will be called when the <code>run()</code> method is called.  This should be where all of the interesting
     * output for a car can be found.
     */
    protected abstract void runImp(Helper h);
    
    /**
     * The cleanup method should be used to clean up any connections or references
     * that might exist.
     */
    protected abstract void cleanup();

    @Override
    public String toString()
    {
      return this.name;
    }

    protected void logInfo(Object message)
     {
    	log.info(this.name + ": " + message);
     }

  protected void logError(Object message)
    {
      log.error(this.name + ": " + message);
    }

  protected void logDebug(Object message)
    {
      log.debug(this.name + ": " + message);
    }
  
  private void getDBSettings(Helper h)
    {
      getDBSettings(h, true);
    }
  
  /**
   * At most two attempts: the retry passes tryAgain=false, so the recursion stops and the error is
   * logged only after the second failure.
   */
  private void getDBSettings(Helper h, boolean tryAgain)
    {
      if (settingsGrabber != null)
        {
          // this object should automatically handle creating the datasource
          db_settings = settingsGrabber.getSettings(h, this.parameters);
          // An empty map is not null, so a car without settings_db is never retried.
          if(db_settings == null && tryAgain)
            {
              try
                {
                  // If the sleep is interrupted, the retry is skipped and the error is logged.
                  Thread.sleep(2000);
                  getDBSettings(h, false);
                }
              catch(Exception e)
                {
                  this.logError("Error opening settings DB ");
                  e.printStackTrace();
                }
            }
          else if(db_settings == null)
            {
              this.logError("Error opening settings DB ");
            }
        }
    }

  /**
   * The class that is used to keep track of the state of a Car.  You can <code>saveState</code> and <code>getSetting</code>
   * from a local XML file that is not connected to the central settings.
   */
  protected class CarStateManager
    {
      private Properties localState = null;
      private File xmlFile = null;

      /**
       * Open up the state manager for use.  This method will attempt to load the XML file that will manage the car state.
       * If the XML file cannot be found, the state starts out empty.
       * 
       * @param h
       */
      public CarStateManager(Helper h)
        {
          localState = new Properties();
          try
            {
              // Spaces in the car name become underscores; for example "Load Meters" gives
              // "#DATA#Load_Meters-state_manager.xml", which resolves inside the data directory.
              xmlFile = new File(h.createPath("#DATA#" + Car.this.name.replace(" ", "_") + "-state_manager.xml"));
              if (xmlFile.exists())
                {
                  // A missing file leaves the state empty. A read error is only logged at debug
                  // level and leaves the state partly loaded or empty.
                  localState.loadFromXML(new java.io.FileInputStream(xmlFile));
                }
            }
          catch(Exception e)
            {
              Car.this.logDebug("Error reading car state");
              e.printStackTrace();
            }
        }

      /**
       * Checks to see if there is a setting for a given name.
       * 
       * @param name
       * @return
       */
      public boolean settingExists(String name)
        {
          return localState.containsKey(name);
        }

      /**
       * returns the setting that is saved.
       * @param name
       * @return
       */
      public String getSetting(String name)
        {
          return localState.getProperty(name);
        }

      /**
       * saves the setting to an XML file that will be used to store and retrieve information
       * about state for a given car.
       * @param name
       * @param value
       */
      public void saveState(String name, String value)
        {
          // The value is set in memory first, so it stays readable through this instance even if
          // the write below fails.
          localState.setProperty(name, value);

          try (java.io.FileOutputStream output = new java.io.FileOutputStream(xmlFile))
            {
              // Every save rewrites the whole file with all the settings.
              localState.storeToXML(output, "Saved " + new java.util.Date());
            }
          catch(Exception e)
            {
              Car.this.logError("Error writing car state");
              e.printStackTrace();
            }

        } //end saveState

    } //end CarStateManager
  } //end Car
