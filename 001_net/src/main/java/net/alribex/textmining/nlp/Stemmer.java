/*
 * Declares the package-private contract of stemming one token into its stem.
 */
package net.alribex.textmining.nlp;

public abstract class Stemmer {

	abstract String stem(String token);

}
