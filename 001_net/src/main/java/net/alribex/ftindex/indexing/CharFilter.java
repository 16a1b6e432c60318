/*
 * Base type for char filters; named ones implement the nested getName interface.
 */
package net.alribex.ftindex.indexing;

public abstract class CharFilter {
  public static interface hasUniqueName {
    public String getName();
  }
}
