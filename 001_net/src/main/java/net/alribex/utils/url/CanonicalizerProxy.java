/*
 * Wraps one native canonicalizer object behind a Java handle: each constructor has the native side
 * allocate it and keeps the returned address, the other methods pass that address to the matching
 * native call, and delete or finalization frees it at most once.
 */
package net.alribex.utils.url;

public class CanonicalizerProxy {
  private long swigCPtr;
  /**
   * True only when this proxy must free the native object; delete clears it before the native
   * delete runs, so a second delete cannot free the object again.
   */
  protected boolean swigCMemOwn;

  protected CanonicalizerProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CanonicalizerProxy obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        UrlUtilsProxyJNI.delete_CanonicalizerProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public CanonicalizerProxy(int rules, String[] sessionIdKeyList) {
    this(UrlUtilsProxyJNI.new_CanonicalizerProxy__SWIG_0(rules, sessionIdKeyList), true);
  }

  public CanonicalizerProxy(int rules) {
    this(UrlUtilsProxyJNI.new_CanonicalizerProxy__SWIG_1(rules), true);
  }

  public CanonicalizerProxy() {
    this(UrlUtilsProxyJNI.new_CanonicalizerProxy__SWIG_2(), true);
  }

  /**
   * The proxy itself is passed along with its address, which keeps it referenced for the length of
   * the native call.
   */
  public int getRules() {
    return UrlUtilsProxyJNI.CanonicalizerProxy_getRules(swigCPtr, this);
  }

  public void setRules(int rules) {
    UrlUtilsProxyJNI.CanonicalizerProxy_setRules__SWIG_0(swigCPtr, this, rules);
  }

  public void setRules(int rules, boolean enable) {
    UrlUtilsProxyJNI.CanonicalizerProxy_setRules__SWIG_1(swigCPtr, this, rules, enable);
  }

  public String canonicalize(String url) {
    return UrlUtilsProxyJNI.CanonicalizerProxy_canonicalize__SWIG_0(swigCPtr, this, url);
  }

  public String canonicalize(String url, int rules) {
    return UrlUtilsProxyJNI.CanonicalizerProxy_canonicalize__SWIG_1(swigCPtr, this, url, rules);
  }

}
