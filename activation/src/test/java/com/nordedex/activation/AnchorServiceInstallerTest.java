/*
 * Checks AnchorServiceInstaller in two ways. It reads publisher registration XML files and reports
 * whether the product is listed in all of them. It also runs the install script found in a given
 * folder. The registration tests build small XML files in a temporary directory with registration,
 * which FlexNetInstallerTest reuses. The install tests run against the folder
 * ../stubs/licensing_service and need the FNP_SERVICE_DIR environment variable set.
 */
package com.nordedex.activation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import static org.junit.jupiter.api.Assertions.*;

class AnchorServiceInstallerTest {

    /**
     * Builds a one-publisher registration file whose single Product element holds the given text,
     * and returns it as a File for the varargs checks.
     */
    static File registration(Path dir, String name, String product) throws Exception {
        return Files.writeString(dir.resolve(name), "<?xml version=\"1.0\"?>\n<Registrations xmlns=\"urn:fnp\"><Publishers><Publisher>"
                + "<Name>nordedex</Name><Products><Product>" + product + "</Product></Products>"
                + "</Publisher></Publishers></Registrations>").toFile();
    }

    @Test
    void registrationMustNameTheProductInEveryFile(@TempDir Path dir) throws Exception {
        File good = registration(dir, "good.xml", "geneious");
        File missing = registration(dir, "missing.xml", "other");
        assertTrue(AnchorServiceInstaller.isNordedexPublished(good));
        assertFalse(AnchorServiceInstaller.isNordedexPublished(missing));
        // Every file passed in must list the product; one file without it makes the whole check
        // false, even when another file has it.
        assertFalse(AnchorServiceInstaller.isNordedexPublished(good, missing));
    }

    @Test
    void installerStandInInstallsTheService() throws Exception {
        // Requires FNP_SERVICE_DIR in the environment. The file is deleted first so the later
        // assertion can only pass if this install created it.
        File installed = new File(System.getenv("FNP_SERVICE_DIR"), "FNPLicensingService");
        Files.deleteIfExists(installed.toPath());
        AnchorServiceInstaller.installService(new File("../stubs/licensing_service"));
        assertTrue(installed.isFile());
    }

    @Test
    void installFailsWithoutTheInstallerOrTheService(@TempDir Path dir) throws Exception {
        // With an empty folder, the first failure is the missing script. Once the script is copied
        // in with its file attributes, the run gets past that check and fails on the missing
        // service instead.
        assertTrue(assertThrows(RuntimeException.class, () -> AnchorServiceInstaller.installService(dir.toFile())).getMessage().endsWith("install_fnp.sh does not exist"));
        Files.copy(Path.of("../stubs/licensing_service/install_fnp.sh"), dir.resolve("install_fnp.sh"), StandardCopyOption.COPY_ATTRIBUTES);
        assertEquals("Unable to locate anchor service to install, please specify correctly on command line",
                assertThrows(RuntimeException.class, () -> AnchorServiceInstaller.installService(dir.toFile())).getMessage());
    }
}
