package com.symedex.rweber.conductor.framework;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Reads a text file one line at a time, splits each line into CSV fields and logs rough progress
 * at debug level.
 */
public class FileReader
  {
    private Logger                   log                = null;

    private BufferedReader           reader             = null;

    private long                     total              = 0l;
    private int                      linesProcessed     = 0;
    private long                     byteTotal          = 0L;
    private int                      current_percent    = 0;

    public FileReader(String filename, boolean skipFirstLine, boolean cacheFile) throws IOException
      {
        log = Logger.getLogger("Datasource");

        File readFile = new File(filename);
        total = readFile.length();

        reader = new BufferedReader(new java.io.FileReader(readFile));

        if (cacheFile)
          {
            // In a cache file the first line must be epoch milliseconds, or a
            // NumberFormatException is thrown and the file is closed. That line is consumed before
            // any header is skipped.
            try
              {
                Date createDate = new Date(Long.parseLong(reader.readLine()));
                log.info("FileReader: opening " + filename + ", modified " + createDate);
              }
            catch (NumberFormatException e)
              {
                reader.close();
                throw e;
              }
          }
        else
          {
            log.info("FileReader: opening " + filename + ", modified" + new Date(readFile.lastModified()));
          }

        if (skipFirstLine)
          {
            reader.readLine(); // clear out the header
          }
      } //end constructor

    /**
     * <p>
     * The method to actually read in and process the file.
     * </p>
     * <p>
     * This reads the next line and returns it parsed as CSV fields, or null if no line is ready.
     * </p>
     * 
     * @throws IOException
     */
    public String[] read() throws IOException
      {
        String[] result = null;
        String temp = null;

        // Returns null when the reader reports no line ready, including at end of file.
        if (reader.ready())
          {
            temp = reader.readLine();
            // readLine strips the line ending; getBytes uses the platform default charset.
            byteTotal += temp.getBytes().length;
            // A fixed 5 is added per line on top of its bytes, and the percent below is taken from
            // this running count.
            byteTotal = byteTotal + 5;
            linesProcessed += 1;

            result = parseCSVString(temp);

            calcPercent();
          }
        return result;
      } //end read()

    public int linesRead()
      {
        return linesProcessed;
      }

    public boolean ready() throws IOException
      {
        if (reader != null && reader.ready())
          {
            return true;
          }
        return false;
      }

    public void close() throws IOException
      {
        if (reader != null)
          {
            reader.close();
          }
      }

    private int calcPercent()
      {
        // For example, 250 counted bytes of a 1000-byte file gives 25.0.
        double percent = ((double) byteTotal / (double) total) * 100d;
        // Logs only after moving more than 2 points past the last logged value, so starting from 0
        // the first log is at over 2, for example 2.4 logged as 2.
        if ((percent - current_percent) > 2)
          {
            current_percent = (int) (percent);
            log.debug("FileReader: " + current_percent + " %");
          }
        return current_percent;
      } //end calcPercent()

    /**
     * Splits a CSV line into its fields, handling commas within quotes.
     */
    private String[] parseCSVString(String s)
      {
        List<String> tempList = new ArrayList<String>();
        // Matches a quoted field, an unquoted field or a lone comma for an empty field.
        // `a,"b,c",,d` gives [a, b,c, "", d]. A quote can't be escaped inside a quoted field.
        Pattern p = Pattern.compile("\"([^\"]+?)\",?|([^,]+),?|,");
        Matcher m = p.matcher(s);
        String match = null;

        while (m.find())
          {
            match = m.group();
            // remove the comma delimiter
            if (match.endsWith(","))
              {
                match = match.substring(0, match.length() - 1);
              }
            // remove the " start/end markers
            if (match.startsWith("\""))
              {
                match = match.substring(1, match.length() - 1);
              }

            tempList.add(match.trim());
          }

        // A trailing comma leaves no match for the last empty field, so it is added here.
        if (s.endsWith(","))
          {
            tempList.add("");
          }

        String[] result = tempList.toArray(new String[tempList.size()]);

        return result;
      } //end parseCSVString    
  } //end FileReader
