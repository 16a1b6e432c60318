/*
 * Static factories and shared constants for describing text analysis: named analyzers, tokenizers,
 * token filters and char filters, which CUSTOM combines into a CustomAnalyzer. The objects only
 * carry names and settings, and none of them processes text here.
 */
package net.alribex.ftindex.indexing;

import java.util.Arrays;

public class Analysis {
  //factory methods
  private Analysis() {
  }

  /**
   * Arrays.asList wraps the arrays and CustomAnalyzer then copies them, so later writes to the
   * caller's arrays do not reach the analyzer. A null array throws NullPointerException.
   */
  public static CustomAnalyzer CUSTOM(String name, Tokenizer tokenizer, TokenFilter[] tokenFilters, CharFilter[] charFilters){
    return new CustomAnalyzer(name, tokenizer, Arrays.asList(tokenFilters),
                              Arrays.asList(charFilters)); 
  }

  /**
   * Anonymous subclasses are needed because Analyzer is abstract, and both keep its pass-through
   * analyze methods.
   */
  public static Analyzer KEYWORD_ANALYZER = new Analyzer("keyword") {};
  public static Analyzer WHITESPACE_ANALYZER = new Analyzer("whitespace") {};
  
  //use tokenizers/filters as constants, no parameters.
  public static final CustomTokenizer STANDARD = new CustomTokenizer("standard");
  public static final CustomTokenizer WHITESPACE = new CustomTokenizer("whitespace");

  public static PatternReplaceFilter PATTERN_REPLACE(String name, String pattern, String repl) {
    return new PatternReplaceFilter(name, pattern, repl);
  }

  public static MappingCharFilter MAPPING_CHAR(String name, String[] mappings) {
    return new MappingCharFilter(name, mappings);
  }

  public static NGramTokenFilter NGRAM(String name, Integer minGramLength, Integer maxGramLength) {
    return new NGramTokenFilter(name, minGramLength, maxGramLength);
  }

  public static StemTokenFilter STEM(String name, String stemName) {
    return new StemTokenFilter(name, stemName); 
  }

  public static final CustomFilter LOWERCASE = new CustomFilter("lowercase");
  public static final CustomFilter ASCIIFOLDING = new CustomFilter("asciifolding");
  public static final CustomFilter ICUFOLDING = new CustomFilter("icu_folding");
}
