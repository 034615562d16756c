package com.nordedex.activation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtilities {

    private static boolean windows;
    private static boolean mac;
    private static boolean linux;


    static {
        // Read once at class load. At most one flag is true, and all are false on other systems.
        windows = System.getProperty("os.name").startsWith("Windows");
        mac = System.getProperty("os.name").startsWith("Mac OS");
        linux = System.getProperty("os.name").startsWith("Linux");
    }

    public static boolean isWindows(){
        return windows;
    }

    public static boolean isMac(){
        return mac;
    }

    public static boolean isLinux(){
        return linux;
    }

    public static void copyFile(File sourceFile, File destinationFile) throws IOException {
        long time = System.currentTimeMillis();
        FileInputStream fis = null;
        FileOutputStream fos= null;

        try {
             // Waits out briefly locked source files; a missing source fails at once.
             fis = openWithRetry(sourceFile);

             fos = new FileOutputStream(destinationFile);
             byte[] bytes = new byte[1024];
             int len;

             while((len=fis.read(bytes)) != -1){
                 fos.write(bytes,0,len );
             }

        } finally {
            if (fis != null) fis.close();
            if (fos != null) fos.close();
        }

        // The timing includes any open retries.
        time = System.currentTimeMillis() - time;
        if(time >= 1000){
            // Report copies that took a second or longer
            System.out.println(String.format("Took %,d milliseconds to copy %,d bytes from %s to %s", time, sourceFile.length(), sourceFile, destinationFile));
        }
    }

    /**
     * Opens the file for reading, retrying a few times with a short pause if opening fails
     * while the file exists.
     * @throws FileNotFoundException If the file does not exist or we timed out trying to open it.
     */
    public static FileInputStream openWithRetry(File f) throws FileNotFoundException {
        int attempts = 0;
        while(true) {
            try {
                FileInputStream fis = new FileInputStream(f);
                if(attempts > 0) System.out.println("Succeeded on opening file " + f + " after " + attempts + " attempts.");
                return fis;
            }catch(FileNotFoundException e) {
                if(!f.exists()) throw e; // The file doesn't exist, it'll never get created just because we wait.
                // Post-increment means it gives up on the 12th failed open, after about 11 sleeps
                // of 10 ms.
                if(attempts++ > 10){
                    System.out.println("Failed to open file " + f + " after "+attempts+" attempts. Giving up");
                    e.printStackTrace();
                    throw e;
                }

                System.out.println("Failed to open file " + f + ". Waiting 10 milliseconds and retrying");
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e1) {
                    // don't care but lets try again
                }
            }
        }
    }

    /**
     * Deletes the file or directory, doing up to 20 retries before giving up. It sleeps a short amount of
     * time between later retries.
     *
     * @return true if successful, false if the file still exists after trying to delete it.
     */
    public static boolean deleteWithRetry(File f) {
        // The first two attempts don't wait, the third waits 10 ms and the rest wait 50 ms. At
        // most 10 + 17 × 50 = 860 ms is spent sleeping.
        for(int i = 0; i < 20; i++) {
            if(!f.exists()) {
                if(i > 0) System.out.println("File " + f + " disappeared by itself after " + (i+1) + " attempts to delete it");
                return true;
            }

            // from the third attempt on, wait before trying again; from the fifth, also garbage collect
            if(i > 1) {
                if(i > 3) {
                    // Collecting garbage may release file handles held by unreachable streams,
                    // which can block a delete.
                    System.gc();
                }

                try {
                    if(i == 2) {
                        Thread.sleep(10);
                    }else{
                        Thread.sleep(50);
                    }
                } catch (InterruptedException e) {
                    // stop retrying when interrupted
                    break;
                }
            }

            if(f.isDirectory()) {
                deleteRecursively(f);
            } else {
                f.delete();
            }

            if(!f.exists()) {
                if(i > 0) System.out.println("Deleted " + f + " on attempt " + (i+1));
                return true;
            }else{
                if(i == 0) System.out.println("failed to delete " + f + ". Trying again");
                else if(i == 1) System.out.println("failed to delete " + f + ". Waiting 10ms and trying again");
                else if(i == 2) System.out.println("failed to delete " + f + ". Waiting 50ms and trying again");
                else System.out.println("failed to delete " + f + ". Waiting 50ms, garbage collecting and trying again");
            }

        }

        if(f.exists()) {
            System.out.println("Failed to deleted " + f + " after 20 attempts");
        } else {
            System.out.println("Deleted " + f + " after 20 attempts");
        }
        // Also reached on interrupt, so the result reflects the file's actual state.
        return !f.exists(); // on the last iteration we deleted it so it may have worked
    }


    public static boolean deleteRecursively(File f) {
        String canonicalPath;
        try {
            canonicalPath = f.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Only active with assertions enabled. Refuses canonical paths under four chars, such as
        // "/" or "C:\".
        assert(canonicalPath.length() >= 4) : "shouldn't delete: " + canonicalPath;

        if(f.exists()) {
            File[] children = f.listFiles();
            if(children == null) {
                System.out.println("Can't list files in directory: " + f);
                return false;
            }
            for(File child : children) {
                String childCanonicalPath;
                try {
                    childCanonicalPath = child.getCanonicalPath();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }

                // A child whose canonical path leaves this directory, for instance through a link,
                // aborts the whole delete and leaves f in place.
                if(!childCanonicalPath.startsWith(canonicalPath)) {
                    System.out.println("delete directory is in wrong directory (may have followed a link): " + childCanonicalPath);
                    return false;
                }

                if(child.isDirectory()) {
                    // The result is ignored; a failed child shows up as f.delete() returning
                    // false.
                    deleteRecursively(child);
                } else if(!child.delete()) {
                    System.out.println("Can't delete file " + child);
                }
            }
        }
        // A nonexistent f returns false without a message.
        boolean ok = f.delete();
        if(!ok && f.exists()) {
            System.out.println("Can't delete folder " + f);
        }
        return ok;
    }
}
