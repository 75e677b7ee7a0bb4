package com.symedex.rweber.conductor.framework;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * A train runs its cars one after the other, in the order of the config.  The cars are created
 * anew for every run, from their class attribute.
 */
public class Train implements Runnable
  {
    private Logger                  log        = null;
    
    private Helper                  helper     = null;
    private Element                 train      = null;
    private String                  name       = null;
    
    /**
     * The train's options laid over the config-wide settings_db; every car gets them.
     */
    private HashMap<String, String> parameters = null;
    
    public Train(Helper h, Element train)
      {
        this(h, train, false);
      }
    
    /**
     * With runNow the train runs at once, before it returns.
     */
    public Train(Helper h, Element train, boolean runNow)
      {
        log = Logger.getLogger("Train");
        this.helper = h;
        this.train  = train;
        this.name   = train.getAttributeValue("name");
        
        parameters = new HashMap<String, String>();
        if(h.settings.hasSetting("settings_db"))
          {
            parameters.put("settings_db", h.settings.getSetting("settings_db"));
          }
        if(train.getChild("options") != null)
          {
            parameters.putAll(h.parseParameters(train.getChild("options").getChildren("option")));
          }
        
        if(runNow)
          {
            run();
          }
      } //end constructor
    
    public void run()
      {
        log.info(name + ": starting");
        for(Element aCar : getCars())
          {
            runCar(aCar);
          }
        log.info(name + ": finished");
      } //end run()
    
    /**
     * Runs only the car of the given name.
     */
    public void runCar(String carName)
      {
        for(Element aCar : getCars())
          {
            if(carName.equals(aCar.getAttributeValue("name")))
              {
                runCar(aCar);
                return;
              }
          }
        log.error(name + ": no car named " + carName);
      } //end runCar()
    
    @SuppressWarnings("unchecked")
    private List<Element> getCars()
      {
        return train.getChildren("car");
      }
    
    /**
     * A car that can't be created or that fails is logged, and the train goes on.
     */
    private void runCar(Element carElement)
      {
        try
          {
            Constructor<?> creator = Class.forName(carElement.getAttributeValue("class")).getConstructor(Element.class, Helper.class, HashMap.class);
            Car aCar = (Car) creator.newInstance(carElement, helper, parameters);
            try
              {
                aCar.run(helper);
              }
            finally
              {
                aCar.cleanup();
              }
          }
        catch(Exception e)
          {
            log.error(name + ": error running car " + carElement.getAttributeValue("name"), e);
          }
      } //end runCar()
  } //end Train
