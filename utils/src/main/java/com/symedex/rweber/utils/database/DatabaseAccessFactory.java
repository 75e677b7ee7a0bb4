/*
 * Maps a DatabaseAccess type code to a new, unconnected subclass instance; unknown codes give
 * null. SQLExpressAccess has no code in this mapping.
 */
package com.symedex.rweber.utils.database;

public class DatabaseAccessFactory {
    private static DatabaseAccessFactory self = new DatabaseAccessFactory();
    private DatabaseAccessFactory() {}
    public static DatabaseAccess createDBAccess(int type) {
        DatabaseAccess result = null;

        if (type == DatabaseAccess.DB_SQL_SERVER)
            result = new SQLServerAccess();
        else if (type == DatabaseAccess.DB_MY_SQL)
            result = new MySQLAccess();
        else if (type == DatabaseAccess.DB_ACCESS)
            result = new MSAccess();

        return result;
    }
}
