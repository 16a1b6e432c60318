package org.elasticsearch.plugin.analysis.icu;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.inject.assistedinject.Assisted;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.analysis.AbstractTokenFilterFactory;
import org.elasticsearch.index.analysis.AnalysisModule;
import org.elasticsearch.index.settings.IndexSettings;
import org.elasticsearch.plugins.AbstractPlugin;

/**
 * Stand-in, not the Elasticsearch ICU analysis plugin (its 0.90 releases are not on Maven Central):
 * gives an Elasticsearch node the "icu_folding" token filter that the platform's index mappings
 * use, from Lucene's ICUFoldingFilter. Load it in a node with the setting plugin.types.
 */
public class AnalysisICUPlugin extends AbstractPlugin {

	public String name() {
		return "analysis-icu";
	}

	public String description() {
		return "icu_folding token filter";
	}

	public void onModule(AnalysisModule module) {
		// Only icu_folding is registered here; the real plugin also adds icu_normalizer,
		// icu_tokenizer and icu_collation.
		module.addTokenFilter("icu_folding", IcuFoldingTokenFilterFactory.class);
	}

	public static class IcuFoldingTokenFilterFactory extends AbstractTokenFilterFactory {

		@Inject
		public IcuFoldingTokenFilterFactory(Index index, @IndexSettings Settings indexSettings, @Assisted String name,
				@Assisted Settings settings) {
			super(index, indexSettings, name, settings);
		}

		public TokenStream create(TokenStream tokenStream) {
			return new ICUFoldingFilter(tokenStream);
		}
	}
}
