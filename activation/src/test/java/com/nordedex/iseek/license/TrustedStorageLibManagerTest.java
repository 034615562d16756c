/*
 * Checks TrustedStorageLibManager's copier and remover. Both read the files in
 * native_libs/<platform> under a work directory and act on files with the same names directly in
 * that work directory. The copier brings files across and the remover deletes the matching names.
 * Names starting with a dot are left alone in both directions.
 */
package com.nordedex.iseek.license;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class TrustedStorageLibManagerTest {

    /**
     * Creates native_libs/linux64 with two libraries and a dot-file, and returns that folder.
     */
    static Path libs(Path work) throws Exception {
        Path libs = Files.createDirectories(work.resolve("native_libs").resolve("linux64"));
        Files.writeString(libs.resolve("a.so"), "library a");
        Files.writeString(libs.resolve("b.so"), "library b");
        Files.writeString(libs.resolve(".hidden"), "hidden");
        return libs;
    }

    @Test
    void copierCopiesVisibleFilesOfAnotherSize(@TempDir Path work) throws Exception {
        libs(work);
        // "other 123" and "library b" are both 9 bytes, so the copier treats b.so as already
        // present and leaves it; a.so is missing, so it is copied.
        Files.writeString(work.resolve("b.so"), "other 123");
        TrustedStorageLibManager.getCopier(work.toString(), "linux64").manageTrustedStorageLibs();
        assertEquals("library a", Files.readString(work.resolve("a.so")));
        assertEquals("other 123", Files.readString(work.resolve("b.so")));
        // The dot-file in the library folder is not copied.
        assertFalse(Files.exists(work.resolve(".hidden")));
    }

    @Test
    void removerDeletesOnlyTheLibrariesNames(@TempDir Path work) throws Exception {
        libs(work);
        Files.writeString(work.resolve("a.so"), "library a");
        Files.writeString(work.resolve("keep.txt"), "keep");
        Files.writeString(work.resolve(".hidden"), "hidden");
        TrustedStorageLibManager.getRemover(work.toString(), "linux64").manageTrustedStorageLibs();
        assertFalse(Files.exists(work.resolve("a.so")));
        assertTrue(Files.exists(work.resolve("keep.txt")));
        assertTrue(Files.exists(work.resolve(".hidden")));
    }

    @Test
    void missingLibraryFolderDoesNothingOffWindows(@TempDir Path work) throws Exception {
        // With no native_libs folder, the copier runs without error and writes nothing, so the
        // empty work directory stays empty.
        TrustedStorageLibManager.getCopier(work.toString(), "linux64").manageTrustedStorageLibs();
        try(var files = Files.list(work)) {
            assertEquals(0, files.count());
        }
    }
}
