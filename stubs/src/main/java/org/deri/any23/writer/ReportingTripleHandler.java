package org.deri.any23.writer;

/**
 * Stand-in, not the library: part of a thin org.deri.any23 facade (the pre-Apache Any23, which no
 * package registry serves) that hands on to Apache Any23 0.9.0. Only the calls the platform makes.
 */
public class ReportingTripleHandler extends org.apache.any23.writer.ReportingTripleHandler implements TripleHandler {

	public ReportingTripleHandler(TripleHandler wrapped) {
		super(wrapped);
	}
}
