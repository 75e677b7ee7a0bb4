package com.symedex.rweber.conductor.framework;

/**
 * Measures the time between a start and a stop.
 */
public class SystemTimer
  {
    private long startTime = 0L;
    private long stopTime  = 0L;
    
    public void reset()
      {
        startTime = 0L;
        stopTime  = 0L;
      }
    
    public void start()
      {
        startTime = System.currentTimeMillis();
      }
    
    public void stop()
      {
        stopTime = System.currentTimeMillis();
      }
    
    /**
     * The time between the last start and stop, for example "2.045 seconds".
     */
    @Override
    public String toString()
      {
        long elapsed = stopTime - startTime;
        return (elapsed / 1000) + "." + String.format("%03d", elapsed % 1000) + " seconds";
      }
  } //end SystemTimer
