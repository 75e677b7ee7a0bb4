/*
 * Exercises the smaller pieces of the utils library: the two CSV readers, UnixTimestamp
 * arithmetic, PHP array parsing, the Logger's redirection of standard output and error into files,
 * and the main methods of two small programs. Those programs' console output is captured by
 * swapping System.out. Every test that replaces System.out or System.err puts the originals back,
 * so later tests still print to the console.
 */
package com.symedex.rweber.utils;

import static org.junit.Assert.*;

import com.symedex.rweber.utils.php.PhpTransform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class UtilsTest {
    /**
     * Runs the program's main method and gives what it printed.
     */
    private static String printed(Runnable program) {
        PrintStream console = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output));
        try {
            program.run();
        } finally {
            // Restoring in finally keeps the console even when the program throws.
            System.setOut(console);
        }
        return output.toString();
    }

    @Test
    public void csvReadersSplitQuotedCommasAndSkipTheHeader() throws Exception {
        File csv = File.createTempFile("readers", ".csv");
        Files.writeString(csv.toPath(), "name,value\na,\"b,c\"\n");

        // With false the header line comes back as the first row.
        CSVReader all = new CSVReader(csv.toString(), false);
        assertArrayEquals(new String[]{"name", "value"}, (String[]) all.next());
        CSVReader skipped = new CSVReader(csv.toString(), true);
        assertArrayEquals(new String[]{"a", "b,c"}, (String[]) skipped.next());
        assertFalse(skipped.hasNext());

        assertArrayEquals(new String[]{"name", "value"}, (String[]) new BufferedCSVReader(csv.toString(), false).next());
        BufferedCSVReader buffered = new BufferedCSVReader(csv.toString(), true);
        assertArrayEquals(new String[]{"a", "b,c"}, (String[]) buffered.next());
        assertFalse(buffered.hasNext());

        // A missing file shows up through fileReady, not as an exception from the constructor.
        assertFalse(new CSVReader("missing.csv", true).fileReady());
        assertFalse(new BufferedCSVReader("missing.csv", true).fileReady());
    }

    @Test
    public void unixTimestampsAndTheTestProgram() {
        // add(t, n, unit) moves t by n units: 100 + 2 × 86400 = 172900.
        assertEquals(100 + 2 * 86400, UnixTimestamp.add(100, 2, UnixTimestamp.UNIX_DAY));
        assertEquals(100 - 3600, UnixTimestamp.subtract(100, UnixTimestamp.UNIX_HOUR));
        // get gives a unit's length in seconds, and the two-argument add adds one unit: 604800 +
        // 31536000 = 32140800.
        assertEquals(604800 + 31536000, UnixTimestamp.add(UnixTimestamp.get(UnixTimestamp.UNIX_WEEK), UnixTimestamp.UNIX_YEAR));
        // A unit of -1 leaves the time unchanged.
        assertEquals(100, UnixTimestamp.add(100, 5, -1));
        // getDate takes seconds, and Date holds milliseconds, hence the factor of 1000.
        assertEquals(1500000000000L, UnixTimestamp.getDate(1500000000).getTime());

        long before = System.currentTimeMillis() / 1000;
        // The program class is fully qualified because the name Test is already taken by the
        // imported JUnit annotation. Its output must lie between the two clock readings in
        // seconds.
        long printed = Long.parseLong(printed(() -> com.symedex.rweber.utils.Test.main(new String[0])).trim());
        assertTrue(printed >= before && printed <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void phpArraysParseAndTheTesterProgram() {
        List<Map<String, String>> arrays = PhpTransform.parseArray("array(\"a\"=>1,\"b\"=>\"x,y\"),array(\"c\"=>\"z\",\"bare\")");
        // The keyless entry "bare" is dropped, and the quoted comma stays inside its value.
        assertEquals(List.of(Map.of("a", "1", "b", "x,y"), Map.of("c", "z")), arrays);
        assertEquals(" Dual Fuel\n", printed(() -> Tester.main(new String[0])));
    }

    @Test
    public void loggerSendsOutputAndErrorsToFiles() throws Exception {
        PrintStream console = System.out;
        PrintStream errors = System.err;
        new File("logs").mkdirs();
        // The returned name is the output file; the error file has the same name with "-error"
        // before ".txt".
        String file = Logger.setPrinter(Logger.PRINT_TO_FILE);
        System.out.println("to the file");
        System.err.println("an error");
        // Closing both streams flushes them before the files are read back.
        System.out.close();
        System.err.close();
        System.setOut(console);
        System.setErr(errors);

        assertEquals("to the file\n", Files.readString(new File(file).toPath()));
        assertEquals("an error\n", Files.readString(new File(file.replace(".txt", "-error.txt")).toPath()));
        // Switching back to the console gives no file name.
        assertNull(Logger.setPrinter(Logger.PRINT_TO_CONSOLE));
    }
}
