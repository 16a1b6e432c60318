/*
 * Tokenizer identified only by a name, as used by the STANDARD and WHITESPACE constants in
 * Analysis.
 */
package net.alribex.ftindex.indexing;

public class CustomTokenizer extends Tokenizer implements Tokenizer.hasUniqueName {
  private final String name;

  public CustomTokenizer(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }
}
