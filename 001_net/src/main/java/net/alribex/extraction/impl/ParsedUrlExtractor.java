/*
 * Splits a resource's key, read as a URL, into protocol, authority, path, top-level and primary
 * domain, file base name and directory. When the reverseHostname parameter is "true", the host
 * name is reversed before parsing, and the TLD and PLD lookups may undo that reversal. A key that
 * java.net.URL cannot parse still gives a result, with "(unknown)" for the components taken from
 * the URL object. Any exception outside that inner parse is reported through setError, and the
 * result is returned with whatever features were added before it.
 */
package net.alribex.extraction.impl;

import java.net.URL;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;
import net.alribex.utils.HostNameReverser;

import org.apache.commons.io.FilenameUtils;
import org.apache.hadoop.conf.Configuration;

/***
 * An {@link Extractor} for obtaining various URL components of parsed webpages
 * in a {@link ResourceVersion}.
 *
 ***/
public class ParsedUrlExtractor extends Extractor {

    /***
     * The domain.
     **/
    final static String DOMAIN_FEATURE = "domain";

    /***
     * The protocol.
     **/
    final static String PROTOCOL_FEATURE = "protocol";

    /***
     * The path.
     **/
    final static String PATH_FEATURE = "path";

    /***
     * The base URL.
     **/
    final static String BASE_URL_FEATURE = "baseUrl";

    /***
     * The base name.
     **/
    final static String BASE_NAME_FEATURE = "baseName";

    /***
     * The primary domain.
     **/
    final static String PLD_FEATURE = "pld";

    /***
     * The top-level-domain.
     **/
    final static String TLD_FEATURE = "tld";

    /**
     * Placeholder stored whenever a component cannot be obtained.
     */
    public final static String UNKNOWN = "(unknown)";

    /**
     * Only the exact string "true" turns reversal on; any other value, or no value, leaves it off.
     */
    final static String REVERSE_HOSTNAME_PARAM = "reverseHostname";

    public ParsedUrlExtractor(String name, Configuration config) {
        super(name, config);
    }

    @Override
    protected void createInputSchema() {
        // The extraction itself reads only the resource key, not this declared column.
        addFeatureToInputSchema("meta", "statusCode",
                String.class);
    }

    @Override
    protected void createOutputSchema() {
        addFeatureToOutputSchema(PROTOCOL_FEATURE, String.class.getName());
        addFeatureToOutputSchema(DOMAIN_FEATURE, String.class.getName());
        addFeatureToOutputSchema(PLD_FEATURE, String.class.getName());
        addFeatureToOutputSchema(TLD_FEATURE, String.class.getName());
        addFeatureToOutputSchema(PATH_FEATURE, String.class.getName());
        addFeatureToOutputSchema(BASE_NAME_FEATURE, String.class.getName());
        addFeatureToOutputSchema(BASE_URL_FEATURE, String.class.getName());

        addExpectedParameter(REVERSE_HOSTNAME_PARAM, String.class.getName());
    }

    @Override
    public boolean withTimeOut() {
        // Runs without the inherited timeout mechanism.
        return false;
    }

    @Override
    public ExtractionResult extract(ResourceVersion resource)
            throws ExtractionException {

        ExtractionResult result = new ExtractionResult(
                this.getOutputSchema());

        boolean reverse = "true".equals(this.getParameter(REVERSE_HOSTNAME_PARAM));

        try {
            String url = resource.getKey().replaceAll("hdfs", "http");
            if (reverse) url = HostNameReverser.reverse(url);

            String protocol = null;
            String authority = null;
            String path = null;

            // Parse failures are swallowed on purpose; the three components stay null and become
            // "(unknown)" below.
            try {
                URL theURL = new URL(url);
                protocol = theURL.getProtocol();
                // The authority keeps any user info and port, e.g. "example.org:8080", so DOMAIN
                // is not a bare host name.
                authority = theURL.getAuthority();
                path = theURL.getPath();
            } catch (Exception ex) {
            }

            result.addFeature(new Feature(PROTOCOL_FEATURE,
                    (protocol != null) ? protocol : UNKNOWN));

            // Domain
            result.addFeature(new Feature(DOMAIN_FEATURE,
                    (authority != null) ? authority : UNKNOWN));

            result.addFeature(new Feature(PATH_FEATURE,
                    (path != null) ? path : UNKNOWN));

            String tld = HostNameReverser.getDomainTLDSafe(url);

            // If the reversed form yields no TLD, the URL is passed through reverse again and the
            // TLD is recomputed; the PLD below uses whichever form the URL ended up in.
            if (reverse && tld.equals("NULL-TLD"))
            {
                url = HostNameReverser.reverse(url);
                tld = HostNameReverser.getDomainTLDSafe(url);
            }

            result.addFeature(new Feature(TLD_FEATURE, tld));

            String pld = HostNameReverser.getDomainPLDSafe(url);
            result.addFeature(new Feature(PLD_FEATURE, pld));

            String baseName = null;
            String basePath = null;

            if (path != null) {
                // For path "/a/b/page.html", getBaseName gives "page" and getPath gives "a/b/",
                // without the leading slash.
                baseName = FilenameUtils.getBaseName(path);
                basePath = FilenameUtils.getPath(path);
            }

            result.addFeature(new Feature(BASE_NAME_FEATURE,
                    (baseName != null) ? baseName : UNKNOWN));
            result.addFeature(new Feature(BASE_URL_FEATURE,
                    (basePath != null) ? basePath : UNKNOWN));

        } catch (Exception ex) {
            // Only the exception message is reported, and the partly filled result is still
            // returned.
            setError(ex.getMessage(), resource);
        }

        return result;
    }
}
