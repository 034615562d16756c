/*
 * Runs the same checks as ActivationCommandTest against LicenseCommand. It uses
 * ProductLicenseParser in place of VendorFeatureFilter, ErrorCodes in place of FlexErrorMessages,
 * and CommandOutputListener as the listener type. The path constants, the listing-file writer and
 * the listener cases are all imported from ActivationCommandTest, so both command classes are held
 * to the same expected command lines and messages.
 */
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import static com.nordedex.activation.ActivationCommandTest.assertListenerCases;
import static com.nordedex.activation.ActivationCommandTest.SERVER;
import static com.nordedex.activation.ActivationCommandTest.UTILITY;
import static com.nordedex.activation.ActivationCommandTest.store;
import static org.junit.jupiter.api.Assertions.*;

class LicenseCommandTest {

    /**
     * Makes every run use the proxy "proxy" on port 3128 and sends only TRUSTED_STORAGE, set to
     * the given path, as the environment.
     */
    static class StandInCommand extends LicenseCommand {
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
     * Lists through -view with the server flag off, collecting the biologics product's records.
     */
    static ProductLicenseParser list(LicenseCommand command) throws Exception {
        ProductLicenseParser parser = new ProductLicenseParser(new ProductDescriptor("Biologics", "biologics", "1.0"), false);
        command.execute(new String[] {"-view"}, false, parser);
        return parser;
    }

    @Test
    void listsAndDeletesThroughTheUtility(@TempDir Path dir) throws Exception {
        StandInCommand command = new StandInCommand(store(dir));
        // FID_1 has two features under biologics; FID_2's feature belongs to "other" and is left
        // out.
        assertEquals(2, list(command).getMatchingEntries().size());
        command.execute(new String[] {"-delete", "FID_1"}, false);
        assertEquals(0, list(command).getMatchingEntries().size());
        // Deleting an ID that is already gone must fail with this exact text.
        assertEquals("No matching fulfillment record",
                assertThrows(DocumentOperationException.class, () -> command.execute(new String[] {"-delete", "FID_1"}, false)).getMessage());
    }

    @Test
    void serverBoundCommandIsRefused(@TempDir Path dir) throws Exception {
        StandInCommand command = new StandInCommand(store(dir));
        // The expected text is read from ErrorCodes for 50019, not written out.
        assertEquals(ErrorCodes.getMessage(50019),
                assertThrows(DocumentOperationException.class, () -> command.execute(new String[] {"-activate", "ACT-1"}, true)).getMessage());
    }

    @Test
    void serverAndProxyArgumentsOnlyForTheServer(@TempDir Path dir) throws Exception {
        // No process runs here, so the bare directory serves as the store.
        StandInCommand command = new StandInCommand(dir);
        // The server-bound form appends -comm soap, the server address and then the proxy flags;
        // the local -view form gets only the utility path in front.
        assertArrayEquals(new String[] {UTILITY, "-activate", "ACT-1", "-comm", "soap", "-commServer", SERVER, "-proxyHost", "proxy", "-proxyPort", "3128"},
                command.addCompulsoryArgs(new String[] {"-activate", "ACT-1"}, true));
        assertArrayEquals(new String[] {UTILITY, "-view"}, command.addCompulsoryArgs(new String[] {"-view"}, false));
    }

    @Test
    void defaultListenerTurnsOutputIntoMessages(@TempDir Path dir) {
        StandInCommand command = new StandInCommand(dir);
        // Each case gets a new listener for its command word, and its lines are written to it one
        // by one before the message is read.
        assertListenerCases((first, lines) -> {
            CommandOutputListener listener = command.getDefaultListener(first, false);
            for(String line : lines) {
                listener.stdoutWritten(line);
            }
            return listener.getErrorMessage();
        });
    }
}
