/*
 * Declares an empty public class with no fields or methods.
 */
package net.alribex.textmining.nlp;

public class CompleteStopWordLists {
}
