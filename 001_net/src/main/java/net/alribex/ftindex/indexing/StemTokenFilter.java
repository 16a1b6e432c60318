/*
 * Named token filter that also carries the name of a stemmer, read through getStemName.
 */
package net.alribex.ftindex.indexing;

public class StemTokenFilter extends TokenFilter implements TokenFilter.hasUniqueName {
	private final String name;

	private final String stemName;

	public StemTokenFilter(String name, String stemName) {
		this.name = name;
		this.stemName = stemName;
	}

	public String getStemName() {
	  return this.stemName;
	}

  public String getName() {
    return this.name;
  }
}
