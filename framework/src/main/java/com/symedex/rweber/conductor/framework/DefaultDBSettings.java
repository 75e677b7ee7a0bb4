/*
 * Default GetSettings used by every Car. It reads the whole settings table of the SQL datasource
 * named by the settings_db parameter into a key/value map, and gives an empty map when no
 * settings_db is set.
 */
package com.symedex.rweber.conductor.framework;

import com.symedex.rweber.conductor.framework.datasources.sql.SQLDatasource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DefaultDBSettings implements GetSettings
  {
    public DefaultDBSettings()
      {
        
      }
    
    @Override
    public Map<String, String>       getSettings(Helper h, Map<String, String> params)
      {
        // first check to see if the settings_db was set
        Map<String, String> result = new HashMap<String, String>();
                
        // Without settings_db the result is an empty map rather than null, so Car does not retry.
        if (params.containsKey("settings_db"))
          {
            SQLDatasource datasource = null;
            try
              {
                datasource = h.getSQLDatasource(params.get("settings_db"));
                
                Iterator<HashMap<String, String>> resultSet = datasource.executeQuery("select settings.key as setting_key, settings.value as setting_value from settings").iterator();
                HashMap<String, String> nextItem = null;
                while (resultSet.hasNext())
                  {
                    nextItem = resultSet.next();
                    // Rows are keyed by the column aliases in the query; a key that appears twice
                    // keeps the value of its last row.
                    result.put(nextItem.get("setting_key"), nextItem.get("setting_value"));
                  }
                datasource.disconnect();
              }
            catch(Exception e)
              {
                // Any failure gives null, which Car reads as "settings unavailable" and retries
                // once. An open datasource is closed.
                result = null;
                if (datasource != null)
                  {
                    datasource.disconnect();
                  }
              }
          }
        
        return result;
      }
  }
