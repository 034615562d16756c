/*
 * Runs two commands in a row. First it lists the licences for the product in args[1] by running
 * -view locally, parses each matching record's feature line with LicenseFeature, and prints the
 * fields. Then it sends -activate for args[2] to the server. The one args array feeds the
 * positional values and also the two hooks: getProxy scans it for proxy flags, and getEnvironment
 * takes the store path from args[0]. Activation failure is reported and the program goes on; a
 * listing failure or a feature line missing a required field ends main with the exception.
 */
package com.nordedex.activation.example;

import com.nordedex.activation.FlexLicenseParser;
import com.nordedex.activation.LicenseCommand;
import com.nordedex.activation.LicenseFeature;
import com.nordedex.activation.ProductDescriptor;
import com.nordedex.activation.ProductLicenseParser;
import com.nordedex.activation.ProxySettings;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Does the host application's part: lists a product's licences from the licensing utility, then
 * asks the licence server to activate an activation ID.
 * Arguments: store file, product ID, activation ID, then optional proxy flags
 * (-proxyHost h -proxyPort p [-proxyUserid u -proxyPassword w]).
 */
public class LicenseExample extends LicenseCommand {
    /**
     * Kept whole so both hooks can read it on each run; positional values and proxy flags share
     * it.
     */
    private final String[] args;

    LicenseExample(String[] args) {
        super("stubs/licensing_service", "licensing_util");
        this.args = args;
    }

    /**
     * Parses the whole argument list, positional values included; only recognised proxy flags are
     * taken, and a port with no host gives no proxy arguments.
     */
    protected ProxySettings getProxy() {
        ProxySettings proxy = new ProxySettings();
        proxy.parseArgs(args);
        return proxy;
    }

    protected Map<String, String> getEnvironment() {
        // Made absolute because the path is passed to another process through the environment.
        return Collections.singletonMap("TRUSTED_STORAGE", new File(args[0]).getAbsolutePath());
    }

    public static void main(String[] args) throws Exception {
        LicenseExample command = new LicenseExample(args);
        // The product ID doubles as the descriptor's name and ID, with a null version.
        ProductLicenseParser parser = new ProductLicenseParser(new ProductDescriptor(args[1], args[1], null), false);
        command.execute(new String[] {"-view"}, false, parser);
        for(FlexLicenseParser.LicenseRecord record : parser.getMatchingEntries()) {
            // Throws IllegalArgumentException when ISSUED, START or SIGN is missing, which stops
            // the whole listing.
            LicenseFeature feature = new LicenseFeature(record.getFeatures());
            System.out.println(record.getFulfillmentId() + " (entitlement " + record.getEntitlementId() + "): " + record.getProductName()
                    + (record.isBroken() ? ", broken" : ""));
            // A null expiry means a permanent licence; timeLeft is set only for permanent lines,
            // so expiring ones print no upgrade part.
            System.out.println("  expires " + (feature.expiry == null ? "permanent" : format(feature.expiry)) + ", starts " + format(feature.start)
                    + ", issued " + format(feature.issued) + (feature.timeLeft == null ? "" : ", upgrade " + feature.timeLeft)
                    + ", vendor string \"" + feature.vendorString + "\"");
        }
        try {
            // The true flag adds the server, transport and proxy arguments, so only this call
            // needs the proxy flags from the command line.
            command.execute(new String[] {"-activate", args[2]}, true);
            System.out.println("Activated " + args[2]);
        } catch (DocumentOperationException e) {
            System.out.println("Activating " + args[2] + " failed: " + e.getMessage());
        }
    }

    private static String format(Date date) {
        // Prints dates as year-month-day in the default time zone; a new formatter is made on each
        // call.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
