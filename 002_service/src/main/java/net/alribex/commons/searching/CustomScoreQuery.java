package net.alribex.commons.searching;

import java.util.Map;

/**
 * Runs the query and scores each match with a script (e.g. "_score * doc['rank'].value"). The
 * params are passed to the script by name; a null language uses the engine's default.
 */
public class CustomScoreQuery extends Query {

	private Query query;
	private String script;
	private String lang;
	private Map<String, Double> params;

	CustomScoreQuery() {
	}

	/**
	 * lang and params stay null with this constructor.
	 */
	public CustomScoreQuery(Query query, String script) {
		this.query = query;
		this.script = script;
	}

	public CustomScoreQuery(Query query, String script, String lang, Map<String, Double> params) {
		this(query, script);
		this.lang = lang;
		this.params = params;
	}

	public Query getQuery() {
		return query;
	}

	public String getScript() {
		return script;
	}

	public String getLang() {
		return lang;
	}

	public Map<String, Double> getParams() {
		return params;
	}

	@Override
	public String toString() {
		// Params are printed only when set, e.g. "custom_score(q, _score * 2, {f=1.5})".
		return "custom_score(" + query + ", " + script + (params != null ? ", " + params : "") + ")";
	}
}
