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

/**
 * Parses one whitespace-separated feature line. Positional tokens are 1 name, 3 version and 4
 * expiry. Named KEY=value tokens are searched from index 6.
 */
public class LicenseFeature {
    public final String signature;
    public final Date expiry, start, upgradeDate, issued;
    public final String vendorString;
    public final String featureName;
    public final String timeLeft;

    public LicenseFeature(String line) throws ParseException {
        List<String> tokens = tokenize(Pattern.compile("\\s+"), line);
        featureName = tokens.get(1);
        expiry = parseExpiry(tokens.get(4), true);
        // ISSUED, START and SIGN are required. If any is absent, the constructor throws
        // IllegalArgumentException.
        issued = parseExpiry(findFeatureValue(tokens, "ISSUED", true), false);
        start = parseExpiry(findFeatureValue(tokens, "START", true), false);
        final String version = getVersion(tokens);
        // timeLeft is set only for permanent features, whose expiry is null.
        timeLeft = (expiry != null ) ? null : formatDifference(start, version);
        upgradeDate = parseUpgradeDate(start, version);
        String vendorString = findFeatureValue(tokens, "VENDOR_STRING", false);
        if(vendorString == null) {
            this.vendorString = "";
        }
        else if(vendorString.length() > 1 && vendorString.startsWith("\"") && vendorString.endsWith("\"")) {
            this.vendorString = vendorString.substring(1, vendorString.length() - 1);
        }
        else {
            this.vendorString = vendorString;
        }
        // The first character after "SIGN=" is dropped.
        signature = findFeatureValue(tokens, "SIGN", true).substring(1);
    }

    private String getVersion(List<String> tokens) {
        return tokens.get(3);
    }

    /**
     * @param date the date to compare against. Usually issue or start date
     * @param maybeAReleaseVersion is a string from the license file that might be a version date like '2009.1203' or not
     * @return the version, if the string was a version date or the input string otherwise
     */
    public static String formatDifference(Date date, String maybeAReleaseVersion) {
        Date version = parseVersionDate(maybeAReleaseVersion);
        if (version != null) {
            return ReleaseVersion.versionFor(date, version) + "";
        }
        return maybeAReleaseVersion;
    }

    public static Date parseUpgradeDate(Date start, String maybeAReleaseVersion){
        // Features starting on or after the 2012 cutoff never get an upgrade date.
        if(!start.before(ReleaseVersion.getCutoff2012())) {
            return null;
        }
        return parseVersionDate(maybeAReleaseVersion);
    }

    private static Date parseVersionDate(String maybeAReleaseVersion) {
        // Only text with '.' at index 4 counts as a version date. "2009.1203" gives 3 Dec 2009,
        // while "5" or "uncounted" give null. A dot at index 4 followed by an unparsable date
        // throws IllegalStateException.
        if((maybeAReleaseVersion.length() > 4) && ('.' == maybeAReleaseVersion.charAt(4))) {
            try {
                return versionDateFormat().parse(maybeAReleaseVersion);
            } catch (ParseException e) {
                throw new IllegalStateException("Not a valid version: "+ maybeAReleaseVersion, e);
            }
        }
        return null;
    }

    public Date getUpgradeDate() {
        return upgradeDate;
    }

    private static String findFeatureValue(List<String> tokens, String name, boolean required) {
        // Starting at 6 keeps the positional tokens from matching a name.
        for (int i = 6; i < tokens.size(); i++) {
            String token = tokens.get(i);
            if(token.startsWith(name+"=")) {
                return token.substring(name.length()+1);
            }
        }
        if(required) {
            throw new IllegalArgumentException("No "+name+" in feature");
        }
        else {
            return null;
        }
    }

    /**
     * @param dateString as a string. Format should be DD-MMM-YYYY, e.g. 04-Nov-2004. "permanent" is allowed
     * @param nextDayRule if true then there is an extra day's grace before the expiry date (like most flexnet licenses)
     * @return a date equal to dateString, or null for permanent
     */
    public static Date parseExpiry(String dateString, boolean nextDayRule) throws ParseException {
        if(dateString == null) {
            throw new IllegalStateException("Date cannot be null");
        }
        if("permanent".equals(dateString)) {
            return null;
        }
        // The English locale lets month abbreviations like "Nov" parse whatever the default locale
        // is. With nextDayRule, 04-Nov-2004 becomes midnight 05-Nov-2004 local time.
        final Date date = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse(dateString);
        if(nextDayRule) {
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            return calendar.getTime();
        }
        else {
            return date;
        }
    }

    private static DateFormat versionDateFormat() {
        // A new instance on each call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy.MMdd");
    }

    /**
     * Splits at each match, and joins pieces with unbalanced quotes together with their separators
     * so a quoted value can stay one token. The text after the last match is always added, so a
     * line with no separator yields one token.
     */
    private static List<String> tokenize(Pattern pattern, String line) {
        List<String> results = new ArrayList<String>();
        Matcher matcher = pattern.matcher(line);
        int previousEnd = 0;
        StringBuilder buffer = new StringBuilder();
        boolean insideString = false;
        while(matcher.find()) {
            String match = line.substring(previousEnd, matcher.start());
            boolean newInsideString = CharSequenceUtilities.count('"', match) % 2 == 1;
            if(newInsideString != insideString) {
                insideString = true;
                buffer.append(match).append(line.substring(matcher.start(), matcher.end()));
            }
            else {
                results.add(buffer + match);
                buffer = new StringBuilder();
                insideString = false;
            }
            previousEnd = matcher.end();
        }
        results.add(buffer+line.substring(previousEnd));
        return results;
    }

}
