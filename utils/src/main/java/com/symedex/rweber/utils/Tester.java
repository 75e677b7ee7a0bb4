/*
 * Feeds a PHP-style string of two array(...) literals to PhpTransform.parseArray and prints the
 * meter_type entry of the first result element, which is cast to HashMap.
 */
package com.symedex.rweber.utils;

import com.symedex.rweber.utils.php.PhpTransform;

import java.util.HashMap;
import java.util.List;

public class Tester {
    public static void main(String[] args) {
        // One pointid value holds a comma inside quotes, and the meter_type values begin with a
        // space.
        String arrayString = "array(\"threshold\"=>66,\"email\"=>\"alerts@mail.example\",\"pointid\"=>\"143914\",\"meter_type\"=>\" Dual Fuel\",\"operator\"=>\"less\",\"rule_number\"=>1),array(\"threshold\"=>5,\"email\"=>\"alerts@mail.example\",\"pointid\"=>\"143900,169344\",\"meter_type\"=>\" General Purpose\",\"operator\"=>\"greater\",\"rule_number\"=>2)";
        List test = PhpTransform.parseArray(arrayString);
        HashMap map = (HashMap)test.get(0);
        System.out.println(map.get("meter_type"));
    }
}
