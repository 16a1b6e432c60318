/*
 * Looks up whois records for a domain in two steps. It first queries whois.internic.net, then, if
 * that reply names a "Whois Server:", queries that server as well, and joins both replies into one
 * string. Two client fields and a matcher field are kept per instance and reused on every call,
 * and each connection is closed in a finally block. Network errors are logged as warnings, and
 * whatever text was gathered so far is returned. main times a hundred runs of one lookup.
 */
package net.alribex.utils;

import java.io.IOException;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.whois.WhoisClient;

public class WhoisGetter {

    private static Pattern pattern;
    private Matcher matcher;
    WhoisClient whois = new WhoisClient();
    WhoisClient whois2 = new WhoisClient();
    /**
     * Timing helper used only by main.
     */
    static TrackerNumber tracker = new TrackerNumber();
    private static final String WHOIS_SERVER_PATTERN
            = "Whois Server:\\s(.*)";

    static {
        pattern = Pattern.compile(WHOIS_SERVER_PATTERN);
    }

    /**
     * Returns null only for a null domain. Otherwise the string is empty when the first query
     * fails, and it holds just the first reply when no further server is named or the second query
     * fails.
     */
    public String getWhois(String domainName) {
        if (domainName == null) {
            return null;
        }
        StringBuilder result = new StringBuilder("");
        String whoisServerUrl;

        try {
            // query whois.internic.net
            whois.connect("whois.internic.net");
            // The first connection is disconnected in the finally block.
            String whoisData1 = whois.query("=" + domainName);
            result.append(whoisData1);
            whoisServerUrl = getWhoisServer(whoisData1);
            // getWhoisServer returns an empty string when the reply has no match, and that skips
            // the second query.
            if (!whoisServerUrl.equals("")) {
                //then query the whois server returned by the first query
                String whoisData2 = queryWithWhoisServer(domainName, whoisServerUrl);
                result.append(whoisData2);
            }

        } catch (SocketException ex) {
            Logger.getLogger(WhoisGetter.class.getName()).log(Level.WARNING, ex.getLocalizedMessage(), ex);
        } catch (IOException ex) {
            Logger.getLogger(WhoisGetter.class.getName()).log(Level.WARNING, ex.getLocalizedMessage(), ex);
        } finally {
            // Only the first client is closed here; queryWithWhoisServer closes the second one
            // itself.
            disconnect(whois);
        }
        return result.toString();
    }

    private String queryWithWhoisServer(String domainName, String whoisServer) {
        String result = "";

        try {
            whois2.connect(whoisServer);
            result = whois2.query(domainName);
        } catch (SocketException ex) {
            Logger.getLogger(WhoisGetter.class.getName()).log(Level.WARNING, ex.getLocalizedMessage(), ex);
        } catch (IOException ex) {
            Logger.getLogger(WhoisGetter.class.getName()).log(Level.WARNING, ex.getLocalizedMessage(), ex);
        } finally {
            disconnect(whois2);
        }

        return result;
    }

    /**
     * Skips clients that never connected, for example when connect threw. Close errors are logged
     * rather than rethrown, so the caller's result is still returned.
     */
    private void disconnect(WhoisClient client) {
        if (client.isConnected()) {
            try {
                client.disconnect();
            } catch (IOException ex) {
                Logger.getLogger(WhoisGetter.class.getName()).log(Level.WARNING, ex.getLocalizedMessage(), ex);
            }
        }
    }

    // this method uses regex to parse out the whois server
    private String getWhoisServer(String whois) {
        String result = "";

        matcher = pattern.matcher(whois);

        // If the reply names several servers, each match overwrites the one before, so the last
        // "Whois Server:" line wins. Group 1 is the rest of that line after one whitespace
        // character.
        while (matcher.find()) {
            // we have whois server in the response
            result = matcher.group(1); // get the whois server from the last query results
        }
        return result;
    }

    public static void main(String[] args) {

        WhoisGetter obj = new WhoisGetter();
        for (int i = 0; i < 100; i++) {
            tracker.startTrackerMilis("run");
            obj.getWhois("google.com");
            tracker.endTrackerMilis("run");
            System.out.println("Done");
            System.out.println("counter=" + i);
            System.out.println("-----------------------------------------------------");
        }
        tracker.outProgressAll();
    }

}
