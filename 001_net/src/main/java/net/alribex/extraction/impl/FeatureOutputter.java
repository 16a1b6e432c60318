/*
 * Prints selected column values of each resource version to standard output for inspection and
 * produces no features. The constructor parses the semicolon-separated family:qualifier list from
 * im.features_out into the features list. extract then looks up each entry on the resource and
 * prints all values on one line, prefixed with FO: and the row key.
 */
package net.alribex.extraction.impl;

import java.util.ArrayList;
import java.util.List;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.hbase.NotFoundException;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;

public class FeatureOutputter extends Extractor {

	public static String OUTPUT_FEATURES_REF = "im.features_out";

	List<String> features = new ArrayList<String>();

	public FeatureOutputter(String configurationURI, Configuration conf) {
		super(configurationURI, conf);

		String get = conf.get(OUTPUT_FEATURES_REF, "");

		System.out.println("output features: "  + get);

		if ( !get.isEmpty() ) {
			for ( String part : get.split(";") ) {
				String trim = part.trim();
				if ( trim.isEmpty() ) continue;

				// Entries without a colon are dropped silently; for example, "meta:url; content"
				// keeps only meta:url.
				if ( trim.contains(":") ) {
					features.add(trim);
				}
			}
		} else {
			System.out.println("No list of features to output found, use: "+ OUTPUT_FEATURES_REF);
		}

	}

	@Override
	protected void createOutputSchema() {
	}

	@Override
	public boolean withTimeOut() {
		return false;
	}

	private Object getQualifValue(final Object val) {
		if ( val instanceof byte[] && val != null ) {
			// Byte arrays are printed as signed decimals, so {1, -2} becomes "[ 1 -2 ]"; other
			// values are printed through their own toString.
			StringBuilder sb = new StringBuilder("[ ");
			for ( byte b : (byte[]) val ) {
				sb.append(b).append(" ");
			}
			sb.append("]");
			return sb.toString().trim();
		}
		return val;
	}

	@Override
	public ExtractionResult extract(ResourceVersion resourceVersion)
			throws ExtractionException {

		/**
		 * This Extractor lists features in the following format:
		 *  <cf>:<qualifier>;<cf>:<qualifier2>;...
		 */
		ExtractionResult result = new ExtractionResult(this.getOutputSchema());
		StringBuilder sb = new StringBuilder();
		sb.append("FO: ").append(resourceVersion.getKey());
		for ( String feature : features ) {
			String parts[] = feature.split(":");
			// An entry with more than one colon splits into more than two parts and is skipped
			// here.
			if ( parts.length == 2 ) {
				String cf = parts[0];
				String qualif = parts[1];
				Object val = null;
				try {
					// A missing qualifier throws NotFoundException, which is caught so that the
					// value prints as null.
					val = getQualifValue(resourceVersion.getQualifierValue(cf, qualif));
				} catch (NotFoundException nfe) {
					// no value
				}
				sb.append(" ").append(feature).append(" ");
				sb.append(val == null ? "null" : val);
			}
		}

		System.out.println(sb.toString());

		return result;
	}

}
