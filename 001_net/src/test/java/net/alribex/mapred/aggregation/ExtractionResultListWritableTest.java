/*
 * Writes two extraction results through ExtractionResultListWritable's write and readFields over
 * an in-memory Hadoop buffer, then checks that every value comes back with its original Java type.
 * One result carries one feature per value type under test and the other is empty. The same schema
 * instance serves both writing and reading.
 */
package net.alribex.mapred.aggregation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.ExtractionSchema;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.impl.AnnotationList;
import net.alribex.hbase.impl.KeyInfoList;
import net.alribex.hbase.impl.StringArrayWritable;

import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.junit.Test;

/**
 * Extraction results travel between map and reduce as ExtractionResultListWritable: every feature
 * must come back with its value and the value's type.
 */
public class ExtractionResultListWritableTest {

	@Test
	public void featuresOfEveryValueTypeSurviveTheShuffleEncoding() throws Exception {
		ExtractionSchema schema = new ExtractionSchema();
		ExtractionResult result = new ExtractionResult(schema);

		AnnotationList annotations = AnnotationList.Factory.newInstance().addField("type", String.class)
				.createAnnotationList();
		annotations.add(0, 6, "PERSON");
		KeyInfoList keywords = KeyInfoList.Factory.newInstance().addScoreField().create();
		keywords.put("archive", 0.75d);

		// 200 and 123456789012L are passed as primitives while 3 and -1 are boxed, so both call
		// forms must read back as Integer or Long. The (Object) cast makes overload resolution
		// pick the constructor taking Object for the last string.
		Feature[] features = { new Feature("title", "Web archive"), new Feature("statusCode", 200),
				new Feature("count", Integer.valueOf(3)), new Feature("length", 123456789012L),
				new Feature("pointer", Long.valueOf(-1)), new Feature("score", 0.5d),
				new Feature("content", new byte[] { 1, 2, 3 }), new Feature("entities", annotations),
				new Feature("keywords", keywords),
				new Feature("outlinks", new StringArrayWritable(new String[] { "http://a.example/", "http://b.example/" })),
				new Feature("any", (Object) "object") };
		for (Feature f : features) {
			// Each feature is declared in the schema under its value's runtime class name before
			// being added, and the same schema is passed when reading back below.
			schema.addFeature(f.getKey(), f.getValue().getClass().getName());
			result.addFeature(f);
		}

		DataOutputBuffer out = new DataOutputBuffer();
		new ExtractionResultListWritable(Arrays.asList(result, new ExtractionResult(schema))).write(out);
		DataInputBuffer in = new DataInputBuffer();
		// The input buffer is reset to only the first getLength() bytes, because the output
		// buffer's backing array can be longer than the data written.
		in.reset(out.getData(), out.getLength());
		ExtractionResultListWritable read = new ExtractionResultListWritable();
		read.readFields(in);

		assertEquals(2, read.getExtractionResultList(null).size());
		ExtractionResult back = read.getExtractionResult(schema);
		assertEquals(features.length, back.getNbFeatures());
		assertEquals("Web archive", back.getFeature("title").getValue());
		assertEquals(Integer.valueOf(200), back.getFeature("statusCode").getValue());
		assertEquals(Integer.valueOf(3), back.getFeature("count").getValue());
		assertEquals(Long.valueOf(123456789012L), back.getFeature("length").getValue());
		assertEquals(Long.valueOf(-1), back.getFeature("pointer").getValue());
		assertEquals(Double.valueOf(0.5d), back.getFeature("score").getValue());
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) back.getFeature("content").getValue());
		// AnnotationList and KeyInfoList values are compared through their string form rather than
		// by equals.
		assertEquals(annotations.toString(), ((AnnotationList) back.getFeature("entities").getValue()).toString());
		assertEquals(keywords.toString(), ((KeyInfoList) back.getFeature("keywords").getValue()).toString());
		assertArrayEquals(new String[] { "http://a.example/", "http://b.example/" },
				((StringArrayWritable) back.getFeature("outlinks").getValue()).toStrings());
		assertEquals("object", back.getFeature("any").getValue());
	}
}
