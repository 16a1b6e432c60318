/*
 * Adapts the shared HBase mapping logic to TableMapper. run hands the whole task context to an
 * inner mapper whose keys pair the terms with the row's language, so setup, map and cleanup all
 * run on that inner instance.
 */
package net.alribex.ngram.mapred;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.mapreduce.TableMapper;

public class HBaseSuffixWithLanguageMapper
		extends TableMapper<SuffixWithLanguage, TFandDF> {

	private final AbstractHBaseSuffixMapper<SuffixWithLanguage> mapper = new AbstractHBaseSuffixMapper<SuffixWithLanguage>() {
		@Override
		protected SuffixWithLanguage makeKey(List<String> terms, String language) {
			return new SuffixWithLanguage(terms, language);
		}
	};

	@Override
	public void run(Context context) throws IOException, InterruptedException {
		mapper.run(context);
	}

}
