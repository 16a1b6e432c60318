package net.alribex.service.aida;

import net.alribex.service.Service;
import net.alribex.service.aida.api.MentionsAndEntities;

/**
 * Entity extraction service.
 */
public interface AIDAService extends Service {

  /**
   * Gets all the entities mentionned in a given text.
   * @param text the text to extract the entities from.
   * @param timeout of the operation.
   * @param minScore the minimum score an entity should be considered with.
   * @param docId a document id
   * @return MentionsAndEntities is composed by a list of {@link ExtractedEntity}
   *         and a list of each mention in text.
   */
  MentionsAndEntities extract(String text,
                              Long timeout,
                              Double minScore,
                              String docId);
}
