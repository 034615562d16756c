/*
 * Parses one whitespace-separated license feature line into dates, a vendor string, a signature
 * and upgrade data. The constructor splits the line with splitLine, which keeps a quoted value
 * containing spaces as one token. It then reads fixed positions, and reads NAME=value fields
 * through findField. Dates pass through parseExpiryDate, and the version token feeds
 * getUpgradeStatus and computeVersionDate, which compare against the UpgradeWindows cutoffs.
 */
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FlexnetFeatureLine {
    public final String featureName;
    public final String upgradeStatus;
    public final Date expiryDate;
    public final Date issuedDate;
    public final String signature;
    public final String vendorString;
    public final Date startDate;
    public final Date versionDate;

    public FlexnetFeatureLine(String line) throws ParseException {
        // Index 1 is the feature name, 3 the version token and 4 the expiry, so a line with fewer
        // than five tokens throws IndexOutOfBoundsException.
        List<String> bits = splitLine(Pattern.compile("\\s+"), line);
        this.featureName = bits.get(1);
        // The stored expiry is the day after the written one, and "permanent" gives null; only a
        // null expiry gets an upgrade status below.
        expiryDate = parseExpiryDate(bits.get(4), true);
        issuedDate = parseExpiryDate(findField(bits, "ISSUED", true), false);
        startDate = parseExpiryDate(findField(bits, "START", true), false);
        String versionToken  = getVersionToken(bits);
        upgradeStatus = expiryDate == null ? getUpgradeStatus(startDate, versionToken) : null;
        versionDate = computeVersionDate(startDate, versionToken);
        String vendorQuote = findField(bits, "VENDOR_STRING", false);
        // A missing VENDOR_STRING becomes an empty string, and quotes are stripped only when both
        // ends have one and the value is longer than a single character.
        if(vendorQuote == null) {
            vendorString = "";
        } else if(vendorQuote.length() > 1 && vendorQuote.startsWith("\"") && vendorQuote.endsWith("\"")) {
            vendorString = vendorQuote.substring(1, vendorQuote.length() - 1);
        } else {
            vendorString = vendorQuote;
        }
        // SIGN is required, and its first character is dropped from the stored signature.
        signature = findField(bits, "SIGN", true).substring(1);
    }

    private String getVersionToken(List<String> bits) {
        return bits.get(3);
    }

    /**
     * A date-style token such as "2014.1008" parses to 8 October 2014; with a start before the
     * 2012 cutoff that gives category "8". Other tokens are returned unchanged.
     */
    public static String getUpgradeStatus(Date startDate, String versionToken) {
        Date versionDate = parseVersionDate(versionToken);
        if(versionDate != null) {
            return "" + UpgradeWindows.getUpgradeCategory(startDate, versionDate);
        } else {
            return versionToken;
        }
    }

    public static Date computeVersionDate(Date startDate, String versionToken) {
        // Any start on or after the 2012 cutoff yields null, whatever the token.
        if(!startDate.before(UpgradeWindows.getCutoffDate2012())) {
            return null;
        }
        return parseVersionDate(versionToken);
    }

    private static Date parseVersionDate(String versionToken) {
        // Only a token whose fifth character is a dot counts as a date, and any other token
        // returns null. A dotted token that fails yyyy.MMdd throws IllegalStateException.
        if(versionToken.length() > 4 && '.' == versionToken.charAt(4)) {
            try {
                return versionDateFormat().parse(versionToken);
            } catch (ParseException e) {
                throw new IllegalStateException("Not a valid version: " + versionToken, e);
            }
        }
        return null;
    }

    public Date getVersionDate() {
        return versionDate;
    }

    private static String findField(List<String> bits, String fieldName, boolean required) {
        // The search starts at index 6, which skips the positional tokens, and the first
        // NAME=value match wins.
        for(int i = 6; i < bits.size(); i++) {
            String bit = bits.get(i);
            if(bit.startsWith(fieldName + "=")) {
                return bit.substring(fieldName.length() + 1);
            }
        }
        if(required) {
            throw new IllegalArgumentException("No " + fieldName + " in feature");
        }
        return null;
    }

    /** If inclusiveEnd is true, a day is added.
     */
    public static Date parseExpiryDate(String dateString, boolean inclusiveEnd) throws ParseException {
        if(dateString == null) {
            throw new IllegalStateException("Date cannot be null");
        }
        if("permanent".equals(dateString)) {
            return null;
        }
        // Month names are read in English and the date is taken in the default time zone.
        Date date = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse(dateString);
        // With inclusiveEnd, "01-Jan-2014" becomes midnight on 2 January, so the result is an
        // exclusive bound.
        if(inclusiveEnd) {
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            return calendar.getTime();
        }
        return date;
    }

    private static DateFormat versionDateFormat() {
        return new SimpleDateFormat("yyyy.MMdd");
    }


    private static List<String> splitLine(Pattern pattern, String line) {
        //Will not work for Vendor string if it contains a space - in this case it should be quoted - but what if it is not?
        List<String> pieces = new ArrayList<String>();
        Matcher matcher = pattern.matcher(line);
        int start = 0;
        StringBuilder part = new StringBuilder();
        boolean insideQ = false;
        // A token with an odd number of double quotes opens or closes a quoted run. Inside a run,
        // tokens and the whitespace after them accumulate in part, so VENDOR_STRING="a b" stays
        // one token.
        while (matcher.find()) {
            String thisBit = line.substring(start, matcher.start());
            boolean hasThisBitUnbalancedQuotes = (CharSequenceUtilities.count('"', thisBit) % 2) == 1;
            if(hasThisBitUnbalancedQuotes != insideQ) {
                insideQ = true;
                part.append(thisBit).append(line.substring(matcher.start(), matcher.end()));
            } else {
                pieces.add(part + thisBit);
                insideQ = false;
                part = new StringBuilder();
            }
            start = matcher.end();
        }
        // The text after the last whitespace run is always added, so trailing whitespace yields an
        // empty final token.
        pieces.add(part + line.substring(start));
        return pieces;
    }
}
