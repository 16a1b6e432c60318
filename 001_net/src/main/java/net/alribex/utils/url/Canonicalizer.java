package net.alribex.utils.url;

/**
 * This class provides canonicalization of URLs.
 * <p>
 * This class exposes the functionality of the
 * {@link net.alribex.utils.url.UrlUtils#canonicalize} functions
 * in an object-oriented manner, where the canonicalization-specific
 * parameters are statically specified to the object
 * at creation-time, instead of being dynamically specified
 * to each canonicalize function call. This class offers canonicalize
 * functions with fewer parameters than the corresponding UrlUtils
 * members, when some parameters are fixed (which is by far
 * the common case for many applications).
 */
public class Canonicalizer implements UrlUtilsProxyConstants {

	static {
		// The native library must be loaded before DEFAULT_RULES is read, because that value comes
		// from a native call.
		JNIModule.load();
		DEFAULT_RULES = UrlUtils.getDefaultCanonicalizationRules();
	}
	
	/**
	 * Each Canonicalizer owns exactly one native object through this proxy, and all state such as
	 * the rules lives on the native side.
	 */
	private final CanonicalizerProxy proxy;
	
	/**
     * The default rules.
     * This field is provided for convenience and is a shortcut
     * of {@link UrlUtils#getDefaultCanonicalizationRules}.
     */
	public static final int DEFAULT_RULES;

	/**
     * Constructs an instance of this class and assigns it the specified
     * rules and list of partial key names for session ID
     * removal from query parameters.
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
	public Canonicalizer (int rules, String[] sessionIdKeyList)	{
		// The session ID key list is passed to the native constructor unchanged, so any
		// lowercasing of the keys happens there.
		proxy = new CanonicalizerProxy(rules, sessionIdKeyList);
	}
	
	/**
     * Constructs an instance of this class and assigns it the specified
     * rules (without specifying a list of partial key names for
     * session ID removal from query parameters).
     *
     * @param rules	The rules this instance will have by default.
	 *		See {@link #setRules} for details.
    */
	public Canonicalizer (int rules) {
		proxy = new CanonicalizerProxy(rules);
	}
	
	/**
	 * Constructs an instance of this class without specifying rules
	 * or a list of partial key names for session ID removal
	 * from query parameters.
     */
	public Canonicalizer () {
		proxy = new CanonicalizerProxy();
	}
	
	/**
	 * Gets the rules this Canonicalizer object will have by default.
	 * 
	 * @return	the rules this Canonicalizer object will have by default.
	 * 			A rules bit set is returned to indicate which rules are enabled.
	 */
	public int getRules() {
		return proxy.getRules();		
	}
	
	/**
	 * Sets the rules this Canonicalizer object will have by default.
	 * 
     * @param rules the rules this Canonicalizer object will have by default.
	 */
	public void setRules(int rules) {
		proxy.setRules(rules);
	}
	
	/**
	 * Enables or disables the specified rules
	 * for this Canonicalizer object.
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
     * Canonicalizes a URL.
     * Relative URLs are not supported.
     * User information, if present, is discarded.
     * Except for the port number which is always canonicalized,
     * normalization rules are specified by this object
     * and are applied to the URL being processed.
     *
     * @param url the URL to canonicalize.
     * 
     * @return the canonical URL.
     */
	public String canonicalize(String url) {
		// This check gives a clear Java exception before a null reaches native code, where the
		// behaviour on null is not visible from Java.
		if (url == null)
			throw new NullPointerException("url is null");			
		return proxy.canonicalize(url);
	}
	
	/**
     * Canonicalizes a URL.
     * Relative URLs are not supported.
     * User information, if present, is discarded.
     * Except for the port number which is always canonicalized,
     * normalization rules are specified by this object
     * and are applied to the URL being processed.
     *
     * @param url the URL to canonicalize.
     * 
     * @param rules	The normalization rules to apply to this URL.
	 *		See {@link #setRules} and
	 *		{@link UrlUtils#canonicalize} for details.
	 *		These rules override the rules specified into this object.
     * 
     * @return the canonical URL.
     */
	public String canonicalize(String url, int rules) {
		// Null is rejected here for the same reason as in the one-argument overload, and the rules
		// passed in apply only to this call.
		if (url == null)
			throw new NullPointerException("url is null");	
		// The object's stored rules are not changed by this call.
		return proxy.canonicalize(url, rules);
	}
		
	
}
