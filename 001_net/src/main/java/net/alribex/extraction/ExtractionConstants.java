/*
 * Holds string names for plain-text content and plain-text title.
 */
package net.alribex.extraction;

public class ExtractionConstants {

    public static final String PLAIN_TEXT_CONTENT = "plain_text_content";
    public static final String PLAIN_TEXT_TITLE = "plain_text_title";

}
