package com.symedex.rweber.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class reads text in one line at a time and returns each line as an array of
 * Strings.  The FileReader supports CSV files in which text containing a comma is
 * contained in quotation marks.
 */
public class BufferedCSVReader extends FileManager{
    // no initializer: readFile() assigns this during the super constructor
    private BufferedReader reader;

    /**
     * Calls readFile() through the super constructor, which opens the reader before this
     * constructor body runs.
     */
    public BufferedCSVReader(String filename, boolean skipFirst) {
        super(filename);
        if (fileReady() && skipFirst) {
            next(); // clear out the header
        }
    }

    //true if there is a next value in the file
    public boolean hasNext() {
        // Uses reader readiness, not the base iterator, because this class keeps no row list.
        return fileReady();
    }

    //true if the file is ready to be read
    public boolean fileReady() {
        try {
            // ready() is false once no buffered input remains, and the file is then closed. If the
            // file failed to open or is closed, the resulting exception is reported as false.
            if (reader.ready()) {
                return true;
            }
            reader.close();
            return false;
        } catch (Exception e) {
            //reader not available
            return false;
        }
    }

    /**
     * Get the next value from the CSV file.  As the class reads only one line at a
     * time, fileList will be null and this function will do all the parsing.
     */
    public Object next() {
        String[] accountArray = null;
        try {
            // At end of stream readLine gives null, the matcher call then throws, and next()
            // returns null.
            String tempAccount = reader.readLine();
            // Alternatives are: a quoted value, an unquoted run, or a lone comma for an empty
            // field. Example: a,"b,c",,d gives a, b,c, an empty string and d.
            Pattern p = Pattern.compile("\"([^\"]+?)\",?|([^,]+),?|,");
            Matcher m = p.matcher(tempAccount);
            String match = null;
            List allMatches = new ArrayList();

            //go through the account string and find all the values split by a comma.
            //values containing a comma will be contained within quotation marks
            while (m.find()) {
                match = m.group();
                // Strip the trailing comma before the quotes, so the closing quote is the last
                // character.
                if (match.endsWith(",")) {
                    match = match.substring(0, match.length() - 1);
                }
                if (match.startsWith("\"")) {
                    match = match.substring(1, match.length() - 1);
                }
                allMatches.add(match);
            }
            //got all the matches that were found, create String array
            accountArray = new String[allMatches.size()];
            for (int count = 0; count < allMatches.size(); count++) {
                accountArray[count] = (String) allMatches.get(count);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return accountArray;
        }
        return accountArray;
    }

    public void remove() {
        //nothing to do
    }

    public java.util.List getList() {
        // Rows are available only one at a time through next().
        return null;
    }

    /**
     * Open a FileReader and start the reading process.  The file should not be
     * closed until it's finished.
     */
    protected java.util.List readFile() throws Exception {
        reader = new BufferedReader(new FileReader(new File(fileName)));
        // Returning null makes the base constructor's iterator() call throw, so the base ready
        // flag is always false; fileReady() and hasNext() are overridden here for that reason.
        return null;
    }
}
