package com.nordedex.activation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class AnchorServiceInstallerTest {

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
        assertFalse(AnchorServiceInstaller.isNordedexPublished(good, missing));
    }
}
