package org.deri.any23.extractor;

/**
 * Stand-in, not the library: part of a thin org.deri.any23 facade (the pre-Apache Any23, which no
 * package registry serves) that hands on to Apache Any23 0.9.0. Only the calls the platform makes.
 */
public class ExtractionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExtractionException(String message, Throwable cause) {
		super(message, cause);
	}
}
