/*
 * Graph store of links between string ids, holding nodes with targets, nodes without targets, and
 * edges. Each write takes a forceFlush flag and returns a boolean, and the store is closed through
 * Closeable.
 */
package net.alribex.ftindex.links;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;

public interface LinkDB extends Closeable {
  public boolean addNode(String id, Collection<String> targetIds, boolean forceFlush) throws IOException;

  public boolean addTerminusNode(String id, boolean forceFlush) throws IOException;
  
  public boolean addEdge(String fromKey, String toKey, boolean forceFlush) throws IOException;

  public boolean refresh(boolean forceFlush) throws IOException;

}
