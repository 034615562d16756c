package com.nordedex.geneious.publicapi.utilities;

/**
 * Stand-in for the host application's class of the same name, which no registry serves. Tells
 * which operating system this JVM runs on, from the os.name and os.arch properties.
 */
public class SystemUtilities {

    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    public static boolean isMac() {
        return System.getProperty("os.name").startsWith("Mac OS");
    }

    public static boolean isLinux() {
        return System.getProperty("os.name").startsWith("Linux");
    }

    /**
     * On Windows a 32-bit JVM reports a 32-bit os.arch even on a 64-bit system, so the processor
     * architecture variables are read there instead.
     */
    public static boolean is64BitOS() {
        if(isWindows()) {
            return is64BitProcessor(System.getenv("PROCESSOR_ARCHITECTURE")) || is64BitProcessor(System.getenv("PROCESSOR_ARCHITEW6432"));
        }
        return System.getProperty("os.arch").contains("64");
    }

    private static boolean is64BitProcessor(String architecture) {
        return architecture != null && architecture.contains("64");
    }
}
