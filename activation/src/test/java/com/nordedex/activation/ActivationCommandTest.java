/*
 * Checks ActivationCommand by running the licensing utility under ../stubs/licensing_service,
 * through a subclass that fixes the proxy and points TRUSTED_STORAGE at a temporary listing file.
 * The listing tests write the shared LISTING from LicenseListParserTest into that file, run -view
 * and -delete through execute, and read the results back through a VendorFeatureFilter. Argument
 * building is checked without starting a process, and the default output listener is fed the
 * canned utility output in LISTENER_CASES. The path constants and assertListenerCases are static
 * so that LicenseCommandTest can check LicenseCommand against exactly the same expectations.
 */
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.BiFunction;

import static org.junit.jupiter.api.Assertions.*;

class ActivationCommandTest {

    /**
     * Expected first element of every built command line: the directory and name given to the
     * constructor, joined with a linux64 folder between them, so "../stubs/licensing_service" plus
     * "licensing_util" gives this path.
     */
    static final String UTILITY = "../stubs/licensing_service/linux64/licensing_util";
    /**
     * Address the command is expected to put after -commServer, and only on server-bound calls.
     */
    static final String SERVER = "http://licensing.vendor.example:80/flexnet/services/ActivationService";

    /**
     * Each case: the first command word, the start of the expected message (null for success),
     * then the utility's output lines.
     */
    static final String[][] LISTENER_CASES = {
            {"-activate", "The connection to the license server or Operations server timed out", "ERROR: flxActAppActivationSend (50032,0,0)"},
            {"-activate", "Unknown error.  Message was: ERROR: flxActAppActivationSend (50009,0,0)", "ERROR: flxActAppActivationSend (50009,0,0)"},
            {"-activate", "Unknown error.  Message was: ERROR: no code", "ERROR: no code"},
            {"-return", "Cannot return borrowed license.", "ERROR: flxActBorrowReturn (0,0,0)"},
            {"-borrow", "Cannot borrow license.", "ERROR: flxActBorrowActivate (0,0,0)"},
            {"-activate", "This license has already been activated the maximum number of times.", "Operations error: 7288 too many"},
            {"-activate", "Invalid activation ID", "Operations error: 7109 unknown"},
            {"-activate", "This license has already expired.", "Operations error: 7343 expired"},
            {"-return", "You cannot release this license because you have already reached your release limit. " + ActivationCommand.RELEASE_RULE, "Operations error: 7466 limit"},
            {"-activate", "This is a floating license.", "Operations error: 7189 floating"},
            {"-activate", "Operations error: 9999 other", "Operations error: 9999 other"},
            {"-activate", "This license has already expired.", "Operations error: 7109 unknown", "Operations error: 7343 expired"},
            {"-activate", "Cannot connect to the operations server.", "Status: 0, Error"},
            {"-activate", "License activated on the server side but not loaded locally.", "Status: 11, Done"},
            {"-activate", null, "Activation SUCCESSFULLY completed", "ERROR: flxActAppActivationSend (50032,0,0)"},
            {"-borrow", null, "FulfillmentID FID_1"},
            {"-activate", "Unknown error", "FulfillmentID FID_1"},
    };

    /**
     * Overrides the two hooks the command reads, so every run gets the proxy "proxy" on port 3128
     * and an environment holding only TRUSTED_STORAGE, set to the path given here.
     */
    static class StandInCommand extends ActivationCommand {
        private final Path store;

        StandInCommand(Path store) {
            super("../stubs/licensing_service", "licensing_util");
            this.store = store;
        }

        protected ProxySettings getProxy() {
            return new ProxySettings("proxy", "3128");
        }

        protected Map<String, String> getEnvironment() {
            return Collections.singletonMap("TRUSTED_STORAGE", store.toString());
        }
    }

    /**
     * Writes a fresh copy of the listing into each test's temporary directory, so a -delete in one
     * test cannot change what another test sees; returns the file's path for StandInCommand.
     */
    static Path store(Path dir) throws Exception {
        return Files.write(dir.resolve("store.txt"), Arrays.asList(LicenseListParserTest.LISTING));
    }

    /**
     * Runs -view with the server flag off and hands the output lines to a filter for the biologics
     * product, then returns that filter so the caller can count its matches.
     */
    static VendorFeatureFilter list(ActivationCommand command) throws Exception {
        VendorFeatureFilter parser = new VendorFeatureFilter(new FeatureIdentity("biologics", "biologics", "1.0"), false);
        command.execute(new String[] {"-view"}, false, parser);
        return parser;
    }

    @Test
    void listsAndDeletesThroughTheUtility(@TempDir Path dir) throws Exception {
        StandInCommand command = new StandInCommand(store(dir));
        // Two matches: the biologics and extras feature lines of FID_1. FID_2's single feature,
        // under product "other", is not counted.
        assertEquals(2, list(command).getMatchingEntries().size());
        command.execute(new String[] {"-delete", "FID_1"}, false);
        assertEquals(0, list(command).getMatchingEntries().size());
        // After FID_1 is gone, a second delete must fail, and the failure is expected to surface
        // as a DocumentOperationException carrying this exact text.
        assertEquals("No matching fulfillment record",
                assertThrows(DocumentOperationException.class, () -> command.execute(new String[] {"-delete", "FID_1"}, false)).getMessage());
    }

    @Test
    void serverBoundCommandIsRefused(@TempDir Path dir) throws Exception {
        StandInCommand command = new StandInCommand(store(dir));
        // The expected text comes from FlexErrorMessages for code 50019, so this test follows that
        // table rather than a fixed string.
        assertEquals(FlexErrorMessages.getErrorMessage(50019),
                assertThrows(DocumentOperationException.class, () -> command.execute(new String[] {"-activate", "ACT-1"}, true)).getMessage());
    }

    @Test
    void serverAndProxyArgumentsOnlyForTheServer(@TempDir Path dir) throws Exception {
        // Only builds arguments and never runs the utility, so the bare temporary directory is
        // enough as the store.
        StandInCommand command = new StandInCommand(dir);
        // With the server flag on, the caller's words come first, then -comm soap, the server
        // address and, last, the proxy flags from getProxy.
        assertArrayEquals(new String[] {UTILITY, "-activate", "ACT-1", "-comm", "soap", "-commServer", SERVER, "-proxyHost", "proxy", "-proxyPort", "3128"},
                command.addCompulsoryArgs(new String[] {"-activate", "ACT-1"}, true));
        // With the flag off, the utility path is the only thing added.
        assertArrayEquals(new String[] {UTILITY, "-view"}, command.addCompulsoryArgs(new String[] {"-view"}, false));
    }

    /**
     * Runs every listener case through messageFor, which feeds a case's lines to a default
     * listener for its first command word and returns the listener's error message.
     */
    static void assertListenerCases(BiFunction<String, String[], String> messageFor) {
        // The cases show precedence rules. When 7109 is followed by 7343, the later "expired"
        // message is the one kept. A success line followed by an ERROR line still counts as
        // success. A FulfillmentID line is success for -borrow but "Unknown error" for -activate.
        for(String[] testCase : LISTENER_CASES) {
            // Drops the command word and the expected message, leaving only the output lines; a
            // case may hold one or several.
            String message = messageFor.apply(testCase[0], Arrays.copyOfRange(testCase, 2, testCase.length));
            if(testCase[1] == null) {
                assertNull(message, Arrays.toString(testCase));
            } else {
                // A prefix match is enough, so a message may carry more text after the expected
                // start.
                assertTrue(message != null && message.startsWith(testCase[1]), Arrays.toString(testCase) + " gave " + message);
            }
        }
    }

    @Test
    void defaultListenerTurnsOutputIntoMessages(@TempDir Path dir) {
        StandInCommand command = new StandInCommand(dir);
        assertListenerCases((first, lines) -> {
            // Each case gets a new listener, so no output from an earlier case can change this
            // case's message.
            ActivationOutputListener listener = command.getDefaultListener(first, false);
            for(String line : lines) {
                listener.stdoutWritten(line);
            }
            return listener.getErrorMessage();
        });
    }
}
