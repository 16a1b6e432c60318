package net.alribex.service.api;

import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.json.JSONJAXBContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * To be able to include new types.
 */
@Provider
public class CustomJAXBContextResolver implements ContextResolver<JAXBContext> {

  /**
   * A ConcurrentHashMap; concurrent first lookups may each build a context; the last one stored
   * wins.
   */
  Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<Class<?>, JAXBContext>();

  public JAXBContext getContext(Class<?> cls) {
    try {
      JAXBContext ctx = contexts.get(cls);
      if (ctx == null) {
        // Each class gets its own context in Jersey's natural JSON notation.
        ctx = new JSONJAXBContext(JSONConfiguration.natural().build(),
                                  new Class[]{cls});
        contexts.put(cls, ctx);
      }
      return ctx;
    }
    catch (JAXBException ex) {
      throw new RuntimeException(ex);
    }
  }
}
