/*
 * Holds the process-wide debug and environment flags and resolves the server base URL that
 * IMConnection prefixes to every path.
 */
package com.baidu.android.imsdk.internal;

/**
 * SDK-wide settings: the debug flag, the environment and the IM server's address.
 */
public class Constants {

    /**
     * Volatile, so a flag set on one thread is seen by the worker and poll threads.
     */
    private static volatile boolean sDebugMode = false;
    /** 0 online, 1 RD, 2 QA. Every environment talks to the server named by imsdk.server. */
    private static volatile int sEnv = 0;

    public static boolean isDebugMode() {
        return sDebugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    public static void setEnv(int env) {
        sEnv = env;
    }

    /** Base URL of the IM server: the system property imsdk.server, else http://127.0.0.1:8100. */
    public static String getServer() {
        return System.getProperty("imsdk.server", "http://127.0.0.1:8100");
    }
}
