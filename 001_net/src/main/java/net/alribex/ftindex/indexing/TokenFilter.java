/*
 * Base type for token filters; named ones implement the nested getName interface.
 */
package net.alribex.ftindex.indexing;

public abstract class TokenFilter {
  public static interface hasUniqueName {
    public String getName();
  }
}
