/*
 * Keys hold the terms alone, so the language argument is dropped.
 */
package net.alribex.ngram.mapred;

import java.util.List;

public class ESSuffixMapper extends
		AbstractESSuffixMapper<Suffix> {

	@Override
	protected Suffix makeKey(List<String> terms, String language) {
		return new Suffix(terms);
	}

}
