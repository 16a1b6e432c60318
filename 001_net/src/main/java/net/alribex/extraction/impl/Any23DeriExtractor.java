/*
 * Runs a filtered set of Any23 extractors over a resource's content and returns their output as
 * two features: the triples written by a JSONWriter, and the names of the extractors that
 * reported. The constructor builds the one shared runner. Each extract call then checks the size
 * cap, opens and buffers the content stream, runs the runner into an in-memory buffer and packs
 * the text into an ExtractionResult. Oversized, unreadable or failing resources yield a result
 * without those features instead of an exception.
 */
package net.alribex.extraction.impl;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.deri.any23.Any23;
import org.deri.any23.extractor.ExtractorFactory;
import org.deri.any23.extractor.ExtractorGroup;
import org.deri.any23.extractor.ExtractorRegistry;
import org.deri.any23.source.ByteArrayDocumentSource;
import org.deri.any23.source.DocumentSource;
import org.deri.any23.writer.JSONWriter;
import org.deri.any23.writer.ReportingTripleHandler;
import org.deri.any23.writer.TripleHandler;

public class Any23DeriExtractor extends Extractor {

	public static final String TRIPLES_FEATURE = "rdfTriples";
	public static final String MF_FEATURE = "mfExtractors";
	// Resources larger than 500K are not extracted
	public static final int MAX_THRESHOLD = 500 * 1024;
	public static final Log LOG = LogFactory
			.getLog(Any23DeriExtractor.class);
	/**
	 * The constructor calls initExt, which replaces this default runner with the filtered one.
	 */
	org.deri.any23.Any23 runner = new Any23();

	public Any23DeriExtractor(String name, Configuration config) {
		super(name, config);
		initExt();
	}

	/**
	 * Keeps a registry extractor only when its name contains "-mf-", "rdf", "microdata" or
	 * "turtle"; every other extractor is left out of the group the runner is built on.
	 */
	private void initExt() {
		Collection<ExtractorFactory<?>> extractors = new HashSet<ExtractorFactory<?>>();
		ExtractorGroup extractorGroup = ExtractorRegistry.getInstance()
				.getExtractorGroup();
		Iterator<ExtractorFactory<?>> iterator = extractorGroup.iterator();
		while (iterator.hasNext()) {
			ExtractorFactory<?> factory = iterator.next();
			System.out.print("ef2: " + factory.getExtractorName());
			if (factory.getExtractorName().contains("-mf-")) {
				extractors.add(factory);
				System.out.print(" -- KEEPING");
			}else
			if (factory.getExtractorName().contains("rdf") || factory.getExtractorName().contains("microdata")|| factory.getExtractorName().contains("turtle") ) {
				    extractors.add(factory);
					System.out.print(" -- KEEPING");
				}
			
			System.out.println("");
		}

		
		
		ExtractorGroup group = new ExtractorGroup(extractors);
		runner = new Any23(group);
	}

	@Override
	public ExtractionResult extract(ResourceVersion resource) throws ExtractionException {

		ExtractionResult results = new ExtractionResult(getOutputSchema());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JSONWriter writer = new JSONWriter(out);

		if (resource.getLength() > MAX_THRESHOLD) {
			System.out
					.println("Resource version too big to be extracted using "
							+ this.getClass().getCanonicalName() + " : "
							+ resource.getLength());
			tracker.addSingleValue("tooLargeResourcesNotProcessed", 1);
			return results;
		}

		// The reporting handler passes each triple on to the JSON writer, which writes into out,
		// and it records which extractors produced output; that record feeds the second feature.
		ReportingTripleHandler reportHandler = new ReportingTripleHandler(
				(TripleHandler) writer);
		try {
			InputStream is = null;
			try {
				is = getKillableInputStream(resource.getContentAsInputStream());
				if (is == null) {
					return results;
				}
				// Streams that already buffer in memory are used as they are; any other stream is
				// wrapped in a 128 * 1024 = 131,072-byte buffer.
				if (is instanceof BufferedInputStream
						|| is instanceof ByteArrayInputStream) {
				} else {
					is = new BufferedInputStream(is, 128 * 1024);
				}
			} catch (IOException ex) {
				LOG.error("Error for: " + resource.getKey(), ex);
				return results;
			}

			DocumentSource documentSource = new ByteArrayDocumentSource(is,
					resource.getKey(), resource.getDetectedMime());

			// The stream is closed even when extraction throws, and a failure to close it is
			// swallowed.
			try {
				runner.extract(documentSource, reportHandler);

			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}

			results.addFeature(new Feature(TRIPLES_FEATURE, out
					.toString("UTF-8")));
			// Each name is followed by a space, so extractors A and B give "A B ". The names
			// feature is added only when at least one extractor reported.
			StringBuilder sb = new StringBuilder();
			for (String exName : reportHandler.getExtractorNames()){
					sb.append(exName).append(" ");
			}
			if (!sb.toString().isEmpty()){
			results.addFeature(new Feature(MF_FEATURE, sb.toString()));}
		} catch (IOException e) {
			// An I/O or Any23 extraction error is only printed, and the method still returns the
			// result built so far.
			e.printStackTrace();
		} catch (org.deri.any23.extractor.ExtractionException e) {
			e.printStackTrace();
		}

		return results;
	}

	@Override
	protected void createInputSchema() {
		addFeatureToInputSchema("meta", "detectedMime", String.class);
		addFeatureToInputSchema("content", "content", byte[].class);
		addExpectedParameter("sourcedbUrl", String.class.getName());
		addExpectedParameter("sourcedbCluster", String.class.getName());
		addExpectedParameter("sourcedbCredentials", String.class.getName());

	}

	@Override
	protected void createOutputSchema() {
		// Both outputs are strings, and a result may hold the triples feature without the names
		// feature.
		addFeatureToOutputSchema(TRIPLES_FEATURE, String.class.getName());
		addFeatureToOutputSchema(MF_FEATURE, String.class.getName());
	}

}
