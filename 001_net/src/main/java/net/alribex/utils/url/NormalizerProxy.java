/*
 * Wraps one native normalizer object that holds the rules, the optional scheme and session-key
 * lists, and a base URL. Constructors obtain its address, the other methods pass that address to
 * the native side, and delete or finalization frees it at most once. setBaseUrl must run before
 * the one-argument normalize forms, which resolve against the stored base.
 */
package net.alribex.utils.url;

public class NormalizerProxy {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected NormalizerProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(NormalizerProxy obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and idempotent: the address is zeroed after the first call, and the native delete
   * runs only if this proxy owns the object, so finalize after an explicit delete does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        UrlUtilsProxyJNI.delete_NormalizerProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * The scheme list comes before the session-key list here, the reverse of the order in
   * Normalizer's public constructor.
   */
  public NormalizerProxy(int rules, String[] acceptableSchemeList, String[] sessionIdKeyList) {
    this(UrlUtilsProxyJNI.new_NormalizerProxy__SWIG_0(rules, acceptableSchemeList, sessionIdKeyList), true);
  }

  public NormalizerProxy(int rules, String[] acceptableSchemeList) {
    this(UrlUtilsProxyJNI.new_NormalizerProxy__SWIG_1(rules, acceptableSchemeList), true);
  }

  public NormalizerProxy(int rules) {
    this(UrlUtilsProxyJNI.new_NormalizerProxy__SWIG_2(rules), true);
  }

  public NormalizerProxy() {
    this(UrlUtilsProxyJNI.new_NormalizerProxy__SWIG_3(), true);
  }

  public int getRules() {
    return UrlUtilsProxyJNI.NormalizerProxy_getRules(swigCPtr, this);
  }

  public void setRules(int rules) {
    UrlUtilsProxyJNI.NormalizerProxy_setRules__SWIG_0(swigCPtr, this, rules);
  }

  public void setRules(int rules, boolean enable) {
    UrlUtilsProxyJNI.NormalizerProxy_setRules__SWIG_1(swigCPtr, this, rules, enable);
  }

  /**
   * Returns false when the native side rejects baseUrl as a URL.
   */
  public boolean setBaseUrl(String baseUrl) {
    return UrlUtilsProxyJNI.NormalizerProxy_setBaseUrl(swigCPtr, this, baseUrl);
  }

  public String normalize(String url) {
    return UrlUtilsProxyJNI.NormalizerProxy_normalize__SWIG_0(swigCPtr, this, url);
  }

  public String normalize(String url, int rules) {
    return UrlUtilsProxyJNI.NormalizerProxy_normalize__SWIG_1(swigCPtr, this, url, rules);
  }

  public String normalize(String baseUrl, String url) {
    return UrlUtilsProxyJNI.NormalizerProxy_normalize__SWIG_2(swigCPtr, this, baseUrl, url);
  }

  public String normalize(String baseUrl, String url, int rules) {
    return UrlUtilsProxyJNI.NormalizerProxy_normalize__SWIG_3(swigCPtr, this, baseUrl, url, rules);
  }

}
