/*
 * Calls a remote entity-extraction endpoint. extract sends the text as a text/plain body to
 * EXTRACT_PATH, with timeout, minScore and docId as query parameters, and reads the reply as
 * MentionsAndEntities. The request helpers come from AbstractRestJAXBClient, and this class
 * supplies only its base path and the JAXB context for its two result types.
 */
package net.alribex.service.aida;

import javax.xml.bind.JAXBContext;

import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.aida.api.ExtractedEntity;
import net.alribex.service.aida.api.MentionsAndEntities;

public class AIDAServiceClient extends AbstractRestJAXBClient implements AIDAService {

  public static final String BASE_PATH = "/aida";

  public static final String EXTRACT_PATH = "/extract";

  /**
   * Created once for the class and returned by getJAXBContext on every call.
   */
  public final static JAXBContext JAXB_CONTEXT = USE(ExtractedEntity.class,
                                                     MentionsAndEntities.class);

  /**
   * Gets all the entities mentioned in a given text.
   * @return MentionsAndEntities is composed by a list of {@link ExtractedEntity}
   *         and a list of each mention in text.
   */
  @Override
  public MentionsAndEntities extract(String text,
                                     Long timeout,
                                     Double minScore,
                                     String docId) {
    MentionsAndEntities list = doPostAndGetJson(MentionsAndEntities.class,
                    EXTRACT_PATH,
                    query("timeout", timeout),
                    query("minScore", minScore),
                    query("docId", docId),
                    body("text/plain", text));

    return  list != null ? list : null;
  }

  @Override
  protected JAXBContext getJAXBContext() {
    return JAXB_CONTEXT;
  }

  @Override
  protected String baseUri() {
    return BASE_PATH;
  }
}
