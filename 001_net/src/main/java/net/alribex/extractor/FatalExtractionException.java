/*
 * Marks an extraction error as fatal: Extractor rethrows it as a RuntimeException instead of
 * logging it and continuing.
 */
package net.alribex.extractor;

public class FatalExtractionException extends ExtractionException {


  public FatalExtractionException() {
    super();
  }

  public FatalExtractionException(String s) {
    super(s);
  }

  public FatalExtractionException(Throwable e) {
    super(e);
  }

  public FatalExtractionException(String message, Throwable e) {
    super(message, e);
  }

}
