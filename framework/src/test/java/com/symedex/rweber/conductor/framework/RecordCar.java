package com.symedex.rweber.conductor.framework;

import java.io.FileWriter;
import java.util.HashMap;
import java.util.TreeMap;

import org.jdom.Element;

/**
 * Test car: counts its runs with a CarStateManager and appends its name, run count, parameters and
 * db_settings to the file named by its "out" option.
 */
public class RecordCar extends Car
  {
    private CarStateManager state = null;
    
    public RecordCar(Element c, Helper h, HashMap<String, String> tParams)
      {
        super(c, h, tParams);
        state = new CarStateManager(h);
      }
    
    protected void runImp(Helper h)
      {
        int runs = state.settingExists("runs") ? Integer.parseInt(state.getSetting("runs")) + 1 : 1;
        state.saveState("runs", "" + runs);
        try(FileWriter out = new FileWriter(parameters.get("out"), true))
          {
            out.write(name + " run " + runs + " " + new TreeMap<String, String>(parameters) + " " + (db_settings == null ? null : new TreeMap<String, String>(db_settings)) + "\n");
          }
        catch(Exception e)
          {
            throw new RuntimeException(e);
          }
      }
    
    protected void cleanup() {}
  }
