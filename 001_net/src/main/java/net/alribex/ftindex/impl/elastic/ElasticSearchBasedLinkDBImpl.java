/*
 * Keeps a link database of URL "trees" in Elasticsearch, caching them in memory. Each tree is a
 * root URL with a flat set of originator (child) URLs, group IDs, a timestamp range and a terminus
 * flag. Adds arrive either synchronously or through a queue drained by a background thread. Both
 * paths end in the synchronized addTree, which merges trees that share URLs and maps every URL to
 * its tree. Every UPDATE_EVERY adds, changed and absorbed trees are snapshotted and sent as one
 * bulk request, guarded by a one-permit semaphore. The result of the bulk then marks trees indexed
 * or clean. The searcher and indexer must be set before the first cache miss or flush, and close
 * stops the thread, flushes synchronously, then closes the clients.
 */
package net.alribex.ftindex.impl.elastic;

import gnu.trove.map.TMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.alribex.ftindex.links.LinkDB;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequestBuilder;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.index.query.OrFilterBuilder;
import org.elasticsearch.index.query.TermFilterBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;

/**
 * This class provides the functions to maintain the Link DB of resources.
 *
 */
public class ElasticSearchBasedLinkDBImpl implements LinkDB {

  /**
   * The number of added trees to update the index of tree of URLs on the
   * search engine.
   */
  private static final int UPDATE_EVERY = 3000;

  /**
   * If the number of cached tree becomes beyond the threshold, remove
   * synced trees.
   */
  private static final int COMPACTION_IF_EXCEEDED = 10000;

  private static final Log log = LogFactory.getLog(ElasticSearchBasedLinkDBImpl.class);

  /**
   * From = MAX and To = MIN form an empty range, so merge's min/max keeps the other tree's
   * timestamps: merging [MAX, MIN] with [t, t] gives [t, t].
   */
  private static final long DEFAULT_FROM = Long.MAX_VALUE;
  private static final long DEFAULT_TO = Long.MIN_VALUE;

  private ElasticSearchSearcher searcher;
  private ElasticSearchIndexer indexer;

  /**
   * Holds every URL of a tree, its root and each child, as a key. Several keys therefore point to
   * the same tree object.
   */
  private final TMap<String, ShallowTree> treeOf = new THashMap<String, ShallowTree>();
  /**
   * Trees absorbed into another tree; their index documents are removed by the next bulk.
   */
  private final Set<ShallowTree> deleted = new THashSet<ShallowTree>();
  /**
   * Once false, new adds throw, and the background thread exits the next time its poll comes back
   * empty.
   */
  private final AtomicBoolean enabled = new AtomicBoolean(true);
  private final BlockingQueue<ShallowTree> queue = new LinkedBlockingQueue<ShallowTree>();

  /**
   * Incremented by each addTree. indexedVersion records its value at the last bulk snapshot, so a
   * tree with a higher version changed after that snapshot.
   */
  private long version = 0;
  private long indexedVersion = 0;

  public void setSearcher(ElasticSearchSearcher searcher) {
    this.searcher = searcher;
  }

  public void setIndexer(ElasticSearchIndexer indexer) {
    this.indexer = indexer;
  }

  public ElasticSearchBasedLinkDBImpl() {
    this.treeUpdateThread.start();
  }

  @Override
  public boolean addNode(String uri, Collection<String> groupIds, boolean synchronous) throws IOException {
    final long now = System.currentTimeMillis();
    // from and to are both set to the current time, giving a one-instant range. The group IDs are
    // copied into a new set.
    final ShallowTree tree = new ShallowTree(uri, false, new HashSet<String>(), new HashSet<>(groupIds), now, now);
    return addTree(tree, synchronous);
  }

  @Override
  public boolean addTerminusNode(String uri, boolean synchronous) throws IOException {
    final ShallowTree tree = new ShallowTree(uri, true, new HashSet<String>(), new HashSet<String>(), DEFAULT_FROM, DEFAULT_TO);
    return addTree(tree, synchronous);
  }

  @Override
  public boolean addEdge(String sourceUri, String destinationUri, boolean synchronous) throws IOException {
    // The edge becomes a tree rooted at the destination with the source as its only child, so
    // merging links the two trees.
    final ShallowTree tree = new ShallowTree(destinationUri, false,
            Arrays.asList(sourceUri), new HashSet<String>(), DEFAULT_FROM, DEFAULT_TO);
    return addTree(tree, synchronous);
  }

  private boolean addTree(final ShallowTree tree, boolean synchronous) {
    if (!enabled.get()) {
      throw new IllegalStateException("Already disabled.");
    }
    if (synchronous) {
      return addTree(tree);
    } else {
      try {
        queue.put(tree);
      } catch (InterruptedException ex) {
        log.error("Failed to add new tree", ex);
        throw new RuntimeException(ex);
      }
      // An async add reports true because its merge result is not known yet.
      return true;

    }
  }

  private final Thread treeUpdateThread = new Thread() {
    @Override
    public void run() {
      while (true) {
        final ShallowTree tree;
        try {
          // The one-second timeout lets the loop notice that the DB was disabled. Because it exits
          // only on an empty poll, queued trees are applied before close continues.
          tree = queue.poll(1, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
          log.info("Error during waiting for new trees", ex);
          // An interrupt ends the thread at once and leaves any queued trees unapplied.
          return;
        }
        if (tree == null) {
          if (!enabled.get()) {
            log.info("Tree update thread is terminated.");
            return;
          }
        } else {
          addTree(tree);
        }
      }
    }
  };

  @Override
  public boolean refresh(boolean synchronous) throws IOException {
    return this.bulkUpdateCachedTrees(synchronous);
  }

  protected synchronized boolean addTree(ShallowTree t1) {
    version += 1;
    boolean added = true;
    String k1 = t1.url;
    // Looks in the cache, then the index. If t1's URL already belongs to a tree, the two are
    // merged and the method reports false.
    ShallowTree t2 = getTreeOf(k1);
    if (t2 != null) {
      added = false;
      final ShallowTree t = ShallowTree.merge(t2, t1, version);
      // merge returns whichever tree becomes the parent. If that is not the new tree, the new
      // tree's root is listed for deletion.
      if (!t.url.equals(t1.url)) {
        this.addToDeleteList(t1);
      }
      t1 = t;
    }
    treeOf.put(k1, t1);

    // Each child that roots or belongs to a different tree has that tree folded into t1. All of
    // its keys are re-pointed to t1 and the tree is listed for deletion.
    for (String k2 : t1.childrenAsArray()) {
      t2 = getTreeOf(k2);
      if (t2 == null) {
      } else if (t2 == t1) {
      } else {
        ShallowTree.merge(t1, t2, version);
        for (String k : t2.childrenAsArray()) {
          treeOf.put(k, t1);
        }
        treeOf.put(t2.url, t1);
        this.addToDeleteList(t2);
      }
      treeOf.put(k2, t1);
    }

    // Runs at versions 3000, 6000 and so on. The bulk is asynchronous, so trees still in flight
    // keep updated=true and survive the compaction below.
    if (version % UPDATE_EVERY == 0) {

      this.bulkUpdateCachedTrees(false);

      // values().size() counts map entries, one per URL key, not distinct trees. Compaction drops
      // only entries whose trees are clean and no newer than the last snapshot; those can be
      // reloaded from the index by getTreeOf.
      if (treeOf.values().size() > COMPACTION_IF_EXCEEDED) {
        log.info("Start compaction - Before: " + treeOf.size());

        for (Iterator<Map.Entry<String, ShallowTree>> i = treeOf.entrySet().iterator(); i.hasNext();) {
          final ShallowTree tree = i.next().getValue();
          if (!tree.updated && tree.version <= indexedVersion) {
            i.remove();
          }
        }

        log.info("End compaction - After: " + treeOf.size());

      }

      log.info("Tree update requests in the queue: " + queue.size());

    }
    return added;
  }

  protected ShallowTree getTreeOf(String uri) {
    ShallowTree tree = treeOf.get(uri); // check cache
    if (tree != null) {
      return tree;
    }
    // On a cache miss the tree is fetched from the index and cached under its root and every
    // child, so later lookups of any of its URLs stay local.
    tree = findTreeOf(uri); // search on the search engine
    if (tree == null) {
      return null;
    }

    treeOf.put(tree.url, tree);
    for (String k : tree.childrenAsArray()) {
      treeOf.put(k, tree);
    }
    return tree;
  }

  protected ShallowTree findTreeOf(final String uri) {

    final OrFilterBuilder orFilter = new OrFilterBuilder();
    // Matches a document whose id is the URL (the URL is a root) or whose originatorUrls holds it
    // (the URL is a child).
    orFilter.add(new TermFilterBuilder("_id", uri));
    orFilter.add(new TermFilterBuilder("originatorUrls", uri));

    // Uses the indexer's client with the searcher's index name and type. At most 100 hits are
    // read.
    final SearchRequestBuilder srb = this.indexer.getClient().prepareSearch(new String[]{this.searcher.getIndexName()});
    srb.setTypes(new String[]{this.searcher.getIndexType()});
    srb.setFilter(orFilter);
    srb.setSize(100);

    final SearchResponse res = (SearchResponse) srb.execute().actionGet();
    final SearchHits hits = res.getHits();
    if (hits == null || hits.totalHits() == 0) {
      return null;
    }

    ShallowTree tree = null;
    int treeCount = 0;
    for (SearchHit hit : hits.hits()) {
      final ShallowTree fetched = new ShallowTree(hit);
      // Trees waiting for deletion are skipped, so documents of absorbed trees are not brought
      // back before the bulk removes them.
      if (isDeleted(fetched.url)) {
      } else {
        treeCount++;
        if (tree == null) {
          tree = fetched;
        } else {
          final ShallowTree previous = tree;
          tree = ShallowTree.merge(previous, fetched, version);

          // Of two hits that are merged, the one that does not remain the root is listed for
          // deletion. More than one live hit means the index held overlapping trees.
          if (!tree.url.equals(previous.url)) {
            addToDeleteList(previous);
          } else if (!tree.url.equals(fetched.url)) {
            addToDeleteList(fetched);
          }
        }
      }
    }
    if (treeCount > 1) {
      log.warn("Inconsistency in index - URL: " + uri + " belongs to " + treeCount + " Trees.");
    }

    return tree;
  }

  protected void addToDeleteList(ShallowTree tree) {
    deleted.add(tree);
  }

  // true if a tree with the given URL is waiting for deletion
  private boolean isDeleted(String url) {
    // A linear scan, so the cost grows with the number of pending deletions.
    for (ShallowTree d : deleted) {
      if (d.url.equals(url)) {
        return true;
      }
    }
    return false;
  }

  /**
   * One permit keeps at most one bulk request in flight. It is released in sendBulkRequest,
   * possibly on another thread, which a Semaphore allows.
   */
  private final Semaphore indexing = new Semaphore(1);

  @SuppressWarnings("LeakingThisInConstructor")
  protected boolean bulkUpdateCachedTrees(boolean sync) {

    // A synchronous flush waits for a running bulk. An async one returns true at once when busy,
    // leaving changed trees marked for a later flush.
    if (sync) {
      try {
        indexing.acquire();
      } catch (InterruptedException ex) {
        throw new RuntimeException(ex);
      }
    } else if (!indexing.tryAcquire()) {
      return true;
    }

    // take a snapshot of updated trees; trees changed meanwhile are
    // detected by their version once the update is executed
    final Map<String, ShallowTree> _updated = new HashMap<String, ShallowTree>();
    final Collection<ShallowTree> _deleted = new THashSet<ShallowTree>();
    final BulkRequestBuilder br = this.indexer.getClient().prepareBulk();

    int numDeleted = 0;
    int numNewlyIndexed = 0;
    int numUpdated = 0;
    synchronized (this) {
      try {
        // Refresh on the bulk makes the written documents searchable when it completes, so
        // findTreeOf sees them.
        br.setRefresh(true);

        for (final ShallowTree t : deleted) {
          // A tree that never reached the index has no document to delete.
          if (!t.indexed) {
            continue;
          }
          final DeleteRequestBuilder r = new DeleteRequestBuilder(indexer.getClient());
          r.setIndex(indexer.getWriteIndexName());
          r.setType(indexer.getIndexType());
          r.setId(t.url);
          br.add(r);
          _deleted.add(t);
          numDeleted++;
        }

        for (final Map.Entry<String, ShallowTree> e : treeOf.entrySet()) {
          final ShallowTree t = e.getValue();
          if (!t.updated) {
            continue;
          }
          // Many URL keys share one tree, so each tree is sent only once, keyed by its root URL.
          if (_updated.containsKey(t.url)) {
            continue;
          }

          _updated.put(t.url, t);

          // Indexed trees get a partial document update; new trees are written whole.
          if (t.indexed) {
            final UpdateRequestBuilder r = new UpdateRequestBuilder(indexer.getClient());
            r.setIndex(indexer.getWriteIndexName());
            r.setType(indexer.getIndexType());
            r.setId(t.url);
            r.setDoc(t.toMap());
            br.add(r);
            numUpdated++;
          } else {
            final IndexRequestBuilder r = new IndexRequestBuilder(indexer.getClient());
            r.setIndex(indexer.getWriteIndexName());
            r.setType(indexer.getIndexType());
            r.setId(t.url);
            r.setSource(t.toMap());
            br.add(r);
            numNewlyIndexed++;
          }
        }
        // Marks the snapshot point. sendBulkRequest compares tree versions against it, and the
        // semaphore keeps it from moving until that bulk finishes.
        indexedVersion = version;
      } catch (RuntimeException ex) {
        // The permit is released here because sendBulkRequest, which normally releases it, will
        // not run.
        indexing.release();
        throw ex;
      }
      if (numDeleted == 0 && numNewlyIndexed == 0 && numUpdated == 0) {
        indexing.release();
        return true;
      }

      log.info("Refresh index - new: " + numNewlyIndexed + ", updated: " + numUpdated + ", deleted: " + numDeleted);

      if (sync) {
        // The synchronous send runs while the monitor is held; its own synchronized block
        // re-enters the same lock.
        return sendBulkRequest(br, _deleted, _updated);
      } else {
        new Thread() {
          @Override
          public void run() {
            sendBulkRequest(br, _deleted, _updated);
          }
        }.start();
        return true;
      }
    }

  }

  private boolean sendBulkRequest(final BulkRequestBuilder br, Collection<ShallowTree> deleted, Map<String, ShallowTree> updated) {
    try {
      final long now = System.nanoTime();
      final BulkResponse res;
      try {
        // On a transport failure nothing is marked, so updated trees and queued deletions stay for
        // the next bulk. The permit is still released by the finally block.
        res = (BulkResponse) br.execute().actionGet();
      } catch (Exception ex) {
        log.error("Failed to send bulk update to refresh index.", ex);
        return false;
      }
      log.info("Refresh index - done: " + (System.nanoTime() - now) / 1000000 + " ms.");

      final Set<String> hasError = new HashSet<String>();
      for (BulkItemResponse r : res) {
        if (r.isFailed()) {
          log.error(r.getFailureMessage());
          // Item ids are root URLs, so failures are matched to trees by URL below.
          hasError.add(r.getId());
        }
      }

      synchronized (this) {
        for (Map.Entry<String, ShallowTree> e : updated.entrySet()) {
          final ShallowTree t = e.getValue();
          if (hasError.contains(t.url)) {
            continue;
          }
          t.indexed = true;
          // A tree changed after the snapshot has a higher version and stays updated. Example:
          // snapshot at 3000 and a merge at 3005 leave the tree to be resent.
          if (t.version <= indexedVersion) {
            e.getValue().updated = false;
          }
        }
        // The parameter deleted shadows the field here. Trees sent in this bulk, and unindexed
        // ones, leave the pending list whatever their outcome; indexed trees added after the
        // snapshot remain.
        for (final Iterator<ShallowTree> i = this.deleted.iterator(); i.hasNext();) {
          ShallowTree d = i.next();
          if (!d.indexed) {
            i.remove(); // not found in the search engine.
          } else if (deleted.contains(d)) {
            i.remove();
          } else if (hasError.contains(d.url)) {
            i.remove(); // failed to remove
          }
        }
      }
      // True only when no item in the bulk failed.
      return !res.hasFailures();
    } finally {
      indexing.release();
    }
  }

  @Override
  public void close() throws IOException {
    log.info("Close Link DB ...");

    try {
      log.info("Shut down DB update thread ...");
      // Disabling first makes later adds throw. The join lets the thread drain the queue before
      // the final flush.
      enabled.set(false);
      this.treeUpdateThread.join();
      log.info("Shut down DB update thread - done");
    } catch (InterruptedException ex) {
      log.error("Error during waiting the end of tree update process.", ex);
    }

    log.info("Flush local cache ...");
    // This waits for any bulk in flight, then sends everything still changed before the clients
    // are closed.
    this.bulkUpdateCachedTrees(true);
    log.info("Flush local cache - done");

    log.info("Close clients");
    if (searcher != null) {
      this.searcher.close();
    }
    if (indexer != null) {
      this.indexer.close();
    }
    log.info("Close Link DB - done");
  }

  /**
   * In-memory form of one index document, whose id is url. indexed means a document exists for
   * that id, and updated means changes have not been sent yet.
   */
  protected static class ShallowTree {

    boolean indexed;
    boolean updated;
    long version = 0;
    final String url;
    boolean terminus;
    /**
     * Child URLs are kept space-joined, in the same form as the originatorUrls index field.
     */
    String children;
    int numChildren;
    String groupIds;
    int numGroupId;
    long timestampFrom;
    long timestampTo;

    ShallowTree(String url, boolean terminus, Collection<String> children, Collection<String> groupIds, long tsFrom, long tsTo) {
      this.indexed = false;
      // New trees start unindexed and changed, so the next bulk indexes them.
      this.updated = true;

      this.url = url;
      this.terminus = terminus;
      this.children = createArrayFieldValue(children);
      this.numChildren = children.size();
      this.groupIds = createArrayFieldValue(groupIds);
      this.numGroupId = groupIds.size();
      this.timestampFrom = tsFrom;
      this.timestampTo = tsTo;
      this.version = version;
    }

    ShallowTree(SearchHit hit) {
      // A tree loaded from the index starts indexed and clean. Its fields come from the names
      // written by toMap.
      this.indexed = true;
      this.updated = false;

      this.url = hit.getId();
      Map<String, Object> fields = hit.sourceAsMap();
      this.terminus = (Boolean) fields.get("terminus");
      this.children = (String) fields.get("originatorUrls");
      this.numChildren = childrenAsArray().length;
      this.groupIds = (String) fields.get("groupIds");
      this.numGroupId = groupIdsAsArray().length;
      this.timestampFrom = (Long) fields.get("timestamp_from");
      this.timestampTo = (Long) fields.get("timestamp_to");
      this.version = version;
    }
    private final static String[] EMPTY = new String[]{};

    public String[] childrenAsArray() {
      // An empty string is mapped to EMPTY because "".split(" ") would return one empty element.
      return children.length() > 0 ? children.split(" ") : EMPTY;
    }

    public String[] groupIdsAsArray() {
      return groupIds.length() > 0 ? groupIds.split(" ") : EMPTY;
    }

    /**
     * url is not part of the map because it serves as the document id.
     */
    Map<String, Object> toMap() {
      final Map<String, Object> map = new HashMap<String, Object>();
      map.put("terminus", this.terminus);
      map.put("originatorUrls", this.children);
      map.put("numOriginatorUrls", this.numChildren);
      map.put("groupIds", this.groupIds);
      map.put("numGroupIds", this.numGroupId);
      map.put("timestamp_from", this.timestampFrom);
      map.put("timestamp_to", this.timestampTo);
      return map;
    }

    static String createArrayFieldValue(Collection<String> values) {
      // Null yields an empty string, which the array accessors turn into no elements.
      return values != null ? StringUtils.join(values, " ") : "";
    }

    static ShallowTree merge(ShallowTree t1, ShallowTree t2, long version) {

      Set<String> children, s1;
      children = s1 = new HashSet<String>(Arrays.asList(t1.childrenAsArray()));
      Set<String> children2 = new HashSet<String>(Arrays.asList(t2.childrenAsArray()));

      ShallowTree parent;
      ShallowTree child;

      // Parent choice: the same URL or t1 listing t2 keeps t1; t2 listing t1 keeps t2; otherwise
      // t1 with a warning. Example: t1 "a" with children {b} and t2 "b" with children {c} gives
      // "a" with children {b, c}.
      if (t1.url.equals(t2.url)) {
        parent = t1;
        child = t2;
      } else if (s1.contains(t2.url)) {
        parent = t1;
        child = t2;
      } else if (children2.contains(t1.url)) {
        parent = t2;
        child = t1;
      } else {
        // unexpected case
        log.warn("Cannot merge because there is no common node - "
                + t1.url + ", " + t2.url);
        parent = t1;
        child = t2;
      }

      children = s1;
      // s1 is updated in place, so the union becomes the parent's new child set.
      children.addAll(children2);

      if (parent.url.equals(child.url)) {
        // When both objects share a URL, the merged tree remains indexed if either was, so the
        // next bulk updates the existing document instead of creating it.
        parent.indexed |= child.indexed;
      } else {
        children.add(child.url);
      }

      // Removing the parent's own URL keeps a cycle from listing the root as its own child.
      if (children.remove(parent.url)) {
        // cyclic graph - no need to assign parent as a children
        log.warn("Loop was detected - " + t1.url + " <-> " + t2.url
                + ". Use " + parent.url + " as parent");
      }

      parent.children = createArrayFieldValue(children);
      parent.numChildren = children.size();

      parent.terminus |= child.terminus;

      Set<String> groupIds = new HashSet<String>();
      groupIds.addAll(Arrays.asList(parent.groupIdsAsArray()));
      groupIds.addAll(Arrays.asList(child.groupIdsAsArray()));
      parent.groupIds = createArrayFieldValue(groupIds);
      parent.numGroupId = groupIds.size();

      // The merged range spans both inputs: the lower timestampFrom and the higher timestampTo.
      parent.timestampFrom = parent.timestampFrom < child.timestampFrom ? parent.timestampFrom : child.timestampFrom;
      parent.timestampTo = parent.timestampTo > child.timestampTo ? parent.timestampTo : child.timestampTo;

      // Only the parent is modified and returned, marked changed and stamped with the caller's
      // version so the next bulk sends it.
      parent.updated = true;
      parent.version = version;
      return parent;
    }
  }
}
