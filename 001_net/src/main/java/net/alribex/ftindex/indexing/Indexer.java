/*
 * Base for index backends. It holds connection and index settings plus the mapping read from the
 * document class, and leaves indexing, updates, refresh and index management to subclasses.
 * Calling initBulkIndexing switches bulk indexing on, and close then sends the pending batch.
 */
package net.alribex.ftindex.indexing;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.ftindex.FTDocument;

public abstract class Indexer implements Closeable {
  
  protected final String[] hosts;
  protected final String clusterName;
  protected final String writeIndexName;
  protected final String readIndexName;
  protected final String indexType;
  protected final Class<? extends FTDocument> documentClass;
  protected final FTDocument.Mapping mapping;
  private int bulkIndexBatchSize = 500;
  private boolean bulkIndexingInitialized = false;
  /**
   * 20 * 1024 * 1024 is 20,971,520 bytes. Because the field is static, it is shared by every
   * Indexer.
   */
  public static int MAX_BATCH_BYTE_SIZE = 20 * 1024 * 1024; // 20 MB default
  protected int currentBulkIndexBatchSizeByte = 0;
  
  public Indexer(String[] hosts, String clusterName, String writeIndexName, String readIndexName,
      String typeId, Class<? extends FTDocument> documentClass) {
    super();
    // Copied so later changes to the caller's array do not alter the hosts. A null array throws
    // NullPointerException.
    this.hosts = Arrays.copyOf(hosts, hosts.length);
    this.clusterName = clusterName;
    this.writeIndexName = writeIndexName;
    this.readIndexName = readIndexName;
    this.indexType = typeId;
    this.documentClass = documentClass;
    Logger.getLogger(this.getClass().getCanonicalName()).log(Level.INFO, "Document class: "+documentClass);
    System.out.println("Document class: "+documentClass);
    // The mapping comes from a throwaway instance, so documentClass needs an accessible
    // no-argument constructor. Any failure aborts construction with RuntimeException.
    try {
      FTDocument document = documentClass.newInstance();
      this.mapping = document.getMapping();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
    
    // Called last in this constructor, so it runs before any subclass field initializers or
    // constructor body.
    this.initIndexer();
  }

  protected abstract void initIndexer();
  
  
  public String getWriteIndexName() {
    return writeIndexName;
  }

  public String getReadIndexName() {
    return readIndexName;
  }

  public String getIndexType() {
    return indexType;
  }

  public Class<? extends FTDocument> getDocumentClass() {
    return documentClass;
  }

  public FTDocument.Mapping getMapping() {
    return mapping;
  }
  
  public int getBulkIndexBatchSize() {
    return bulkIndexBatchSize;
  }

  public void setBulkIndexBatchSize(int bulkIndexBatchSize) {
    this.bulkIndexBatchSize = bulkIndexBatchSize;
  }

  public boolean isBulkIndexingInitialized() {
    return bulkIndexingInitialized;
  }
  
  public abstract void indexDoc(FTDocument ftDocument) throws IndexingException;

  public abstract boolean updateDoc(FTDocument ftDocument, String... fields) throws IndexingException;

  @Override
  public void close() throws IOException {
    // Sends a batch only when initBulkIndexing was called; otherwise close does nothing here.
    if (bulkIndexingInitialized){
      this.sendBulkIndexBatch();
    }
  }
  
  @Deprecated
  public final void terminateIndexer() throws IOException{
    close();
  }

  
  public abstract void refreshIndex();

  /**
   * Only sets the flag; its effect shows when close calls sendBulkIndexBatch.
   */
  public void initBulkIndexing() {
    this.bulkIndexingInitialized = true;
  }

  public abstract void sendBulkIndexBatch();

  public abstract boolean indexExists();

  public abstract void createIndex();

  public abstract void updateIndexDef();

}
