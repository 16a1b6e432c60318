package net.alribex.ftindex.indexing;

/**
 * The no-arg constructor leaves the message null, so toString then returns null.
 */
public class Explanation {
  
  private String explanationMessage;
  
  public Explanation() {
  }
  
  public Explanation(String explanationMessage) {
    this.explanationMessage = explanationMessage;
  }
  
  /**
   * Return the explanation message of the query item that has been analyzed
   */
  @Override
  public String toString() {
    return explanationMessage;
  }
  
}
