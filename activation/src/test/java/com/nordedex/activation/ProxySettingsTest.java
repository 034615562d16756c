/*
 * Checks ProxySettings: parseArgs picks the proxy flags out of a mixed argument list, and toArgs
 * emits them in a fixed order or rejects incomplete settings. Bad input fails at two stages. A
 * malformed or repeated flag throws IllegalArgumentException while parsing, and an inconsistent
 * combination throws DocumentOperationException only when toArgs is called.
 */
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProxySettingsTest {

    /**
     * Starts from empty settings; non-proxy words such as "-activate" or "x" are passed in too, as
     * they would be from a real command line.
     */
    static ProxySettings parsed(String... args) {
        ProxySettings settings = new ProxySettings();
        settings.parseArgs(args);
        return settings;
    }

    @Test
    void parsedFlagsComeBackInTheUtilitysOrder() throws Exception {
        ProxySettings settings = parsed("-activate", "-proxyPassword", "pw", "-proxyUserid", "u", "-proxyPort", "8080", "-proxyHost", "proxy");
        // Output order is fixed as host, port, user ID, password, whatever order the flags were
        // given in.
        assertArrayEquals(new String[] {"-proxyHost", "proxy", "-proxyPort", "8080", "-proxyUserid", "u", "-proxyPassword", "pw"}, settings.toArgs());
        // A port without a host gives no arguments at all rather than an error.
        assertArrayEquals(new String[0], parsed("-activate", "-proxyPort", "8080").toArgs());
    }

    @Test
    void badFlagsAreRejected() {
        assertEquals("Proxy port was not a number: 80a", assertThrows(IllegalArgumentException.class, () -> parsed("x", "-proxyPort", "80a")).getMessage());
        assertEquals("proxy host set more than once", assertThrows(IllegalArgumentException.class, () -> parsed("x", "-proxyHost", "a", "-proxyHost", "b")).getMessage());
        // A host without a port passes parsing and fails only in toArgs.
        assertEquals("Proxy host is defined but no port", assertThrows(DocumentOperationException.class, () -> parsed("x", "-proxyHost", "a").toArgs()).getMessage());
        // The four-argument constructor skips parsing; a password with a null user ID is also
        // rejected in toArgs.
        assertEquals("Proxy password is defined but no user ID", assertThrows(DocumentOperationException.class, () -> new ProxySettings("a", "1", null, "pw").toArgs()).getMessage());
    }
}
