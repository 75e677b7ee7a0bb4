/*
 * Prints the current Unix time, in seconds, to standard output.
 */
package com.symedex.rweber.utils;

public class Test {
    public static void main(String[] args) {
        System.out.println(UnixTimestamp.now());
    }
}
