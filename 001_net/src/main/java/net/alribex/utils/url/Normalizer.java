package net.alribex.utils.url;

/**
 * This class provides normalization of URLs.
 * <p>
 * This class exposes the functionality of the
 * {@link net.alribex.utils.url.UrlUtils#normalize} 
 * functions in an object-oriented manner,
 * where the normalization-specific parameters
 * are statically specified to the object at creation-time,
 * instead of being dynamically specified to each normalize
 * function call.
 * This class offers normalize functions with fewer parameters
 * than the corresponding UrlUtils members,
 * when some parameters are fixed (which is by far
 * the common case for many applications).
 */
public class Normalizer implements UrlUtilsProxyConstants {
	
	static {
		// The native library must be loaded before DEFAULT_RULES is read, because that value comes
		// from a native call.
		JNIModule.load();
		DEFAULT_RULES = UrlUtils.getDefaultNormalizationRules();
	}
	
	/**
	 * Each Normalizer owns exactly one native object through this proxy, and the rules and base
	 * URL live on the native side.
	 */
	private final NormalizerProxy proxy;
	
	/**
     * The default rules.
     * This field is provided for convenience and is a shortcut
     * of {@link UrlUtils#getDefaultNormalizationRules}.
     */
	public static final int DEFAULT_RULES;
	
	/**
     * Constructs an instance of this class and assigns it the specified
     * rules and list of partial key names for session ID
     * removal from query parameters and list of accepted URL schemes.
     *
     * @param rules	The rules this instance will have by default.
	 * @param sessionIdKeyList	A list of
	 *		partial key names for session ID
	 *		removal from query parameters. This list can use *
	 * 		as a wildcard (but only as a wildcard)
	 *		before and/or after each partial key name.
	 *		Each partial key is converted to lowercase before
	 *		comparison to the keys in a URL.
	 * @param acceptableSchemeList	A list of
	 *		accepted schemes in URLs. If an URL is specified with
	 *		another scheme, then the empty URL is returned.
    */
	public Normalizer(int rules, String[] sessionIdKeyList, String[] acceptableSchemeList)	{
		// NormalizerProxy declares its parameters as (rules, acceptableSchemeList,
		// sessionIdKeyList), so this call passes them in that order.
		proxy = new NormalizerProxy(rules, acceptableSchemeList, sessionIdKeyList);
	}
	
	/**
     * Constructs an instance of this class and assigns it the specified
     * rules and list of partial key names for session ID
     * removal from query parameters (without a default list of
     * accepted URL schemes).
     *
     * @param rules	The rules this instance will have by default.
	 * @param sessionIdKeyList	A list of
	 *		partial key names for session ID
	 *		removal from query parameters. This list can use *
	 * 		as a wildcard (but only as a wildcard)
	 *		before and/or after each partial key name.
	 *		Each partial key is converted to lowercase before
	 *		comparison to the keys in a URL.
    */
	public Normalizer(int rules, String[] sessionIdKeyList)	{
		// The second argument of NormalizerProxy(int, String[]) is named acceptableSchemeList
		// there, so a null one (the default schemes) goes before sessionIdKeyList here.
		proxy = new NormalizerProxy(rules, null, sessionIdKeyList);
	}
	
	/**
     * Constructs an instance of this class and assigns it the specified
     * rules (without specifying a list of partial key names for
     * session ID removal from query parameters and
     * without specifying a list of accepted URL schemes).
     *
     * @param rules	The rules this instance will have by default.
	 *		See {@link #setRules} for details.
    */
	public Normalizer(int rules) {
		proxy = new NormalizerProxy(rules);		
	}
	
	/**
	 * Constructs an instance of this class without specifying rules,
	 * a list of partial key names for session ID removal
	 * from query parameters or a list of accepted URL schemes.
     */
	public Normalizer() {
		proxy = new NormalizerProxy();
	}
	
	/**
	 * Gets the rules this Normalizer object will have by default.
	 * 
	 * @return	the rules this Normalizer object will have by default.
	 * 			A rules bit set is returned to indicate which rules are enabled.
	 */
	public int getRules() {
		return proxy.getRules(); 
	}
	
	/**
	 * Sets the rules this Normalizer object will have by default.
	 * 
     * @param rules the rules this Normalizer object will have by default.
	 */
	public void setRules(int rules) {
		proxy.setRules(rules);
	}
	
	/**
	 * Enables or disables the specified rules
	 * for this Normalizer object.
	 * 
     * @param rules	The rules to enable or disable. A rules bit set
	 *	can be specified to apply the same action on several rules.
	 * 
     * @param enable TRUE to enable; FALSE to disable.
	 */
	public void setRules(int rules, boolean enable) {
		proxy.setRules(rules, enable);
	}
	
	/**
     * Sets the base URL on which a subsequent
     * single-parameter normalize function call
     * will operate on.
     * The base URL must not be relative.
     *
     * @param baseUrl the base URL.
     * 
     * @return TRUE if base URL was a valid URL; FALSE otherwise.
     */
	public boolean setBaseUrl(String baseUrl) {
		// A null base URL is rejected in Java rather than passed to native code.
		if (baseUrl == null)
			throw new NullPointerException("base url is null");
		// The base URL is stored in the native object and is used by later single-URL normalize
		// calls on this instance.
		return proxy.setBaseUrl(baseUrl);
	}
	
	/**
     * Normalizes a part of an URL,
     * which must be relative to the base URL
     * specified by a previous {@link #setBaseUrl}
     * function call.
     *
     * @param part the URL part.
     * 
     * @return the normalized URL.
     * 		If the URL was relative, the normalized URL is also
   	 *		converted to an absolute URL.
     */
	public String normalize(String part) {
		// Resolution uses the base URL from the most recent setBaseUrl call, so sharing one
		// instance between threads mixes up their base URLs.
		if (part == null)
			throw new NullPointerException("url part is null");
		// The result depends on state stored by setBaseUrl, so calling this before setBaseUrl
		// leaves the base undefined from the Java side.
		return proxy.normalize(part);
	}
	
	/**
     * Normalizes a part of an URL,
     * which must be relative to the base URL
     * specified by a previous {@link #setBaseUrl}
     * function call.
     *
     * @param part the URL part.
     * 
     * @param rules	The normalization rules to apply to this URL.
	 *		See {@link #setRules} and
	 *		{@link UrlUtils#normalize} for details.
	 *		These rules override the rules specified into this object.
     * 
     * @return the normalized URL.
     * 		If the URL was relative, the normalized URL is also
   	 *		converted to an absolute URL.
     */
	public String normalize(String part, int rules) {
		// The rules given here apply only to this call, and the stored rules are not changed.
		if (part == null)
			throw new NullPointerException("url part is null");
		return proxy.normalize(part, rules);
	}
	
	/**
     * Normalizes an URL,
     * which may be relative to a base URL.
     *
     * @param baseUrl the base URL.
     * 
     * @param part the URL to normalize.
     * 
     * @return the normalized URL.
     * 		If the URL was relative, the normalized URL is also
   	 *		converted to an absolute URL.
     */
	public String normalize(String baseUrl, String part) {
		// Both arguments must be non-null here, although the static UrlUtils.normalize documents a
		// null base URL as ignored.
		if (baseUrl == null)
			throw new NullPointerException("base url is null");
		if (part == null)
			throw new NullPointerException("url part is null");
		// The explicit base URL here is independent of any base stored by setBaseUrl.
		return proxy.normalize(baseUrl, part);
	}
	
	/**
     * Normalizes an URL,
     * which may be relative to a base URL.
     *
     * @param baseUrl the base URL.
     * 
     * @param part the URL to normalize.
     * 
     * @param rules	The normalization rules to apply to this URL.
	 *		See {@link #setRules} and
	 *		{@link UrlUtils#normalize} for details.
	 *		These rules override the rules specified into this object.
     * 
     * @return the normalized URL.
     * 		If the URL was relative, the normalized URL is also
   	 *		converted to an absolute URL.
     */
	public String normalize(String baseUrl, String part, int rules) {
		// Null is rejected for both arguments, and the rules apply only to this call.
		if (baseUrl == null)
			throw new NullPointerException("base url is null");
		if (part == null)
			throw new NullPointerException("url part is null");
		return proxy.normalize(baseUrl, part, rules);
	}
}
