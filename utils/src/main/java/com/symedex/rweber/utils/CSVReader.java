package com.symedex.rweber.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class reads text in and stores it in a Vector as an array of Strings.  The
 * FileReader supports CSV files in which text containing a comma is contained in
 * quotation marks.
 */
public class CSVReader extends FileManager {
    private boolean useHeaders = false;

    //If skipFirst it means skip header of CSV file
    public CSVReader(String filename, boolean skipFirst) {
        super(filename);
        // Checking fileReady() first keeps remove(0) off a null list when reading failed, and an
        // empty file has no header to remove.
        if (fileReady() && skipFirst && !fileList.isEmpty()) {
            fileList.remove(0);
            // The iterator built in the super constructor predates the removal, and Vector
            // iterators fail after the list changes, so a fresh one is needed.
            fileIter = fileList.iterator();
        }
    }

    //parse the CSV file contents and read it in
    protected java.util.List readFile() throws Exception {
        java.util.List result = new Vector();
        BufferedReader reader = new BufferedReader(new FileReader(new File(fileName)));
        String tempAccount = null;
        String[] accountArray = null;

        //read in all the lines
        while (reader.ready()) {
            tempAccount = reader.readLine();
            // The same pattern as BufferedCSVReader. Example: a,"b,c",,d gives four fields: a,
            // b,c, an empty string and d.
            Pattern p = Pattern.compile("\"([^\"]+?)\",?|([^,]+),?|,");
            Matcher m = p.matcher(tempAccount);
            String match = null;
            java.util.List allMatches = new ArrayList();

            //go through the account string and find all the values split by a comma.
            //values containing a comma will be contained within quotation marks
            while (m.find()) {
                match = m.group();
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

            // Each entry is a String[]; row lengths follow each line's field count and may differ.
            result.add(accountArray);
        }
        reader.close();
        return result;
    }
}
