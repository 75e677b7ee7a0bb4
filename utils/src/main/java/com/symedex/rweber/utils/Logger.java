/*
 * Builds a month-day-year(hour.minute) name from the local clock and, in file mode, points
 * System.out and System.err at two files under logs/.
 */
package com.symedex.rweber.utils;

import java.io.PrintStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Redirects standard output and error to time-stamped log files.
 */
public class Logger {
    public static final int PRINT_TO_FILE = 0;
    public static final int PRINT_TO_CONSOLE = 1;

    private Logger() {
    }

    public static String setPrinter(int printMode) {
        String today = null;
        if (printMode == PRINT_TO_FILE) {
            Calendar c = new GregorianCalendar();

            // Fields are not zero-padded, so hour 9 and minute 5 give (9.5).
            today = (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH) + "-" + c.get(Calendar.YEAR) + "(" + c.get(Calendar.HOUR_OF_DAY) + "." + c.get(Calendar.MINUTE) + ")";

            try {
                PrintStream print = new PrintStream("logs/" + today + ".txt");
                System.setOut(print);

                PrintStream print_error = new PrintStream("logs/" + today + "-error.txt");
                System.setErr(print_error);
                today = "logs/" + today + ".txt";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null for any mode other than PRINT_TO_FILE; if a file cannot be opened, the bare name is
        // returned without the logs/ prefix.
        return today;
    }
}
