/*
 * Rewrites and extracts the host part of URL strings using plain string splitting rather than a
 * URL parser. Each URL method splits on the first "//", cuts the host off at the first ':' or '/',
 * and then either reverses the host's labels or returns a part of it. Strict mode first passes the
 * string through java.net.URI; if that fails, it logs a warning and returns the input unchanged.
 * Guava's InternetDomainName turns the host into its registrable domain or public suffix, and the
 * "Safe" methods turn every MalformedURLException into a fixed placeholder.
 */
package net.alribex.utils;

import com.google.common.net.InternetDomainName;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HostNameReverser {

    /**
     * Used as the split regex and as the join glue. It has no regex metacharacters, so it matches
     * a literal "//".
     */
    public static String PROTOCOL_DIVIDER = "//";

    private String currentDomainName;
    /**
     * Returned by getDomainPLDSafe whenever the domain cannot be worked out.
     */
    public final static String NULL_DOMAIN = "NULL-DOMAIN";

    // Reverse the labels of a host name

    public static String reverseDomain(String domain) {
        return reverseDomain(domain, false);
    }

    public static String reverseDomain(String domain, boolean onlyTLD) {
        String[] parts = domain.split("\\.");
        if (onlyTLD) {
            return parts[parts.length - 1];
        }
        StringBuilder newDomain = new StringBuilder();
        for (int i = parts.length - 1; i >= 0; i--) {
            newDomain.append(parts[i]);
            if (i >  0) newDomain.append(".");
        }
        return newDomain.toString();
    }

    private static String implode(String[] parts, String glue) {
        StringBuilder str = new StringBuilder();
        for (int i=0; i<parts.length; i++) {
            str.append(parts[i]);
            if((i+1) < parts.length) {
                str.append(glue);
            }
        }
        return str.toString();
    }

    /**
     * If neither ':' nor '/' occurs, both are -1 and the result is -1. If one of them sits at
     * index 0, the other index wins.
     */
    private static int getHostNameDividerPosition(int colonPosition, int slashPosition) {
        // hack against urls starting by a port number (e.g. "203.0.113.2:2323/doc.html") or not (e.g. "203.0.113.2/doc.html")
        if (colonPosition > 0 && slashPosition > 0) return Math.min(slashPosition, colonPosition);
        else return Math.max(slashPosition, colonPosition);
    }

    public static String reverse(String url) throws MalformedURLException {
        return reverse(url, false);
    }

    public static String reverse(String url, boolean strict) throws MalformedURLException {

        if (strict) {
            try {
                URI uri = new URI(url);
                url = uri.toString();
            } catch (URISyntaxException ex) {
                Logger.getLogger(HostNameReverser.class.getName()).log(Level.WARNING, ex.getMessage() + " : " + url , ex);
                return url;
            }
        }

        // In non-strict mode, a null url yields null rather than an exception.
        if (url == null) return null;

        // split protocol from rest (= before 1st //), keeping an empty part when nothing follows
        String[] parts = url.split(PROTOCOL_DIVIDER, -1);

        int firstSlash = -1;
        try {
           firstSlash = parts[1].indexOf("/");
        } catch (IndexOutOfBoundsException ex) {
           throw new MalformedURLException("'" + url + "'" );
        }

        int firstColon = parts[1].indexOf(":");
        int hostNameDivider = getHostNameDividerPosition(firstColon, firstSlash);

        String domain = "";
        String rest = "";

        // A divider of -1 or 0 means there is no port or path to split off, so the whole remainder
        // is treated as the host.
        if (hostNameDivider > 0) {
            domain = parts[1].substring(0, hostNameDivider);
            rest = parts[1].substring(hostNameDivider);
        } else {
            domain = parts[1];
        }

        String reversedDomain = reverseDomain(domain);


        StringBuilder newURLpartBeforeFirstSlash = new StringBuilder();
        newURLpartBeforeFirstSlash.append(reversedDomain);
        newURLpartBeforeFirstSlash.append(rest);

        // replace original second part with reversed hostname + end of original url
        parts[1] = newURLpartBeforeFirstSlash.toString();

        return implode(parts, PROTOCOL_DIVIDER);
    }


    public static String getDomainName(String url, boolean reversed) throws MalformedURLException {
        return getDomainName(url, reversed, false);
    }

    public static String getDomainName(String url, boolean reversed, boolean strict) throws MalformedURLException {

        if (strict) {
            try {
                URI uri = new URI(url);
                url = uri.toString();
            } catch (URISyntaxException ex) {
                Logger.getLogger(HostNameReverser.class.getName()).log(Level.WARNING, ex.getMessage() + " : " + url , ex);
                return url;
            }
        }

        // split protocol from rest (= before 1st //), keeping an empty part when nothing follows
        String[] parts = url.split(PROTOCOL_DIVIDER, -1);

        int firstSlash = -1;
        try {
           firstSlash = parts[1].indexOf("/");
        } catch (IndexOutOfBoundsException ex) {
           throw new MalformedURLException("'" + url + "'" );
        }
        int firstColon = parts[1].indexOf(":");
        int hostNameDivider = getHostNameDividerPosition(firstColon, firstSlash);

        String domain = "";
        String rest = "";

        if (hostNameDivider > 0) {
            domain = parts[1].substring(0, hostNameDivider);
            rest = parts[1].substring(hostNameDivider);
        } else {
            domain = parts[1];
        }

        if (reversed) return reverseDomain(domain);
        else return domain;
    }



    /**
     * Returns only the last host label and does not consult any public suffix list.
     */
    public static String getTLD(String url, boolean strict) throws MalformedURLException {

        if (strict) {
            try {
                URI uri = new URI(url);
                url = uri.toString();
            } catch (URISyntaxException ex) {
                Logger.getLogger(HostNameReverser.class.getName()).log(Level.WARNING, ex.getMessage() + " : " + url , ex);
                return url;
            }
        }

        // split protocol from rest (= before 1st //)
        String[] parts = url.split(PROTOCOL_DIVIDER, -1);

        int firstSlash = -1;
        try {
           firstSlash = parts[1].indexOf("/");
        } catch (IndexOutOfBoundsException ex) {
           throw new MalformedURLException("'" + url + "'" );
        }

        int firstColon = parts[1].indexOf(":");
        int hostNameDivider = getHostNameDividerPosition(firstColon, firstSlash);

        String domain = "";
        String rest = "";

        if (hostNameDivider > 0) {
            domain = parts[1].substring(0, hostNameDivider);
            rest = parts[1].substring(hostNameDivider);
        } else {
            domain = parts[1];
        }

        return reverseDomain(domain, true);
    }


    /**
     * Delegates to InetAddress.getByName, which may do a DNS lookup. An unknown host gives null
     * instead of an exception.
     */
    public static InetAddress resolveDomain(String domainName) {

        try {
            return InetAddress.getByName(domainName);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public static String getTopDomain(String url) throws MalformedURLException {
        try {
            String completeDomain = getDomainName(url, false);
            InternetDomainName domainName = InternetDomainName.from(completeDomain);
            return domainName.topPrivateDomain().name();
        } catch (IllegalArgumentException ex) {
            throw new MalformedURLException( "'" + url + "'" );
        } catch (IllegalStateException ex) {
            throw new MalformedURLException(ex.getLocalizedMessage());
        } catch (Exception ex) {
            throw new MalformedURLException(ex.getLocalizedMessage() + ":'" + url + "'");
        }
    }

    public static String getPublicSuffix(String url) throws MalformedURLException {
        try {
            String completeDomain = getDomainName(url, false);
            InternetDomainName domainName = InternetDomainName.from(completeDomain);
            return domainName.publicSuffix().name();
        } catch (IllegalArgumentException ex) {
            throw new MalformedURLException( "'" + url + "'" );
        } catch (IllegalStateException ex) {
            throw new MalformedURLException("'" + url + "'");
        } catch (Exception ex) {
            throw new MalformedURLException(ex.getLocalizedMessage() + ":'" + url + "'");
        }
    }


    /**
     * "NULL-TLD" is returned when the URL is malformed. If a method fails to link at run time
     * (NoSuchMethodError), the method falls back to the last host label from getTLD, and any
     * MalformedURLException from that fallback is also caught.
     */
    public static String getDomainTLDSafe(String url) {
        String domain = "NULL-TLD";
        try {
            try {
                domain = getPublicSuffix(url);
            } catch (NoSuchMethodError ex) {
                domain = getTLD(url, false);
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(HostNameReverser.class.getName()).log(Level.INFO, ex.getLocalizedMessage());
        }
        return domain;
    }


    public static String getDomainPLDSafe(String url) {
        return getDomainPLDSafe(url, true);
    }

    public static String getDomainPLDSafe(String url, boolean reversed) {

        String domain = NULL_DOMAIN;
        try {
            try {
                domain = getTopDomain(url);
                if (reversed) domain = reverseDomain(domain);
            } catch (NoSuchMethodError ex) {
                domain = getDomainName(url, reversed);
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(HostNameReverser.class.getName()).log(Level.INFO, ex.getLocalizedMessage());
        }

        return domain;
    }


    /**
     * Prints the sample URL with its host reversed to "example.sample-site.www" and its path left
     * as it was.
     */
    public static void main(String[] args) throws MalformedURLException {

        String str = "http://www.sample-site.example/(zkkrixauyuc3qrufp0oxhfqf)/";

        getDomainPLDSafe(str);

        System.out.println(HostNameReverser.reverse(str));
    }

}
