/*
 * Adapts the shared HBase mapping logic to TableMapper. run hands the whole task context to an
 * inner mapper whose keys are the terms alone, so setup, map and cleanup all run on that inner
 * instance.
 */
package net.alribex.ngram.mapred;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.mapreduce.TableMapper;

public class HBaseSuffixMapper
		extends TableMapper<Suffix, TFandDF> {

	private final AbstractHBaseSuffixMapper<Suffix> mapper = new AbstractHBaseSuffixMapper<Suffix>() {
		@Override
		protected Suffix makeKey(List<String> terms, String language) {
			return new Suffix(terms);
		}
	};

	@Override
	public void run(Context context) throws IOException, InterruptedException {
		// The outer class's own map method is never called, because the inner mapper drives the
		// entire task.
		mapper.run(context);
	}

}
