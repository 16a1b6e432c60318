package net.alribex.utils.url;

/**
 * This class performs URL normalization and canonicalization.
 * The parameters of the normalization/canonicalization are specified
 * by means of rules.
 * Default rules are used as a starting point and each individual rule
 * be enabled or disabled separately.
 * <p>
 * Additionally, {@link Normalizer} and {@link Canonicalizer} classes 
 * provide specific facilities to setup
 * default parameters and helper methods,
 * and some specific variants of normalize/canonicalize functions.
 * See its documentation for details.
 */
public class UrlUtils extends UrlUtilsProxy implements UrlUtilsProxyConstants	{
	
	/**
	 * The private constructor means this class is used only through its static methods.
	 */
	private UrlUtils() {
	}
	
	/**
	 * Gets the default canonicalization rules.
	 * 
	 * @return	The default canonicalization rules.
	 * 			A rules bit set is returned to indicate which rules are enabled.
	 */
	public static int getDefaultCanonicalizationRules()	{	
		// Every static entry point loads the native library first, because UrlUtils has no static
		// initializer and can be called before Canonicalizer or Normalizer.
		JNIModule.load();
		return UrlUtilsProxy.getDefaultCanonicalizationRules();
	}
	
	/**
	 * Gets the default normalization rules.
	 * 
	 * @return	The default normalization rules.
	 * 			A rules bit set is returned to indicate which rules are enabled.
	 */
	public static int getDefaultNormalizationRules() {
		// The library is loaded first, for the same reason as in the other entry points.
		JNIModule.load();
		return UrlUtilsProxy.getDefaultNormalizationRules();	
	}
		
	/**
     * Canonicalizes a URL using the specified rules
     * and list of partial key names for session ID
     * removal from query parameters.
     * Relative URLs are not supported.
     * User information, if present, is discarded.
     * Except for the port number which is always canonicalized,
     * normalization rules are applied to the URL being processed and
     * the set of applied rules is specified by a rules bit vector.
     *
     * @param url the URL to canonicalize.
     * 
     * @param rules	The canonicalization rules to apply to this URL.
	 * @param sessionIdKeyList	A list of
	 *		partial key names for session ID
	 *		removal from query parameters. This list can use *
	 * 		as a wildcard (but only as a wildcard)
	 *		before and/or after each partial key name.
	 *		Each partial key is converted to lowercase before
	 *		comparison to the keys in a URL. 
     * 
     * @return the canonical URL.
     */
	public static String canonicalize(	String url,
		                              	int rules,
										String[] sessionIdKeyList) {
		// The arguments are passed to native code without null checks, unlike in Canonicalizer.
		JNIModule.load();
		return UrlUtilsProxy.canonicalize(url, rules, sessionIdKeyList);
	}
	
	/**
     * Canonicalizes a URL using the specified rules.
     * Relative URLs are not supported.
     * User information, if present, is discarded.
     * Except for the port number which is always canonicalized,
     * normalization rules are applied to the URL being processed and
     * the set of applied rules is specified by a rules bit vector.
     *
     * @param url the URL to canonicalize.
     * @param rules	The canonicalization rules to apply to this URL.
     * 
     * @return the canonical URL.
     */
	public static String canonicalize(String url, int rules) {
		JNIModule.load();
		return UrlUtilsProxy.canonicalize(url, rules);
	}
	
	/**
     * Canonicalizes a URL using the default rules given by 
     * {@link UrlUtils#getDefaultCanonicalizationRules}.
     * Relative URLs are not supported.
     * User information, if present, is discarded.
     * Except for the port number which is always canonicalized,
     * normalization rules are applied to the URL being processed
     * according to the default rules given by 
     * {@link UrlUtils#getDefaultCanonicalizationRules}
     *
     * @param url the URL to canonicalize.
     * 
     * @return the canonical URL.
     */
	public static String canonicalize(String url) {
		JNIModule.load();
		// This overload uses the native default rules and no session ID key list.
		return UrlUtilsProxy.canonicalize(url);
	}
	
	/**
     * Normalizes a relative URL relative to a base URL,
     * using the specified list of accepted schemes.
     * Normalization rules are applied to the URL being processed
     * and the set of applied rules is specified by a rules bit vector.
     *
     * @param baseUrl the URL to which the normalized URL is relative.
     * If null or empty, this is ignored.
     * 
     * @param url the URL to normalize.
     * 
     * @param acceptableSchemeList	A list of
	 *		accepted schemes in URLs. If an URL is specified with
	 *		another scheme, then the empty URL is returned.
     * 
     * @return the normalized URL.
     */
	public static String normalize(	String baseUrl,
			                     	String url,
									String[] acceptableSchemeList)	{											
		JNIModule.load();
		// A URL whose scheme is not in acceptableSchemeList yields an empty string, not null.
		return UrlUtilsProxy.normalize(baseUrl, url, acceptableSchemeList);
	}
	
	/**
     * Normalizes an URL,
     * which may be relative to a base URL.
     * Normalization rules are applied to the URL being processed
     * according to the default rules given by 
     * {@link UrlUtils#getDefaultNormalizationRules}
     *
     * @param baseUrl the URL to which the normalized URL is relative.
     * If null or empty, this is ignored.
     * 
     * @param url the URL to normalize.
     * 
     * @return the normalized URL.
     */
	public static String normalize(String baseUrl, String url) {
		JNIModule.load();
		// The default normalization rules are used here.
		return UrlUtilsProxy.normalize(baseUrl, url);
	}
	
	/**
     * Normalizes and canonicalizes a relative URL relative to a base URL,
     * using the specified canonicalization rules and list
     * of partial key names for session ID removal from query
     * parameters and the specified list of accepted schemes.
     * Relative URLs are not supported in both base URL
     * and URL to process.
     * User information, if present, is discarded.
     * Except for the port number which is always canonicalized,
     * normalization rules are applied to the URL being processed and
     * the set of applied rules is specified by a rules bit vector.
     * If the baseUrl is null or empty string the normalization is done assuming
     * that a URL is either absolute, begin with "//" or "/" prefixed.  
     * 
     * @param baseUrl the URL to which the normalized URL is relative.
     * If null or empty, this is ignored.
     * 
     * @param url the URL to normalize.
     * 
     * @param rules	The canonicalization rules to apply to this URL.
     * 
     * @param acceptableSchemeList	A list of
	 *		accepted schemes in URLs.
	 *		
	 * @param sessionIdKeyList	A list of
	 *		partial key names for session ID
	 *		removal from query parameters. This list can use *
	 * 		as a wildcard (but only as a wildcard)
	 *		before and/or after each partial key name.
	 *		Each partial key is converted to lowercase before
	 *		comparison to the keys in a URL.
     * 
     * @return the normalized URL.
     */
	public static String normalizeCanonicalize(	String baseUrl,
			                                   	String url,
			                                   	int rules,						
												String[] acceptableSchemeList,
												String[] sessionIdKeyList) {
		JNIModule.load();
		// The argument order is baseUrl, url, rules, schemes, session keys, and it must match the
		// native signature.
		return UrlUtilsProxy.normalizeCanonicalize(
			baseUrl, url, rules, acceptableSchemeList, sessionIdKeyList);
	}
	
	
	/**
     * Normalizes and canonicalizes a relative URL relative to a base URL,
     * using the specified canonicalization rules and the specified list of accepted schemes. Relative URLs are not supported.
     * User information, if present, is discarded.
     * Except for the port number which is always canonicalized,
     * normalization rules are applied to the URL being processed and
     * the set of applied rules is specified by a rules bit vector.
     * If the baseUrl is null or empty string the normalization is done assuming
     * that a URL is either absolute, begin with "//" or "/" prefixed.
     *
     * @param baseUrl the URL to which the normalized URL is relative.
     * If null or empty, this is ignored.
     * 
     * @param url the URL to normalize.
     * 
     * @param rules	The canonicalization rules to apply to this URL.
     * 
     * @param acceptableSchemeList	A list of
	 *		accepted schemes in URLs. If an URL is specified with
	 *		another scheme, an empty URL is returned.
	 *		 
     * @return the normalized URL.
     */
	public static String normalizeCanonicalize(	String baseUrl,
            									String url,
            									int rules,
												String[] acceptableSchemeList) {
		JNIModule.load();
		return UrlUtilsProxy.normalizeCanonicalize(
				baseUrl, url, rules, acceptableSchemeList);
	}

	/**
     * Normalizes and canonicalizes a relative URL relative to a base URL,
     * using the specified canonicalization rules. Relative URLs are not supported.
     * User information, if present, is discarded.
     * Except for the port number which is always canonicalized,
     * normalization rules are applied to the URL being processed and
     * the set of applied rules is specified by a rules bit vector.
     * If the baseUrl is null or empty string the normalization is done assuming
     * that a URL is either absolute, begin with "//" or "/" prefixed.
     *
     * @param baseUrl the URL to which the normalized URL is relative.
     * If null or empty, this is ignored.
     * 
     * @param url the URL to normalize.
     * 
     * @param rules	The canonicalization rules to apply to this URL.
     * 
     * @return the normalized URL.
     */
	public static String normalizeCanonicalize(	String baseUrl,
            									String url,
            									int rules) {
		JNIModule.load();
		return UrlUtilsProxy.normalizeCanonicalize(baseUrl, url, rules);		
	}
	
	/**
     * Normalizes and canonicalizes a relative URL relative to a base URL,
     * using the default rules given by 
     * {@link UrlUtils#getDefaultCanonicalizationRules}
     * and the default list of partial key names for session ID removal from query parameters.
     * Relative URLs are not supported in both base URL
     * and URL to process.
     * User information, if present, is discarded.
     * Except for the port number which is always canonicalized,
     * normalization rules are applied to the URL being processed and
     * the set of applied rules is specified by a rules bit vector.
     * If the baseUrl is null or empty string the normalization is done
     * assuming that a URL is either absolute, begin with "//" or "/" prefixed.
     * 
     * @param baseUrl the URL to which the normalized URL is relative.
     * If null or empty, this is ignored.
     * 
     * @param url the URL to normalize.
     * 
     * @return the normalized URL.
     */
	public static String normalizeCanonicalize(	String baseUrl,
            									String url) {
		JNIModule.load();
		// The default canonicalization rules and the default session ID keys are used here.
		return UrlUtilsProxy.normalizeCanonicalize(baseUrl, url);		
	}

}
