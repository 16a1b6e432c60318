/*
 * Token filter identified only by a name, as used by the parameterless filter constants in
 * Analysis.
 */
package net.alribex.ftindex.indexing;

public class CustomFilter extends TokenFilter implements TokenFilter.hasUniqueName {
  private final String name;

  public CustomFilter(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }
}
