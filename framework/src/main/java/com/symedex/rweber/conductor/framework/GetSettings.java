package com.symedex.rweber.conductor.framework;

import java.util.Map;

/**
 * Source of a car's db_settings; Car treats a null result as a failure and retries once.
 */
public interface GetSettings
{

  /**
   * Returns a map of the settings 
   * @param h
   * @param params
   * @return
   */
  public Map<String, String> getSettings(Helper h, Map<String, String> params);
  
}
