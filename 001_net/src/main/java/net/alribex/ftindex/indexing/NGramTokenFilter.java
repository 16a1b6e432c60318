package net.alribex.ftindex.indexing;

/**
 * Splits each token into its n-grams, from mim to max characters long.
 */
public class NGramTokenFilter extends TokenFilter implements TokenFilter.hasUniqueName {
  private final String name;

  /**
   * With mim 2 and max 3, the token "abcd" gives ab, bc, cd, abc and bcd.
   */
  private final Integer mim;

  private final Integer max;

  public NGramTokenFilter(String name, Integer mim, Integer max) {
    this.name = name;
    this.mim = mim;
    this.max = max;
  }

  public Integer getMim() {
    return this.mim;
  }

  public Integer getMax() {
    return this.max;
  }

  public String getName() {
    return this.name;
  }
}
