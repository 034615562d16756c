/*
 * Checks that FlexNetInstaller.containsGeneiousRegistration applies the all-files rule: it is true
 * only when every registration file passed in lists the product. It reuses the XML builder from
 * AnchorServiceInstallerTest.
 */
package com.nordedex.activation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class FlexNetInstallerTest {

    @Test
    void registrationMustNameTheProductInEveryFile(@TempDir Path dir) throws Exception {
        File good = AnchorServiceInstallerTest.registration(dir, "good.xml", "geneious");
        File missing = AnchorServiceInstallerTest.registration(dir, "missing.xml", "other");
        assertTrue(FlexNetInstaller.containsGeneiousRegistration(good));
        assertFalse(FlexNetInstaller.containsGeneiousRegistration(missing));
        // The good file alone passes, but pairing it with a file that lacks the product fails.
        assertFalse(FlexNetInstaller.containsGeneiousRegistration(good, missing));
    }
}
