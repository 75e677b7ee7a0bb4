/*
 * Holds the shared configuration. It reads the config file through SettingsReader, fixes the data
 * and files directories as absolute paths ending in a separator, and builds a DatasourceFactory
 * from them. Other code then uses it to expand #DATA# and #FILES# tokens into paths, to get SQL
 * and file datasources by configured name or by reserved token, and to parse option elements into
 * maps. Order matters in the constructor: the directories depend on the settings, and the factory
 * depends on the directories.
 */
package com.symedex.rweber.conductor.framework;

import com.symedex.rweber.conductor.framework.datasources.DatasourceFactory;
import com.symedex.rweber.conductor.framework.datasources.exception.InvalidDatasourceException;
import com.symedex.rweber.conductor.framework.datasources.file.FileDatasource;
import com.symedex.rweber.conductor.framework.datasources.sql.SQLDatasource;
import com.symedex.rweber.utils.SettingsReader;

import java.io.File;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class Helper
  {
    /**
     * Read directly by Conductor with dotted keys such as node.type or log.file.
     */
    public SettingsReader                           settings  = null;  
    
    /**
     * Relative defaults; setDirectories replaces both with absolute paths ending in
     * File.separator, so createPath can append a file name directly.
     */
    public String                                   DATA_DIR  = "data";
    public String                                   FILE_DIR  = "files";
    
    private                 DatasourceFactory       dsFactory = null;
    
    private String configLocation = null;
    
    /**
     * Opens the configuration file and reads all of the settings.  
    * @param configLocation
    */
    public Helper(String configLocation)
      {
        this.configLocation = configLocation;
        
        settings = new SettingsReader(configLocation);        
        
        //create the directories and set the keys
        this.setDirectories();        
        
        // The factory gets the directories only after setDirectories has made them absolute, so
        // datasources built later see the final paths.
        dsFactory = new DatasourceFactory(this.FILE_DIR, this.DATA_DIR);
        
      } //end constructor
    
    /**
     * Get the absolute path for a string that has a token of #FILES# or #DATA#.  This will swap
     * every occurrence of those tokens for the files or data directory.
     * @param file
     * @return the absolute path.
     */
    public String createPath(String file)
    {      
      // Every occurrence is replaced and no separator is added. #DATA#Job_1-state_manager.xml
      // becomes the absolute data directory followed directly by Job_1-state_manager.xml, which
      // works because DATA_DIR already ends in a separator.
      file = file.replace("#FILES#", FILE_DIR);
      file = file.replace("#DATA#",  DATA_DIR);
      
      return file;
    } //end createPath
    
   
    /**
     * Builds a SQL datasource from the first element under datasources.<name>. A missing entry and
     * an SQLException from the factory both surface as InvalidDatasourceException carrying the
     * name.
     */
    public SQLDatasource getSQLDatasource(String name) throws InvalidDatasourceException
      {
        SQLDatasource result = null;
        
        if(dsFactory != null)
          {
            if(settings.hasSetting("datasources." + name))
              {
                List<Element> tempList = settings.getElements("datasources." + name);
                
                try
                  {
                    result = dsFactory.createSQLDatasource(name, tempList.get(0));
                  }
                catch(SQLException sqlE)
                  {
                    throw new InvalidDatasourceException(name);
                  }
              }
            else
              {
                throw new InvalidDatasourceException(name);  
              }
          }
        else
          {
            throw new InvalidDatasourceException(name);
          }
        
        return result;
        
      } //end getSQLDatasource
    
    public FileDatasource getFileDatasource(String name) throws InvalidDatasourceException
      {
        FileDatasource result = null;
        
        // #FILES# and #DATA# need no configuration: a file_repo element is built in memory, and
        // its path option is the matching absolute directory.
        if(name.equals("#FILES#") || name.equals("#DATA#"))
          {
            Element tempElement = null;
            if(name.equals("#FILES#"))
              {
                tempElement = new Element("files");
                tempElement.setAttribute("type", "file_repo");
                tempElement.setAttribute("name", "Files Directory");
                
                Element tempOption = new Element("option");
                tempOption.setAttribute("name", "path");
                tempOption.setText(FILE_DIR);
                tempElement.addContent(tempOption);
              }
            else
              {
                tempElement = new Element("data");
                tempElement.setAttribute("type", "file_repo");
                tempElement.setAttribute("name", "Data Directory");
                
                Element tempOption = new Element("option");
                tempOption.setAttribute("name", "path");
                tempOption.setText(DATA_DIR);
                tempElement.addContent(tempOption);
              }
            
            result = dsFactory.createFileDatasource(tempElement);
          }
        else
          {
            // create repository so that we can handle conductor coordination
            if(settings.hasSetting("node") && settings.getSetting("node.type").equals("secondary") && (name.equals("#CONDUCTOR_FILES#") || name.equals("#CONDUCTOR_DATA#")))            
              {
                // The conductor tokens are served only on a secondary node; elsewhere they fall
                // through to an ordinary datasources lookup. The ftp_repo element built here gets
                // a base directory under a fixed remote path followed by node.conductor_base_dir.
                Element tempElement = null;
                if(name.equals("#CONDUCTOR_FILES#"))
                  {
                    tempElement = new Element("conductor_files");                
                    tempElement.setAttribute("type", "ftp_repo");
                    tempElement.setAttribute("name", "Conductor - Files");
                
                    Element tempOption2 = new Element("option");
                    tempOption2.setAttribute("name", "base_dir");
                    tempOption2.setText("/Meter_Monitor/Conductor/files/" + settings.getSetting("node.conductor_base_dir") + "/");
                    tempElement.addContent(tempOption2);
                  }
                else if(name.equals("#CONDUCTOR_DATA#"))
                  {
                    tempElement = new Element("conductor_data");                
                    tempElement.setAttribute("type", "ftp_repo");
                    tempElement.setAttribute("name", "Conductor - Data");
                                               
                    Element tempOption2 = new Element("option");
                    tempOption2.setAttribute("name", "base_dir");
                    tempOption2.setText("/Meter_Monitor/Conductor/data/" + settings.getSetting("node.conductor_base_dir") + "/");
                    tempElement.addContent(tempOption2);
                  }
                                
                // The address and login options, taken from the node.conductor_* settings, are
                // added to whichever conductor element was built.
                Element tempOption = new Element("option");
                tempOption.setAttribute("name", "address");
                tempOption.setText(settings.getSetting("node.conductor_primary"));
                tempElement.addContent(tempOption);
                
                Element tempOption3 = new Element("option");
                tempOption3.setAttribute("name", "username");
                tempOption3.setText(settings.getSetting("node.conductor_username"));
                tempElement.addContent(tempOption3);
                
                Element tempOption4 = new Element("option");
                tempOption4.setAttribute("name", "password");
                tempOption4.setText(settings.getSetting("node.conductor_password"));
                tempElement.addContent(tempOption4);
                
                result = dsFactory.createFileDatasource(tempElement);
              }
            else if(settings.hasSetting("datasources." + name))
              {
                // Any other name uses the first element configured under datasources.<name>; an
                // unknown name raises InvalidDatasourceException.
                List<Element> tempList = settings.getElements("datasources." + name);    
                result = dsFactory.createFileDatasource(tempList.get(0));                
              }
            else
              {
                throw new InvalidDatasourceException(name);  
              }
          }
        
        return result;
        
      } //end getFileDatasource
        
    /**
     * Returns epoch milliseconds for timeString, read with the given SimpleDateFormat pattern in
     * the default time zone. A parse failure prints the stack trace and returns 0, the same value
     * the epoch itself gives.
     */
    public long parseTime(String format, String timeString)
      {
        long result = 0;
        DateFormat f = new SimpleDateFormat(format);
        try
          {
            Date utilDate = f.parse(timeString);
            result = utilDate.getTime();
          }
        catch(Exception e)
          {
            e.printStackTrace();
          }
        
        return result;
      } //end parseTime()
    
    /**
     * Maps each option element's name attribute to its text, untrimmed; the raw list must hold
     * only Element objects, and a repeated name keeps its last text. For example, an option named
     * home with text #FILES# gives home mapped to #FILES#, still unexpanded.
     */
    public HashMap<String, String> parseParameters(List params)
      {
      HashMap<String, String> result = new HashMap<String, String>();
          
      Iterator<Element> cIter = params.iterator();
      Element temp = null;
      String paramValue = null;
          
      while(cIter.hasNext())
        {
          temp = cIter.next();
          paramValue = temp.getText();
          //add the property
          result.put(temp.getAttributeValue("name"), paramValue);
        } 
          
      return result;    
    } //end parseParameters
    
    protected String configFile()
    {
      return this.configLocation;
    }
    
    /**
     * Builds a car element with the given name, class and options.
     * @param name
     * @param className
     * @param options
     * @return
     */
    protected Element createCar(String name, String className, HashMap<String, String> options)
      {
        // Builds the same shape a config file holds: a car element with name and class attributes
        // and an options child, which the Car constructor reads through parseParameters.
        Element result = new Element("car");
        result.setAttribute("name", name);
        result.setAttribute("class", className);
        
        // now iterate over the options and add them as elements
        Element optionsElement = new Element("options");
        Iterator<String> optionIter = options.keySet().iterator();
        String anOption = null;
        
        if(! options.isEmpty())
          {
            while(optionIter.hasNext())
              {
                anOption = optionIter.next();
                
                Element optionElement = new Element("option");
                optionElement.setAttribute("name", anOption);
                optionElement.setText(options.get(anOption));
                optionsElement.addContent(optionElement);
              }
          }
        
        // The options element is always added, even when empty, and then yields an empty map.
        result.addContent(optionsElement);
        
        return result;
      } //end createCar()
    
    /**
     * Runs once from the constructor. directory.data and directory.files override the defaults,
     * and each directory is created if missing; mkdir makes only the last path element. The stored
     * values become absolute with a trailing separator, so a relative data resolves under the
     * working directory.
     */
    private void setDirectories()
      {
        if(settings.hasSetting("directory.data"))
          DATA_DIR  = settings.getSetting("directory.data");
        if(settings.hasSetting("directory.files"))
          FILE_DIR  = settings.getSetting("directory.files");
        
        File dataDir = new File(DATA_DIR);
        File fileDir = new File(FILE_DIR);
        
        if(! (dataDir.exists() && dataDir.isDirectory()))
          {
            dataDir.mkdir();
          }
        DATA_DIR = dataDir.getAbsolutePath() + File.separator; 
         
        if(! (fileDir.exists() && fileDir.isDirectory()))
          {
            fileDir.mkdir();
          }
        FILE_DIR = fileDir.getAbsolutePath() + File.separator; 
        
      } //end setDirectories

    
  } //end Helper
