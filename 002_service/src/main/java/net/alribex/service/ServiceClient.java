package net.alribex.service;

/**
 * Defines a service client API, used to call a service like {@link Service}.
 */
public interface ServiceClient {

  /**
   * Path segment that ping targets on REST services.
   */
  public static final String REST_SEARVICE_PING = "_status";

  /**
   * Pings the remote service.
   * @return the ping result.
   */
  boolean ping();

  /**
   * Releases the client's connections; a client sharing an HTTP client with others closes theirs
   * too.
   */
  void close();
}
