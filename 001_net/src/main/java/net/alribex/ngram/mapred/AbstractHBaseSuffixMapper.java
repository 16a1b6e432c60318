/*
 * Reads n-gram input from HBase rows: text from baseline:textContent and language from
 * meta:language, both decoded by Bytes.toString. The column constants are public so the job
 * classes scan exactly these two columns.
 */
package net.alribex.ngram.mapred;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;

public abstract class AbstractHBaseSuffixMapper<S extends Suffix> extends
		AbstractSuffixMapper<ImmutableBytesWritable, Result, S> {

	public static final byte[] BASELINE_CF = Bytes.toBytes("baseline");
	public static final byte[] TEXT_CONTENT_QN = Bytes.toBytes("textContent");
	public static final byte[] META_CF = Bytes.toBytes("meta");
	public static final byte[] LANGUAGE_QN = Bytes.toBytes("language");

	@Override
	protected String fetchPlainText(ImmutableBytesWritable key, Result value) {
		byte[] text = value.getValue(BASELINE_CF, TEXT_CONTENT_QN);
		// A row without the text cell yields null, which makes map skip it.
		return text != null ? Bytes.toString(text) : null;
	}

	@Override
	protected String fetchLanguage(ImmutableBytesWritable key, Result value) {
		byte[] language = value.getValue(META_CF, LANGUAGE_QN);
		// A missing language cell falls back to "unknown".
		return language != null ? Bytes.toString(language) : "unknown";
	}

}
