/*
 * Checked exception thrown by Indexer's indexDoc and updateDoc. Its constructors mirror
 * Exception's message and cause forms.
 */
package net.alribex.ftindex.indexing;

public class IndexingException extends Exception {
  public IndexingException() {
    super();
  }
  
  public IndexingException(String s) {
    super(s);
  }
  
  public IndexingException(Throwable e) {
    super(e);
  }
  
  public IndexingException(String message, Throwable e) {
    super(message, e);
  }
}
