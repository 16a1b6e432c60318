/*
 * Runs each registered Any23 extractor on its own over a resource and records, per extractor,
 * whether it found anything, how many N-Triples lines it produced and how long it took. The
 * constructor fills the runners map once. extract then walks that map, opens a fresh content
 * stream for each runner and sends its findings to the tracker. The returned result carries no
 * features.
 */
package net.alribex.extraction.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;
import org.deri.any23.Any23;
import org.deri.any23.extractor.ExtractorFactory;
import org.deri.any23.extractor.ExtractorGroup;
import org.deri.any23.extractor.ExtractorRegistry;
import org.deri.any23.source.ByteArrayDocumentSource;
import org.deri.any23.source.DocumentSource;
import org.deri.any23.writer.NTriplesWriter;
import org.deri.any23.writer.TripleHandler;

public class Any23DeriExtractorSingles extends Extractor {

	public static final String TRIPLES_FEATURE = "rdfTriples";
	/**
	 * Keyed by extractor name; each value is an Any23 runner whose group holds only that one
	 * extractor.
	 */
	Map<String, org.deri.any23.Any23> runners = new HashMap<String, org.deri.any23.Any23>();

	public Any23DeriExtractorSingles(String name, Configuration config) {
		super(name, config);
		initExts();
	}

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
			}

			System.out.println("");
		}
		ExtractorGroup group = new ExtractorGroup(extractors);

	}

	// One runner per extractor, so that each can be timed and counted separately
	private void initExts() {

		ExtractorGroup extractorGroup = ExtractorRegistry.getInstance()
				.getExtractorGroup();
		Iterator<ExtractorFactory<?>> iterator = extractorGroup.iterator();
		while (iterator.hasNext()) {
			ExtractorFactory<?> factory = iterator.next();
			System.out.print("ef2: " + factory.getExtractorName());
			// A new set for each factory, so each group, and the runner built on it, holds just
			// that extractor.
			Collection<ExtractorFactory<?>> extractors = new HashSet<ExtractorFactory<?>>();
			// head and csv extractors are skipped
			if (factory.getExtractorName().contains("-head-")||factory.getExtractorName().contains("csv")) {
			
			} else {
				extractors.add(factory);
				ExtractorGroup group = new ExtractorGroup(extractors);
				runners.put(factory.getExtractorName(),
						new org.deri.any23.Any23(group));
				System.out.print(" -- KEEPING");
			}
			System.out.println("");
		}
		System.out.println(runners);
	}

	/**
	 * Counts the "\n" characters found after index 0; the search starts at old + 1, so a newline
	 * at index 0 is not counted. Example: "a\nb\n" finds 1, then 3, and returns 2. A string with
	 * no newline returns 0.
	 */
	public static int howManyLines(String str) {
		int counter = 0;

		int old = 0;
		while (true) {
			int temp = str.indexOf("\n", old + 1);
			if (temp == -1 || temp >= str.length()) {
				break;
			}
			old = temp;
			counter++;
		}

		return counter;
	}

	@Override
	public ExtractionResult extract(ResourceVersion resource)
			throws ExtractionException {
		ExtractionResult results = new ExtractionResult(getOutputSchema());
		try {
			// An IOException or Any23 exception from any runner is caught outside the loop, so it
			// ends the whole pass and the remaining runners are skipped for this resource. HashMap
			// iteration order decides which runners had already run.
			for (String extName : runners.keySet()) {
				System.out.println("Extracting: " + extName);
				tracker.startTrackerMilis("initInput");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				TripleHandler handler = new NTriplesWriter(out);
				// Each runner gets its own stream from getContentAsInputStream, so no runner reads
				// a stream that another has consumed. Building it is timed under "initInput".
				DocumentSource documentSource = new ByteArrayDocumentSource(
						resource.getContentAsInputStream(), resource.getKey(),
						resource.getDetectedMime());
				tracker.endTrackerMilis("initInput");

				tracker.startTrackerMilis("extract-" + extName);
				runners.get(extName).extract(documentSource, handler);
				tracker.endTrackerMilis("extract-" + extName);

				// Empty output leaves both counters untouched. Otherwise, when extractor X writes
				// three lines, X gets 1 and X-total gets 3.
				if (out.size() > 0) {
					int n = howManyLines(out.toString());
					// 1 just indicates yes or no
					tracker.addSingleValue(extName, 1);
					tracker.addSingleValue(extName + "-total", n);

					System.out.println(out);
				}

			}
		} catch (IOException e) {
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
		addFeatureToOutputSchema(TRIPLES_FEATURE, String.class.getName());
	}

}
