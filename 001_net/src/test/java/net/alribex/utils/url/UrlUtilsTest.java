/*
 * Each test feeds sample URLs through Canonicalizer, Normalizer or the static UrlUtils calls, with
 * a bitmask of rule flags from UrlUtilsProxyConstants. It compares the exact string returned.
 * Flags are OR-ed together, and NO_RULE leaves the URL as given.
 */
package net.alribex.utils.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The native URL library through UrlUtils, Canonicalizer and Normalizer, one test per rule family.
 */
public class UrlUtilsTest implements UrlUtilsProxyConstants {

	@Test
	public void hostRules() {
		Canonicalizer c = new Canonicalizer();
		// Calls without a mask strip the leading blank, user info, numbered www prefix, trailing
		// dots and the port 80 written as 0080. They also lower the scheme and host and turn the
		// empty path into "/".
		assertEquals("http://example.com/", c.canonicalize(" HTTP://User:Pw@WWW2.Example.COM..:0080"));
		// Only REMOVE_WWW is switched off; the other rules stay on.
		c.setRules(REMOVE_WWW, false);
		// With REMOVE_WWW off, www07 is still cut to www, and the non-default port 8443 is kept.
		assertEquals("https://www.example.com:8443/", c.canonicalize("https://www07.example.com:8443/"));
		assertEquals("http://u@www3.example.com./", c.canonicalize("http://u@www3.example.com./", NO_RULE));
	}

	@Test
	public void reversedHostNames() {
		assertEquals("http://example.com/a", UrlUtils.canonicalize("http://com.example.www/a",
				HOSTNAME_IS_REVERSED | REMOVE_WWW));
		assertEquals("http://com.example.www/a", UrlUtils.canonicalize("http://www.example.com/a",
				OUTPUT_REVERSED_HOSTNAME));
	}

	@Test
	public void pathRules() {
		// Traced: "//" becomes "/", the blank becomes "+", "./" and "x/.." drop out, and
		// DOWNCASE_PATH lowers the escape too, giving %3a.
		assertEquals("http://h.com/a+b/c%3a", UrlUtils.canonicalize("http://h.com//A b/./x/../C%3A",
				WHITESPACE_TO_PLUS | REMOVE_DOUBLE_SLASH | DOWNCASE_PATH));
		assertEquals("http://h.com/a%3A?q=%2F", UrlUtils.canonicalize("http://h.com/a%3a?q=%2f", UPCASE_PERCENT_ENCODING));
		// Only the escapes change case; the letters A and Q stay as they are.
		assertEquals("http://h.com/A%3a?Q=%2f", UrlUtils.canonicalize("http://h.com/A%3A?Q=%2F", DOWNCASE_PERCENT_ENCODING));
	}

	@Test
	public void parameters() {
		String url = "http://h.com/p;b=2;a=3;Token=x;a=1";
		String[] keys = { "tok*" };
		// Token is removed through the pattern tok* despite its capital T, and equal names are
		// ordered by value, a=1 before a=3.
		assertEquals("http://h.com/p;a=1;a=3;b=2", UrlUtils.canonicalize(url,
				SORT_PARAMETERS | REMOVE_SESSIONID_FROM_PARAMETERS, keys));
		// Values of a keep their input order, 3 then 1, and without the session rule token stays,
		// lowered by DOWNCASE_PATH.
		assertEquals("http://h.com/p;a=3;a=1;b=2;token=x", new Canonicalizer(SORT_PARAMETERS
				| PRESERVE_PARAMETER_VALUE_ORDER | DOWNCASE_PATH, keys).canonicalize(url));
	}

	@Test
	public void queries() {
		String url = "http://h.com/?b=2&A=3&a=1&JSESSIONID=x&sid=y";
		// JSESSIONID is removed but sid stays, and sorting puts A before a.
		assertEquals("http://h.com/?A=3&a=1&b=2&sid=y", UrlUtils.canonicalize(url,
				SORT_QUERIES | REMOVE_SESSIONID_FROM_QUERIES));
		// TREAT_SID_AS_SESSIONID makes sid a session id too, and downcasing turns A=3 into a
		// second a, kept before a=1.
		assertEquals("http://h.com/?a=3&a=1&b=2", UrlUtils.canonicalize(url, SORT_QUERIES
				| PRESERVE_QUERY_VALUE_ORDER | DOWNCASE_QUERIES | REMOVE_SESSIONID_FROM_QUERIES | TREAT_SID_AS_SESSIONID));
	}

	@Test
	public void fragment() {
		assertEquals("http://h.com/a", UrlUtils.canonicalize("http://h.com/a#top"));
		assertEquals("http://h.com/a#top", UrlUtils.canonicalize("http://h.com/a#top", NO_RULE));
	}

	@Test
	public void relativeResolution() {
		Normalizer n = new Normalizer();
		assertTrue(n.setBaseUrl("http://a/b/c/d;p?q"));
		assertEquals("http://a/b/g", n.normalize("../g"));
		assertEquals("http://a/b/c/d;p?y", n.normalize("?y"));
		assertEquals("http://a/g", n.normalize("../../../g#s"));
		// The scheme-relative //g/x takes only the scheme from the base.
		assertEquals("http://g/x", n.normalize("http://a/", "//g/x"));
		// Resolves against the base first, then canonicalizes: www goes and the queries are
		// sorted.
		assertEquals("http://a.com/c?a=2&b=1", UrlUtils.normalizeCanonicalize("http://www.a.com/b/", "../c?b=1&a=2"));
	}

	@Test
	public void rejectedUrls() {
		// An ftp link is refused with an empty string unless ftp is passed as an allowed scheme.
		assertEquals("", UrlUtils.normalize("http://a/", "ftp://a/x"));
		assertEquals("ftp://a/x", UrlUtils.normalize(null, "ftp://a/x", new String[] { "ftp" }));
		assertEquals("", new Normalizer(NO_RULE, null, new String[] { "https" }).normalize("http://a/", "x"));
		// A relative base is refused, and canonicalize gives null for a relative URL.
		assertFalse(new Normalizer().setBaseUrl("b/c"));
		assertNull(new Canonicalizer().canonicalize("/relative/path"));
	}

	@Test(expected = NullPointerException.class)
	public void nullUrl() {
		new Canonicalizer().canonicalize(null);
	}
}
