/*
 * Base type for tokenizers; named ones implement the nested getName interface.
 */
package net.alribex.ftindex.indexing;

public abstract class Tokenizer {
  public static interface hasUniqueName {
    public String getName();
  }
}
