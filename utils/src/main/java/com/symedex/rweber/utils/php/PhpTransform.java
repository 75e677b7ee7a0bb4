/*
 * Turns text containing PHP-style "array(...)" literals into a list of string maps, one per
 * literal, by pulling each body out with a regex and splitting it into quote-stripped key=>value
 * pairs.
 */
package com.symedex.rweber.utils.php;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhpTransform {

    public static List parseArray(String phpArray){
        // captures the contents between "array(" and the next ")"
        Pattern p = Pattern.compile("(?<=(array\\())(.*?)(?=\\))");
        Matcher m = p.matcher(phpArray);
        List arrayList = new ArrayList();

        while (m.find()) {
            arrayList.add(m.group());
        }

        String foundString = null;
        HashMap variables = null;
        for(int i = 0;i<arrayList.size();i++){
            variables = new HashMap<String,String>();
            foundString = (String)arrayList.get(i);
            // Pairs split only at a comma followed by a quote, e.g. "a"=>"1","b"=>"2" gives
            // "a"=>"1" and b"=>"2".
            String[] split1 = foundString.split(",\"");
            for(int z = 0;z<split1.length;z++){
                String[] split2 = split1[z].split("=>");
                // Pieces without "=>" are skipped; a repeated key keeps its last value.
                if(split2.length < 2){
                    continue;
                }
                variables.put(split2[0].replace("\"",""),split2[1].replace("\"",""));
            }
            // Each string is replaced in place by its map, so the list holds only maps on return.
            arrayList.set(i, variables);
        }

        return arrayList;
    }


}
