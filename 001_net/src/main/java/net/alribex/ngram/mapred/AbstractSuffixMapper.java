/*
 * Counts token n-grams in each input record and emits each distinct n-gram with its count and a
 * document frequency of one. setup reads n, the variable-length flag and the analyzer class from
 * the configuration. map gets text and language through abstract hooks, tokenizes the text, slides
 * a window of n terms and writes the counts. cleanup emits per-language token and document totals
 * under a reserved key. Subclasses fix the input types and the key type.
 */
package net.alribex.ngram.mapred;

import gnu.trove.map.hash.TObjectLongHashMap;
import gnu.trove.procedure.TObjectLongProcedure;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.mapreduce.Mapper;
import org.apache.lucene.analysis.util.StopwordAnalyzerBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSuffixMapper<K, V, S extends Suffix>
		extends		Mapper<K, V, S, TFandDF> {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Emitted by cleanup as a one-term key, so it shares key space with real n-grams.
	 */
	public static final String TOTAL_KEY = "_IM_LANG_MODEL_TOTAL_";

	protected LuceneBasedTokenizer tokenizer;

	protected int n;
	protected boolean variableLength;
	/**
	 * Token and document totals per language, gathered across every map call of the task and
	 * written once in cleanup.
	 */
	protected Map<String, TFandDF> totalByLang;

	@SuppressWarnings("unchecked")
	@Override
	protected void setup(
			Mapper<K, V, S, TFandDF>.Context context)
			throws IOException, InterruptedException {
		super.setup(context);

		n = context.getConfiguration().getInt(
				AbstractNGramExtractionJob.PARAM_N,
				AbstractNGramExtractionJob.DEFAULT_N);

		variableLength = context.getConfiguration().getBoolean(
				AbstractNGramExtractionJob.PARAM_VARIABLE_LENGTH,
				AbstractNGramExtractionJob.DEFAULT_VARIABLE_LENGTH);

		Class<? extends StopwordAnalyzerBase> analyzerClass = (Class<? extends StopwordAnalyzerBase>) context
				.getConfiguration()
				.getClass(
						AbstractNGramExtractionJob.PARAM_ANALYZER_CLASS,
						AbstractNGramExtractionJob.DEFAULT_PARAM_ANALYZER_CLASS);

		tokenizer = new LuceneBasedTokenizer(analyzerClass);

		totalByLang = new HashMap<String, TFandDF>();
	}

	@Override
	protected void map(
			final K key, final V value, final Context context) throws IOException,
			InterruptedException {

		String text = fetchPlainText(key, value);
		String language = fetchLanguage(key, value);
		// Language is fetched before the check, but a record without text is not counted in the
		// totals.
		if (text == null)
			return;

		List<String> terms = new ArrayList<String>(n);

		TObjectLongHashMap<S> tfMap = new TObjectLongHashMap<S>();

		// Counts every token of the record, so it ends as the record's token count.
		long tf = 0;

		for (String term : tokenizer.getTokenStream(text, language)) {

			tf += 1;

			terms.add(term);

			// Once n terms are held, the window is counted and its oldest term dropped. For n=3
			// and tokens a b c d, this counts [a,b,c] and [b,c,d] and leaves [c,d]. A record with
			// fewer than n tokens yields no full-length key.
			if (terms.size() == n) {

				S suffix = makeKey(terms, language);
				if (tfMap.containsKey(suffix)) {
					tfMap.increment(suffix);
				} else {
					tfMap.put(suffix, 1);
				}
				terms.remove(0);

			}
		}

		// Counts the shorter tails that remain, e.g. [c,d] and then [d]. For tokens a b with n=3,
		// it counts [a,b] and [b], but never the leading prefix [a].
		while (variableLength && terms.size() > 0) {

			S suffix = makeKey(terms, language);
			if (tfMap.containsKey(suffix)) {
				tfMap.increment(suffix);
			} else {
				tfMap.put(suffix, 1);
			}

			terms.remove(0);
		}

		// One instance is reused for every entry, with tf overwritten each time, so each write
		// must consume the value before the next entry.
		final TFandDF tfandDF = new TFandDF();

		// A distinct n-gram occurs in this record once, however often it repeats.
		tfandDF.df = 1;

		tfMap.forEachEntry(new TObjectLongProcedure<S>() {

			@Override
			public boolean execute(S suffix, long tf) {

				tfandDF.tf = tf;

				try {
					writeSuffix(context, suffix, tfandDF);
					return true;
				} catch (Exception ex) {
					// execute cannot throw checked exceptions, so a failed write is rethrown
					// unchecked and fails the task.
					throw new RuntimeException(ex);
				}

			}
		});

		TFandDF total = totalByLang.get(language);
		if (total == null) {
			// For example, two English records of 10 and 4 tokens give ("en", tf 14, df 2).
			totalByLang.put(language, new TFandDF(tf, 1));
		} else {
			total.tf += tf;
			total.df += 1;
		}

	}

	@Override
	protected void cleanup(
			Mapper<K, V, S, TFandDF>.Context context)
			throws IOException, InterruptedException {
		// Emit the per-language totals under the reserved total key
		List<String> terms = Arrays.asList(new String[]{TOTAL_KEY});
		// One write per language seen by this task. No totals are written when every record lacked
		// text.
		for (Map.Entry<String, TFandDF> e : totalByLang.entrySet()) {
			writeSuffix(context, makeKey(terms, e.getKey()), e.getValue());
		}
	}

	/**
	 * Every key/value pair the mapper emits passes through this method, so subclasses can override
	 * it.
	 */
	protected void writeSuffix(
			final Context context, S suffix, TFandDF tfAndDf)
			throws IOException, InterruptedException {
		context.write(suffix, tfAndDf);
	}

	protected abstract String fetchPlainText(K key, V value);

	protected abstract String fetchLanguage(K key, V value);

	/**
	 * Receives the live window list, and may ignore the language.
	 */
	protected abstract S makeKey(List<String> terms, String language);

}
