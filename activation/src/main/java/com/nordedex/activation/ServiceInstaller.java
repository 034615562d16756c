/*
 * Runs an OS-specific installer found under a root folder and waits for it to finish. install
 * picks the command, and runInstaller resolves and checks the executable's path, then runs it
 * through ProcessRunner with that folder as working directory; every failure surfaces as a
 * RuntimeException.
 */
package com.nordedex.activation;

import java.io.File;

/**
 * Installs the fnp service
 */
public class ServiceInstaller {

    /**
     * Provide the root folder where the desired installer is
     */
    public static void install(File rootFolder) {
        runInstaller(installerCommand(), rootFolder);

    }



    private static void runInstaller(String[] installCommand, File rootFolder) {
        //run the installer
        String subDir = "";
        if(FileUtilities.isWindows()){

            // On Windows the installer sits one level down, in root/<platform dir>; elsewhere
            // installPath is the root itself.
            subDir = File.separator + OsSpecificDirectory.getPlatformDirectory();
        }
        String installPath = rootFolder.getPath() + subDir;
        String installCommandPath = installPath+ File.separator+installCommand[0];
        File checkFile = new File(installCommandPath);

        //check that the file exists
        if (!checkFile.exists()){
            throw new RuntimeException("The file " + installCommandPath + " does not exist");
        }
        ProcessRunner runner = new ProcessRunner(installCommand);
        // ProcessRunner keeps this same array, so replacing the first element after construction
        // still changes what runs, now as an absolute path.
        installCommand[0] = new File(installCommandPath).getAbsolutePath();
        runner.setWorkingDirectory(installPath);
        try {
            runner.execute();
        } catch (Exception ex) {
            // Also re-wraps the RuntimeException that execute throws when an output line matched a
            // recognized error.
            throw new RuntimeException(ex);
        }
    }

    private static String[] installerCommand(){
        if (FileUtilities.isWindows()) {
            return new String[]{"installanchorservice.exe", "nordedex", "geneious"};
        }else{
            return new String[] {"install_fnp.sh", OsSpecificDirectory.getPlatformDirectory()+File.separator+"FNPLicensingService"};
        }

    }
}
