package com.symedex.rweber.conductor.framework.node;

import com.symedex.rweber.conductor.framework.Car;
import com.symedex.rweber.conductor.framework.Helper;
import com.symedex.rweber.conductor.framework.datasources.sql.SQLDatasource;
import com.symedex.rweber.conductor.framework.datasources.sql.SQLiteDatasource;

import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;
import org.sqlite.JDBC;

import snaq.db.ConnectionPool;

public class CreateSettingsCache extends Car{
	private ConnectionPool connectPool = null;
	private SQLDatasource settingsCache = null;
	
	/**
	 * Constructor
	 */
	public CreateSettingsCache(Element root, Helper helper, HashMap<String, String> tParams){
		super(root, helper, tParams);
		
		//Connect to the database
		try{
			// Registers the SQLite driver so DriverManager can resolve the "jdbc:sqlite:" URL
			// before the pool opens a connection.
			DriverManager.registerDriver(new JDBC());
			// The database is the settings.db file under #DATA#, the same file UpdateSettingsCache
			// copies into #DATA#.
			connectPool = new ConnectionPool("settings_pool", 0, 0, 1, 0,"jdbc:sqlite:" + helper.createPath("#DATA#settings.db"),"","");
			connectPool.setCaching(false, false, false);
			
			//Get the settings cache
			settingsCache = new SQLiteDatasource("Settings Cache", connectPool.getConnection());
		}catch(Exception e){
			// On failure connectPool or settingsCache keep their null value.
			logError("Error opening datasources");
			e.printStackTrace();
		}
	}//end constructor
	
	/**
	 * Runs the car
	 */
	protected void runImp(Helper helper){
		//Check to see if there is anything in the settings table
		if(settingsCache.recordExists("select * from settings")){
			//drop all the row from the existing table
			settingsCache.executeUpdate("delete from settings");
		}else{
			//create the table. FIXME we might create the table twice if there are no records in the table
			create_table();
		}
		
		// The table was emptied or created just above, so after this loop it holds exactly the
		// db_settings entries, one (key, value) row each.
		Iterator<String> iterator = db_settings.keySet().iterator();
		String currentKey = null;
		while(iterator.hasNext()){
			currentKey = iterator.next();
			settingsCache.executeUpdate("insert into settings values (?,?)", currentKey, db_settings.get(currentKey));
		}
	}//end runImp
	
	/**
	 * Deconstructor
	 */
	protected void cleanup(){
		// Close the datasource's connection first, then release the pool it came from.
		settingsCache.disconnect();
		connectPool.release();
	}
	
	/**
	 * Helps create the table if it not there yet
	 */
	private void create_table(){
		try{
			// If this fails, for example because the table already exists, the exception is
			// printed and the run continues to the inserts.
			settingsCache.executeUpdate("create table settings (key,value);");
		}catch(Exception e){
			e.printStackTrace();
		}
	}//end create_table
}//end class
