/*
 * Keys pair the terms with the document's language, so the same n-gram in two languages is counted
 * separately.
 */
package net.alribex.ngram.mapred;

import java.util.List;

public class ESSuffixWithLanguageMapper
		extends AbstractESSuffixMapper<SuffixWithLanguage> {

	@Override
	protected SuffixWithLanguage makeKey(List<String> terms, String language) {
		return new SuffixWithLanguage(terms, language);
	}

}
