/*
 * Declares the native entry points that the proxy classes call. Each binds by name to a function
 * in the library that JNIModule loads, so renaming a method or changing its parameter types breaks
 * that binding at its first call.
 */
package net.alribex.utils.url;

class UrlUtilsProxyJNI {
	/**
	 * Each new_ method returns the address of a newly allocated native object, which the proxy
	 * keeps as its handle and later passes to the matching delete_ at most once.
	 */
	public final static native long new_CanonicalizerProxy__SWIG_0(int jarg1, String[] jarg2);

	public final static native long new_CanonicalizerProxy__SWIG_1(int jarg1);

	public final static native long new_CanonicalizerProxy__SWIG_2();

	public final static native void delete_CanonicalizerProxy(long jarg1);

	/**
	 * Instance calls take the handle and the owning proxy; passing the proxy keeps it referenced
	 * for the length of the call.
	 */
	public final static native int CanonicalizerProxy_getRules(
			long jarg1, CanonicalizerProxy jarg1_);

	public final static native void CanonicalizerProxy_setRules__SWIG_0(long jarg1,
			CanonicalizerProxy jarg1_, int jarg2);

	public final static native void CanonicalizerProxy_setRules__SWIG_1(long jarg1,
			CanonicalizerProxy jarg1_, int jarg2, boolean jarg3);

	public final static native String CanonicalizerProxy_canonicalize__SWIG_0(long jarg1,
			CanonicalizerProxy jarg1_, String jarg2);

	public final static native String CanonicalizerProxy_canonicalize__SWIG_1(long jarg1,
			CanonicalizerProxy jarg1_, String jarg2, int jarg3);

	/**
	 * jarg2 is the accepted-scheme list and jarg3 the session-key list, matching the parameter
	 * order of NormalizerProxy.
	 */
	public final static native long new_NormalizerProxy__SWIG_0(int jarg1,
			String[] jarg2, String[] jarg3);

	public final static native long new_NormalizerProxy__SWIG_1(int jarg1,
			String[] jarg2);

	public final static native long new_NormalizerProxy__SWIG_2(int jarg1);

	public final static native long new_NormalizerProxy__SWIG_3();

	public final static native void delete_NormalizerProxy(long jarg1);

	public final static native int NormalizerProxy_getRules(long jarg1,
			NormalizerProxy jarg1_);

	public final static native void NormalizerProxy_setRules__SWIG_0(
			long jarg1, NormalizerProxy jarg1_, int jarg2);

	public final static native void NormalizerProxy_setRules__SWIG_1(
			long jarg1, NormalizerProxy jarg1_, int jarg2, boolean jarg3);

	/**
	 * Stores a base URL inside the native normalizer for the single-URL normalize calls that
	 * follow; false means it was not a valid URL.
	 */
	public final static native boolean NormalizerProxy_setBaseUrl(
			long jarg1, NormalizerProxy jarg1_, String jarg2);

	public final static native String NormalizerProxy_normalize__SWIG_0(
			long jarg1, NormalizerProxy jarg1_, String jarg2);

	public final static native String NormalizerProxy_normalize__SWIG_1(
			long jarg1, NormalizerProxy jarg1_, String jarg2, int jarg3);

	/**
	 * These two forms take a base URL as an argument on each call.
	 */
	public final static native String NormalizerProxy_normalize__SWIG_2(
			long jarg1, NormalizerProxy jarg1_, String jarg2, String jarg3);

	public final static native String NormalizerProxy_normalize__SWIG_3(
			long jarg1, NormalizerProxy jarg1_, String jarg2, String jarg3,
			int jarg4);

	/**
	 * Read the native default rule bitmasks; Canonicalizer, Normalizer and Rules copy them into
	 * static fields when those classes are initialized.
	 */
	public final static native int DefaultCanonicalizationRules_get();

	public final static native int DefaultNormalizationRules_get();

	/**
	 * Stateless forms with no handle: every setting arrives as an argument.
	 */
	public final static native String canonicalize__SWIG_0(String jarg1, int jarg2,
			String[] jarg3);

	public final static native String canonicalize__SWIG_1(String jarg1, int jarg2);

	public final static native String canonicalize__SWIG_2(String jarg1);

	public final static native String normalize__SWIG_0(String jarg1, String jarg2,
			String[] jarg3);

	public final static native String normalize__SWIG_1(String jarg1, String jarg2);

	public final static native String normalizeCanonicalize__SWIG_0(
			String jarg1, String jarg2, int jarg3, String[] jarg4, String[] jarg5);

	public final static native String normalizeCanonicalize__SWIG_1(
			String jarg1, String jarg2, int jarg3, String[] jarg4);

	public final static native String normalizeCanonicalize__SWIG_2(
			String jarg1, String jarg2, int jarg3);

	public final static native String normalizeCanonicalize__SWIG_3(
			String jarg1, String jarg2);
}
