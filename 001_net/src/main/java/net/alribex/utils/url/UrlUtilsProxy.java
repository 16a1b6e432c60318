/*
 * Static pass-throughs from the public UrlUtils API to native URL canonicalization and
 * normalization, each overload calling the native entry with the same argument list. None of them
 * loads the library, so UrlUtils calls JNIModule.load first, and a direct caller must do the same
 * or get UnsatisfiedLinkError.
 */
package net.alribex.utils.url;

/**
 * Package-private; UrlUtils extends it and hides each method with one that loads the library
 * first.
 */
class UrlUtilsProxy implements UrlUtilsProxyConstants {
	/**
	 * The result is a bitmask of the flags in UrlUtilsProxyConstants.
	 */
	public static int getDefaultCanonicalizationRules()	{	
		return UrlUtilsProxyJNI.DefaultCanonicalizationRules_get();
	}
	
	public static int getDefaultNormalizationRules() {
		return UrlUtilsProxyJNI.DefaultNormalizationRules_get();	
	}
		
	public static String canonicalize(	String url,
		                              	int rules,
										String[] sessionIdKeyList) {
		return UrlUtilsProxyJNI.canonicalize__SWIG_0(url, rules, sessionIdKeyList);
	}
	
	public static String canonicalize(String url, int rules) {
		return UrlUtilsProxyJNI.canonicalize__SWIG_1(url, rules);
	}
	
	public static String canonicalize(String url) {
		return UrlUtilsProxyJNI.canonicalize__SWIG_2(url);
	}
	
	public static String normalize(	String baseUrl,
			                     	String url,
									String[] acceptableSchemeList)	{											
		return UrlUtilsProxyJNI.normalize__SWIG_0(baseUrl, url, acceptableSchemeList);
	}
	
	public static String normalize(String baseUrl, String url) {
		return UrlUtilsProxyJNI.normalize__SWIG_1(baseUrl, url);
	}
	
	/**
	 * Arguments run base URL, URL, rules, scheme list, session-key list; each shorter overload
	 * below drops arguments from the end.
	 */
	public static String normalizeCanonicalize(	String baseUrl,
			                                   	String url,
			                                   	int rules,						
												String[] acceptableSchemeList,
												String[] sessionIdKeyList) {
		return UrlUtilsProxyJNI.normalizeCanonicalize__SWIG_0(baseUrl, url, rules,
			acceptableSchemeList, sessionIdKeyList);
	}
	
	public static String normalizeCanonicalize(	String baseUrl,
            									String url,
            									int rules,
												String[] acceptableSchemeList) {
		return UrlUtilsProxyJNI.normalizeCanonicalize__SWIG_1(baseUrl, url, rules,
				acceptableSchemeList);
	}
	
	public static String normalizeCanonicalize(	String baseUrl,
            									String url,
            									int rules) {
		return UrlUtilsProxyJNI.normalizeCanonicalize__SWIG_2(baseUrl, url, rules);
	}
	
	public static String normalizeCanonicalize(	String baseUrl,
            									String url) {
		return UrlUtilsProxyJNI.normalizeCanonicalize__SWIG_3(baseUrl, url);
	}
}
