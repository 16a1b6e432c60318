/*
 * Renders a text as HTML with chosen annotated spans wrapped in tags supplied by a Tagger. print
 * collects the annotations the tagger accepts and orders them by start position. It drops any that
 * overlap a span already kept, then splices start and end tags around each kept span while copying
 * the untagged text between them. main reads a text file and an annotation file, fills an
 * AnnotationList, and writes the style header, the tagged text and a closing body tag to standard
 * output using DBpediaEntityTagger.
 */
package net.alribex.util;

import java.io.FileInputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileChannel.MapMode;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.alribex.hbase.impl.AnnotationList;
import net.alribex.hbase.impl.AnnotationList.Annotation;
import net.alribex.hbase.impl.AnnotationList.Factory;

public class AnnotationListPrinter {

	/**
	 * Decides which annotations are tagged and produces their markup; the same instance serves
	 * every print call.
	 */
	private final Tagger tagger;

	public AnnotationListPrinter(Tagger tagger) {
		this.tagger = tagger;
	}
	
	/**
	 * One accepted annotation: its position in the list, used later to fetch it back with get,
	 * plus its character span in the context.
	 */
	private static class Range {
		public final int index;
		public final int begin;
		public final int length;
		public Range(int index, int begin, int length) {
			this.index = index;
			this.begin = begin;
			this.length = length;
		}
	}

	/**
	 * Every accepted span must lie inside context, or substring throws
	 * StringIndexOutOfBoundsException; annotations the tagger rejects are left as plain text.
	 */
	public String print(String context, AnnotationList annotationList) {
		List<Range> rangeList = new ArrayList<Range>();
		// Counts every annotation, accepted or not, so r.index stays aligned with the position
		// that annotationList.get reads back.
		int index = 0;
		for (Annotation annotation: annotationList) {
			if (tagger.test(annotation, context)) {
				rangeList.add(new Range(index, annotation.getBegin(), annotation.getLength()));
			}
			index++;
		}
		// earlier ranges first; for equal starts, the longer range wins
		Collections.sort(rangeList, new Comparator<Range>() {
			@Override
			public int compare(Range r1, Range r2) {
				int c = r1.begin - r2.begin;
				if (c != 0) {
					return c;
				}
				return r2.length - r1.length;
			}
		});
		StringBuilder builder = new StringBuilder(context.length());
		int offset = 0;
		// Example: sorted spans (0,5), (0,3), (3,4) give (0,5) tagged and offset 5, then both
		// others skipped since 0 < 5 and 3 < 5; a span starting exactly at 5 would still be
		// tagged.
		for (Range r: rangeList) {
			// skip ranges overlapping an already tagged one
			if (r.begin < offset) {
				continue;
			}
			builder.append(context.substring(offset, r.begin));
			Annotation annotation = annotationList.get(r.index);
			builder.append(tagger.printStartTag(annotation, context));
			builder.append(context.substring(r.begin, r.begin + r.length));
			builder.append(tagger.printEndTag(annotation, context));
			offset = r.begin + r.length;
		}
		// With no kept spans, offset is still 0 and the whole context is copied unchanged.
		if (offset < context.length()) {
			builder.append(context.subSequence(offset, context.length()));
		}
		return builder.toString();
	}

	
	/**
	 * DBpediaEntityTagger reads value 0 as the URL string and value 1 as the score, matching the
	 * order the fields are added here.
	 */
	private static final Factory LIST_FACTORY = Factory.newInstance()
			.addField("dbpediaUrl", String.class)
			.addField("score", Double.class);
	
	/**
	 * The CSS classes dbpediaScore-0 to dbpediaScore-4 match the regionIndex values the tagger
	 * computes, and the legend lists their score bands.
	 */
	public static final String[] HTML_HEADER = {
		"<html>\n" +
		"<head>\n" +
		"<style><!--\n",
		".dbpediaScore-0 {background-color: #EEEEEE; color: #000000;}\n",
		".dbpediaScore-1 {background-color: #E0E0E0; color: #000000;}\n",
		".dbpediaScore-2 {background-color: #BBBBFF;}\n",
		".dbpediaScore-3 {background-color: #BBFFBB;}\n",
		".dbpediaScore-4 {background-color: #FFBBBB;}\n",
		"--></style>\n" +
		"</head>\n" +
		"<body>\n" +
		"Score: ",
		"<span class=\"dbpediaScore-0\">0.0 - 0.5</span>\n",
		"<span class=\"dbpediaScore-1\">0.5 - 1.0</span>\n",
		"<span class=\"dbpediaScore-2\">1.0 - 1.5</span>\n",
		"<span class=\"dbpediaScore-3\">1.5 - 2.0</span>\n",
		"<span class=\"dbpediaScore-4\">2.0 -</span>\n",
		"<br/><br/>\n"
	};
	
	public static final String HTML_FOOTER = 
			"</body>";
	
	public static void main(String args[])  throws Exception {
		FileInputStream in = new FileInputStream(args[0]);
		FileChannel fc = in.getChannel();
		String context = Charset.defaultCharset().decode(
				fc.map(MapMode.READ_ONLY, 0, fc.size())).toString();
		fc.close();
		in.close();
		
		in = new FileInputStream(args[1]);
		fc = in.getChannel();
		String annotations = Charset.defaultCharset().decode(
				fc.map(MapMode.READ_ONLY, 0, fc.size())).toString();
		fc.close();
		in.close();
		
		AnnotationList annotationList = LIST_FACTORY.createAnnotationList();
		// Each line needs at least four whitespace-separated tokens (begin, length, URL, score);
		// shorter lines are ignored, and a non-numeric begin, length or score throws
		// NumberFormatException and ends the run.
		for (String line: annotations.split("\\n")) {
			String[] tokens = line.trim().split("\\s+");
			if (tokens.length >= 4) {
				int begin = Integer.valueOf(tokens[0].trim());
				int length = Integer.valueOf(tokens[1].trim());
				String dbpediaUrl = tokens[2].trim();
				double score = Double.valueOf(tokens[3].trim());
				annotationList.add(begin, length, dbpediaUrl, score);
			}
		}
		
		for (String header: HTML_HEADER) {
			System.out.print(header);
		}
		
		AnnotationListPrinter printer = new AnnotationListPrinter(new DBpediaEntityTagger());
		System.out.print(printer.print(context, annotationList));
		
		System.out.print("</body>");
	}
	
	public static interface Tagger {
		boolean test(Annotation annotation, String context);
		String printStartTag(Annotation annotation, String context);
		String printEndTag(Annotation annotation, String context);
	}
	
	public static class DBpediaEntityTagger implements Tagger {
		
		/**
		 * Upper bounds of the first four bands; a score at or above the last bound falls into band
		 * 4.
		 */
		private static final double[] SCORE_REGIONS = {0.5, 1.0, 1.5, 2.0};
		private static final String DBPEDIA_URL_PREFIX = "http://dbpedia.org/resource/";

		/**
		 * Reused across calls; setLength(0) clears the previous tag before a new one is built.
		 */
		private final StringBuilder buf = new StringBuilder();
		
		@Override
		public boolean test(Annotation annotation, String context) {
			return true;
		}

		@Override
		public String printStartTag(Annotation annotation, String context) {
			double score = (Double) annotation.getValue(1);
			// regionIndex ends as the number of bounds not above the score: 1.2 passes 0.5 and 1.0
			// and stops at 1.5, giving 2; 0.3 gives 0; 2.7 runs off the end and gives 4.
			int regionIndex = 0;
			for (; regionIndex < SCORE_REGIONS.length; regionIndex++) {
				if (score < SCORE_REGIONS[regionIndex]) {
					break;
				}
			}
			buf.setLength(0);
			buf
			.append("<a href=\"")
			.append(DBPEDIA_URL_PREFIX)
			.append((String) annotation.getValue(0))
			.append("\" class=\"dbpediaScore-")
			.append(regionIndex)
			.append("\" title=\"Entity: ")
			.append((String) annotation.getValue(0))
			.append(", Score: ")
			.append((Double) annotation.getValue(1))
			.append("\">");
			return buf.toString();
		}

		@Override
		public String printEndTag(Annotation annotation, String context) {
			return "</a>";
		}
	}
}
