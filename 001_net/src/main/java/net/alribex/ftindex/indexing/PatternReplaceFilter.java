package net.alribex.ftindex.indexing;

/**
 * Replaces every match of the regular expression pattern in a token by the replacement.
 */
public class PatternReplaceFilter extends TokenFilter implements TokenFilter.hasUniqueName {
  private final String name;

  /**
   * Every match is replaced, not only the first. The pattern "-" with replacement "" turns "a-b-c"
   * into "abc".
   */
  private final String pattern;

  private final String replacement;

  public PatternReplaceFilter(String name, String pattern, String replacement) {
    this.name = name;
    this.pattern = pattern;
    this.replacement = replacement;
  }

  public String getPattern() {
    return this.pattern;
  }

  public String getReplacement() {
    return this.replacement;
  }

  public String getName() {
    return this.name;
  }
}
