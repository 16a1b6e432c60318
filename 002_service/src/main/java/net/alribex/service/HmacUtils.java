/*
 * Signs outgoing HTTP requests with HMAC-SHA1. The signature calculator builds a canonical string
 * from the method, the raw URI and the Base64 body. It signs that string with the caller's secret
 * and adds an Authorization header of the form "MFY <apiKey>:<signature>".
 * createCanonicalRepresentation and computeSignature are public, so the same string and signature
 * can be rebuilt and compared elsewhere.
 */
package net.alribex.service;

import com.ning.http.client.Request;
import com.ning.http.client.RequestBuilderBase;
import com.ning.http.client.SignatureCalculator;
import com.sun.jersey.core.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Hmac utilities
 */
public class HmacUtils {

  /**
   * These are the header name and realm template for an HMAC challenge, and the %s in HEADER_VALUE
   * takes the realm.
   */
  public static final String HEADER_NAME = "WWW-Authenticate";
  public static final String HEADER_VALUE = "Hmac realm=\"%s\"";
  public static final String AUTH_METHOD = "MFY";
  private static final String ALGORITHM = "HmacSHA1";
  private static final Charset UTF_8 = Charset.forName("utf8");
  /**
   * A Mac holds state between init and doFinal, so each thread keeps its own instance. Every Java
   * platform must support HmacSHA1, so the catch branch is not expected to run.
   */
  private static final ThreadLocal<Mac> MAC = new ThreadLocal<Mac>() {
    @Override
    protected Mac initialValue() {
      try {
        return Mac.getInstance(ALGORITHM);
      } catch (NoSuchAlgorithmException e) {
        throw new RuntimeException("Should never happen", e);
      }
    }
  };

  public static SignatureCalculator getSignatureCalculator(final APICredentials credentials) {
    return new SignatureCalculator() {
      public void calculateAndAddSignature(String url,
                                           Request request,
                                           RequestBuilderBase<?> requestBuilder) {
        try {
          final URI requestUri = new URI(request.getUrl());
          final String httpMethod = request.getMethod();
          final byte[] payload;
          // Byte data takes precedence over string data. A string body is encoded with the
          // request's body encoding, which is UTF-8 for POST and PUT builders from
          // AbstractRestClient. A stream body is refused.
          if (request.getByteData() != null) {
            payload = request.getByteData();
          }
          else if (request.getStringData() != null) {
            payload = request.getStringData().getBytes(request.getBodyEncoding());
          }
          else if (request.getStreamData() != null) {
            throw new IllegalArgumentException("Authorization is not supported for stream data");
          }
          else {
            // A request with no body, such as a GET, leaves the entity line out of the canonical
            // string.
            payload = null;
          }
          final String representation = createCanonicalRepresentation(httpMethod, requestUri, payload);
          final String signature = computeSignature(credentials.getSecret(), representation);
          // The resulting header looks like "MFY key123:<base64 signature>", with the API key in
          // clear text before the colon.
          requestBuilder.addHeader("Authorization", AUTH_METHOD + " "
                                                + credentials.getApiKey()
                                                + ":" + signature);
        }
        catch (URISyntaxException e) {
          throw new IllegalArgumentException("Not valid uri: " + url, e);
        }
        catch (UnsupportedEncodingException e) {
          throw new IllegalArgumentException(e);
        }
      }
    };
  }

  /**
   * Creates the canonical representation for:
   * the Http method, the URI, and the body entity
   */
  public static String createCanonicalRepresentation(String httpMethod, URI requestUri, byte[] payload) {
    final StringBuilder canonicalRepresentation = new StringBuilder("");
    // Add Http method
    canonicalRepresentation.append(httpMethod).append("\n");
    // Add URL
    canonicalRepresentation.append(requestUri.getRawPath());
    if (requestUri.getRawQuery() != null) {
      canonicalRepresentation.append('?').append(requestUri.getRawQuery());
    }
    if (requestUri.getRawFragment() != null) {
      canonicalRepresentation.append('#').append(requestUri.getRawFragment());
    }
    // Add entity
    if (payload != null && payload.length > 0) {
      // An empty body is treated like no body, so null and zero-length payloads give the same
      // signature.
      canonicalRepresentation.append("\n");
      canonicalRepresentation.append(new String(Base64.encode(payload), UTF_8));
    }
    return canonicalRepresentation.toString();
  }

  public static String computeSignature(String secret, String representation) {
    try {
      // The key is the UTF-8 bytes of the secret, and calling init on every call resets this
      // thread's Mac for that key. The 20-byte SHA1 digest from doFinal comes back as 28 Base64
      // characters.
      SecretKey secretKey = new SecretKeySpec(secret.getBytes(UTF_8), ALGORITHM);
      Mac mac = MAC.get();
      mac.init(secretKey);
      mac.update(representation.getBytes(UTF_8));
      return new String(Base64.encode(mac.doFinal()), UTF_8);
    }
    catch (InvalidKeyException e) {
      // A key that the Mac rejects becomes an HTTP 500 error.
      throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Returns true only for POST or PUT, in any letter case, with a non-null entity. For example,
   * ("put", x) gives true and ("DELETE", x) gives false.
   */
  public static boolean isEntityRequired(Object entity, String httpMethod) {
    return ("POST".equalsIgnoreCase(httpMethod) || "PUT".equalsIgnoreCase(httpMethod)) && entity != null;
  }
}
