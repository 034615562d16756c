/*
 * Parses one license feature line into its dates, name, vendor string and signature. The line is
 * split on whitespace with split, which keeps quoted fields whole. Fields are then read either by
 * position or, from the seventh token on, as NAME=value pairs. Dates use an English "dd-MMM-yyyy"
 * format with "permanent" mapped to null, while the version token uses "yyyy.MMdd".
 */
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseFeature {

    public final Date expiration;
    public final Date issued;
    public final Date start;
    public final Date versionDate;
    public final String signature;
    public final String vendorString;
    public final String featureName;

    /**
     * Positions used: token 1 is the feature name, token 3 the version and token 4 the expiry.
     * ISSUED, START and SIGN must be present or IllegalArgumentException is thrown, while
     * VENDOR_STRING is optional and becomes null. A line with fewer than five tokens fails with an
     * index exception.
     */
    public LicenseFeature(String line) throws ParseException {
        List<String> splitOnSpace  = split(Pattern.compile("\\s+"), line);
        featureName = splitOnSpace.get(1);
        expiration = parseDate(splitOnSpace.get(4));
        issued = parseDate(findValue(splitOnSpace, "ISSUED", true));
        start = parseDate(findValue(splitOnSpace, "START", true));
        versionDate = parseVersionDate(splitOnSpace);
        vendorString = findValue(splitOnSpace, "VENDOR_STRING", false);
        // The first character after "SIGN=" is dropped from the stored signature.
        signature = findValue(splitOnSpace, "SIGN", true).substring(1);
    }

    /**
     * If token 3 is not in "yyyy.MMdd" form, the expiration date is used instead, which may itself
     * be null for a permanent feature.
     */
    private Date parseVersionDate(List<String> splitOnSpace) {
        Date versionDate;
        try {
            versionDate = dateFormat().parse(splitOnSpace.get(3));
        } catch (ParseException ignored) {
            versionDate = expiration;
        }
        return versionDate;
    }

    private static String findValue(List<String> splitOnSpace, String fieldName, boolean shouldFind) {
        // Named values are searched only from index 6, so the positional tokens before it are
        // never mistaken for NAME=value pairs; the first match wins.
        for(int i=6; i < splitOnSpace.size(); i++) {
            String part = splitOnSpace.get(i);
            if(part.startsWith(fieldName + "=")) {
                return part.substring(fieldName.length()+1);
            }
        }
        if(shouldFind) {
            throw new IllegalArgumentException("No "+ fieldName +" in feature");
        } else {
            return null;
        }
    }

    /**
     * The literal "permanent" yields null, meaning no date; any other text must match
     * "dd-MMM-yyyy" with English month names.
     */
    public static Date parseDate(String unparsed) throws ParseException {
        if("permanent".equals(unparsed)) {
            return null;
        }
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse(unparsed);
    }

    /**
     * A new instance is made on each call, since SimpleDateFormat keeps mutable state.
     */
    public static DateFormat dateFormat() {
        return new SimpleDateFormat("yyyy.MMdd");
    }

    /**
     * Splits a string into its constituent parts, ensuring that fields which are delimited by quotes aren't split into pieces.
     * 
     * @param pattern pattern which decides where to split
     * @param input the string to split
     * @return the split string
     */
    public static List<String> split(Pattern pattern, String input) {
        // Tracks whether a quote is still open: a gap between separators with an odd number of
        // quote characters toggles that state. For example, with a whitespace pattern, a "b c" d
        // splits into [a, "b c", d], with the quotes kept. Input with no separator gives a
        // one-element list holding the whole input.
        List<String> split = new ArrayList<String>();
        Matcher m = pattern.matcher(input);
        int previousEnd = 0;
        StringBuilder nextString = new StringBuilder();
        boolean quotesAreOpen = false;
        while(m.find()) {
            String betweenTokens = input.substring(previousEnd, m.start());
            boolean containsOpenQuotes = CharSequenceUtilities.count('"', betweenTokens) % 2 == 1;
            // When the gap opens a quote or stays inside one, the gap and the separator itself are
            // buffered so the quoted field is rebuilt intact; otherwise the buffer plus the gap
            // becomes a token.
            boolean nextTokenInsideQuotes = containsOpenQuotes != quotesAreOpen;
            if(nextTokenInsideQuotes) {
                quotesAreOpen = true;
                nextString.append(betweenTokens).append(input.substring(m.start(), m.end()));
            } else {
                String lastToken = nextString + betweenTokens;
                nextString = new StringBuilder();
                split.add(lastToken);
                quotesAreOpen = false;
            }
            previousEnd = m.end();
        }
        // Whatever follows the last separator, plus any unfinished quoted buffer, becomes the
        // final token.
        split.add(nextString + input.substring(previousEnd));
        return split;
    }
}
