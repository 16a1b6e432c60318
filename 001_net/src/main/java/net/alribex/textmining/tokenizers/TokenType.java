package net.alribex.textmining.tokenizers;

/**
 * Kinds of tokens: the tokenizer gives WORD or PUNCTUATION, recognizers refine them.
 */
public enum TokenType {
	WORD,
	PUNCTUATION,
	EMOTICON,
	/**
	 * The kinds from here on are set by recognizers, never by WordTokenizer.
	 */
	STOP_WORD,
	NOUN,
	VERB,
	ADJECTIVE,
	ADVERB
}
