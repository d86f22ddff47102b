package com.torravio.util;

/**
 * Program output: normal lines go to System.out and errors to System.err, which the window routes
 * into its console (see SwingUtils.setupOutput).
 */
public final class Debug {

    private Debug() {
    }

    public static void info(String message) {
        System.out.println(message);
    }

    public static void error(String message) {
        System.err.println(message);
    }

    public static void error(Throwable t) {
        t.printStackTrace();
    }
}
