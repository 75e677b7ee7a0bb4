/*
 * Runs one conductor once, before all tests, against a MariaDB database and a SQLite file, then
 * checks what the record cars wrote and what reached the log table. The setup gives each settings
 * table one known row, runs three trains, and keeps the console output and the cars' output file
 * in static fields that every test reads. Settings databases are chosen through the settings_db
 * option: the conductor-wide default, a train override naming SQLite, one naming an undefined
 * datasource, and a car that opts out.
 */
package com.symedex.rweber.conductor.framework;

import static com.symedex.rweber.conductor.framework.ConductorRun.*;
import static org.junit.Assert.*;

import com.symedex.rweber.conductor.framework.datasources.sql.DatasourceDrivers;
import com.symedex.rweber.conductor.framework.datasources.sql.SQLDatasource;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Needs the MariaDB database, user and tables that .ci/run sets up.
 */
public class SQLDatasourceTest
  {
    /**
     * Its options match OPTIONS, so the test and the conductor reach the same database.
     */
    public static final String MARIA = "<maria type=\"mysql\" name=\"Maria\">" + option("address", "localhost") + option("database", "conductor")
        + option("username", "conductor") + option("password", "conductor") + "</maria>";
    
    /**
     * Set once by runConductor and only read by the tests.
     */
    private static File   dir    = null;
    private static String output = null;
    private static String cars   = null;
    
    private static final HashMap<String, String> OPTIONS = new HashMap<String, String>(
        Map.of("address", "localhost", "database", "conductor", "username", "conductor", "password", "conductor"));
    
    public static SQLDatasource maria() throws Exception
      {
        return new SQLDatasource("Maria", DatasourceDrivers.getConnection("mysql", OPTIONS));
      }
    
    public static void setting(SQLDatasource settings, String key, String value)
      {
        // Clearing first leaves exactly one row, so a car's db_settings hold only this key.
        settings.executeUpdate("delete from settings");
        settings.executeUpdate("insert into settings values (?, ?)", key, value);
        // The datasource it was given is closed here, which is why each caller passes a fresh one
        // from maria().
        settings.disconnect();
      }
    
    @BeforeClass
    public static void runConductor() throws Exception
      {
        dir = Files.createTempDirectory("sql").toFile();
        // Log rows left by earlier runs under this instance are removed, so the log-table test can
        // only pass on this run's lines.
        maria().executeUpdate("delete from log where instance = ?", "sqltest");
        setting(maria(), "color", "blue");
        new File(dir, "data").mkdirs();
        // The SQLite file goes under dir/data, where the Lite datasource's #DATA#lite.db path
        // leads, so the Lite train finds its settings row.
        SQLDatasource lite = new SQLDatasource("Lite", DatasourceDrivers.getConnection("sqlite", new HashMap<String, String>(Map.of("path", dir + "/data/lite.db"))));
        lite.executeUpdate("create table settings (key,value)");
        setting(lite, "shape", "round");
        
        // The cron schedule "0 0 1 1 *" only fires at midnight on the first of January. Each car
        // appends a line to out.txt with its run count, its sorted parameters and its db_settings,
        // which the tests match exactly.
        output = run(dir, "<conductor><instance>sqltest</instance><settings_db>maria</settings_db>"
            + "<log><console>true</console><database>true<datasource>maria</datasource></database></log>"
            + "<directory><data>data</data><files>files</files></directory><datasources>" + MARIA
            + "<lite type=\"sqlite\" name=\"Lite\">" + option("path", "#DATA#lite.db") + "</lite></datasources><trains>"
            + "<train name=\"Maria\" schedule=\"0 0 1 1 *\">" + car("M", "") + car("Skip", option("skip_db_settings", "true")) + "</train>"
            + "<train name=\"Lite\" schedule=\"0 0 1 1 *\"><options>" + option("settings_db", "lite") + "</options>" + car("L", "") + "</train>"
            + "<train name=\"Missing\" schedule=\"0 0 1 1 *\"><options>" + option("settings_db", "nowhere") + "</options>" + car("N", "") + "</train>"
            + "</trains></conductor>", "", "-schedule=false");
        cars = read(new File(dir, "out.txt"));
      }
    
    @Test
    public void dbSettingsComeFromMysql()
      {
        // The train has no options of its own, yet settings_db=maria appears: the conductor-wide
        // value reaches the car's parameters.
        assertTrue(cars.contains("M run 1 {out=out.txt, settings_db=maria} {color=blue}\n"));
      }
    
    @Test
    public void dbSettingsComeFromSqlite()
      {
        assertTrue(cars.contains("L run 1 {out=out.txt, settings_db=lite} {shape=round}\n"));
      }
    
    @Test
    public void skipDbSettingsLoadsNone()
      {
        // db_settings stay null although settings_db still names maria.
        assertTrue(cars.contains("Skip run 1 {out=out.txt, settings_db=maria, skip_db_settings=true} null\n"));
      }
    
    @Test
    public void unknownSettingsDbLogsOneErrorAfterTheRetry()
      {
        assertTrue(cars.contains("N run 1 {out=out.txt, settings_db=nowhere} null\n"));
        // Splitting gives one more piece than there are matches, so subtracting one counts them;
        // exactly one error must be logged even with the retry.
        assertEquals(1, output.split("N: Error opening settings DB").length - 1);
      }
    
    @Test
    public void logLinesLandInTheLogTable() throws Exception
      {
        // The log table is queried directly over JDBC and filtered on the instance name.
        PreparedStatement query = DatasourceDrivers.getConnection("mysql", OPTIONS).prepareStatement("select level, message from log where instance = ? and message = ?");
        query.setString(1, "sqltest");
        query.setString(2, "Maria: starting");
        ResultSet rows = query.executeQuery();
        assertTrue(rows.next());
        assertEquals("INFO", rows.getString("level"));
      }
  }
