/*
 * Names a tokenizer together with ordered token filter and char filter lists. The lists are taken
 * defensively, so the analyzer's lists cannot change after construction.
 */
package net.alribex.ftindex.indexing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CustomAnalyzer extends Analyzer {
  private final Tokenizer tokenizer;
  private final List<TokenFilter> tokenFilters;
  private final List<CharFilter> charFilters;

  public CustomAnalyzer(String name, Tokenizer tokenizer, 
                        List<TokenFilter> tokenFilters, List<CharFilter> charFilters) {
    super(name);
    this.tokenizer = tokenizer;
    // Copying first means later changes to the caller's list do not show through, and the
    // unmodifiable wrapper makes the getters return read-only lists. A null list throws
    // NullPointerException.
    this.tokenFilters = Collections.unmodifiableList(new ArrayList<TokenFilter>(tokenFilters));
    this.charFilters = Collections.unmodifiableList(new ArrayList<CharFilter>(charFilters));
  }

  public Tokenizer getTokenizer(){
    return tokenizer;
  }
  
  public List<TokenFilter> getTokenFilters() {
    return tokenFilters;
  }

  public List<CharFilter> getCharFilters() {
    return charFilters;
  }

  public String toString() {
    // Gives a text such as "name, tokenizer, TFs:[...], CFs:[...], " built from each part's own
    // toString.
    StringBuilder sb = new StringBuilder(super.toString()).append(", ");
    sb.append(this.tokenizer).append(", ");
    sb.append("TFs:").append(this.tokenFilters).append(", ");
    sb.append("CFs:").append(this.charFilters).append(", ");

    return sb.toString();
  }
}
