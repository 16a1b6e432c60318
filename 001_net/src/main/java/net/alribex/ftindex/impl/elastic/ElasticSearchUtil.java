/*
 * Converts the application's own search model into Elasticsearch client builders and writes index
 * mapping and analysis settings. It also builds a transport client. translateQuery and
 * translateFilter each dispatch on the concrete class of their argument and call each other for
 * nested parts, so a tree of queries and filters becomes a matching tree of builders. addMappings
 * and addAnalyzers take the same list of data fields and append JSON into an XContentBuilder that
 * the caller has already opened. The private helpers below addAnalyzers emit one settings entry
 * for each analysis component that it collects. No state is shared between calls.
 */
package net.alribex.ftindex.impl.elastic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alribex.commons.searching.BooleanFilter;
import net.alribex.commons.searching.BooleanQuery;
import net.alribex.commons.searching.BoostingQuery;
import net.alribex.commons.searching.CustomScoreQuery;
import net.alribex.commons.searching.Filter;
import net.alribex.commons.searching.FilterRoot;
import net.alribex.commons.searching.FilteredQuery;
import net.alribex.commons.searching.HasParentFilter;
import net.alribex.commons.searching.HasParentQuery;
import net.alribex.commons.searching.MatchAllQuery;
import net.alribex.commons.searching.PhraseQuery;
import net.alribex.commons.searching.PrefixFilter;
import net.alribex.commons.searching.PrefixQuery;
import net.alribex.commons.searching.Query;
import net.alribex.commons.searching.QueryFilter;
import net.alribex.commons.searching.QueryRoot;
import net.alribex.commons.searching.QueryStringQuery;
import net.alribex.commons.searching.RangeFilter;
import net.alribex.commons.searching.RangeQuery;
import net.alribex.commons.searching.TermFilter;
import net.alribex.commons.searching.TermQuery;
import net.alribex.commons.searching.TermsFilter;
import net.alribex.commons.searching.TermsQuery;
import net.alribex.ftindex.FTDocument;
import net.alribex.ftindex.indexing.Analyzer;
import net.alribex.ftindex.indexing.CharFilter;
import net.alribex.ftindex.indexing.CustomAnalyzer;
import net.alribex.ftindex.indexing.CustomFilter;
import net.alribex.ftindex.indexing.CustomTokenizer;
import net.alribex.ftindex.indexing.MappingCharFilter;
import net.alribex.ftindex.indexing.NGramTokenFilter;
import net.alribex.ftindex.indexing.PatternReplaceFilter;
import net.alribex.ftindex.indexing.StemTokenFilter;
import net.alribex.ftindex.indexing.TokenFilter;
import net.alribex.ftindex.indexing.Tokenizer;

import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.CustomScoreQueryBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.index.query.RangeFilterBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;

public class ElasticSearchUtil {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private ElasticSearchUtil() {
    }

    /**
     * Builds a client that reaches every given host on the fixed transport port 9300. A null hosts
     * array fails in the loop, and an empty array returns a client with no addresses added.
     */
    public static Client prepareElasticTransportClient(String[] hosts, String cluster) {

        // Sniffing lets the transport client discover further cluster nodes beyond the listed
        // hosts, and the two thread-pool entries tune the client's own pools.
        ImmutableSettings.Builder settingsBuilder = ImmutableSettings.settingsBuilder()
            .put("client.transport.sniff", true)
            .put("threadpool.management.type", "scaling")
            .put("threadpool.generic.keep_alive", "20s");

        // The cluster name is set only for a non-null, non-empty value; otherwise the library's
        // default cluster name applies.
        if(cluster != null && cluster.length() > 0) 
            settingsBuilder.put("cluster.name", cluster);

        TransportClient client = new TransportClient(settingsBuilder.build());

        for (String host : hosts) {
            client.addTransportAddress(new InetSocketTransportAddress(host, 9300));
        }

        return client;
    }

    /**
     * Maps each supported Query subclass to the matching builder, recursing into nested queries
     * (boolean clauses, custom score, filtered, has-parent, boosting) and into translateFilter for
     * filtered queries. Checks run in the order written, and the first match returns.
     */
    public static QueryBuilder translateQuery(Query query) {
        // QueryBuilder
        if (query instanceof QueryRoot) {
            // Only one wrapper level is removed; a QueryRoot whose inner query is another
            // QueryRoot matches none of the checks below and ends in the unsupported-class
            // exception.
            query = ((QueryRoot) query).getQuery();
        }
        if (query instanceof TermQuery) {
            TermQuery q = (TermQuery) query;
            // Boost is passed on only when it differs from 1.0, so a term query with boost 2.0
            // becomes termQuery(...).boost(2.0f), while boost 1.0 leaves the builder's default.
            return q.getBoost() != 1.0 ?
                QueryBuilders.termQuery(q.getField(), q.getTerm()).boost((float) q.getBoost())  :
                QueryBuilders.termQuery(q.getField(), q.getTerm());
        }
        if (query instanceof TermsQuery) {
            TermsQuery q = (TermsQuery) query;
            return QueryBuilders.termsQuery(q.getField(), q.getTerms());
        }

        if (query instanceof PhraseQuery) {
            PhraseQuery q = (PhraseQuery) query;
	    return QueryBuilders.matchPhraseQuery(q.getField(), q.getPhrase());
        }

        if (query instanceof PrefixQuery) {
            PrefixQuery q = (PrefixQuery) query;
            return QueryBuilders.prefixQuery(q.getField(), q.getPrefix());
        }

        if (query instanceof QueryStringQuery) {
            QueryStringQuery q = (QueryStringQuery) query;
            QueryStringQueryBuilder qb;
            // For this one default field, a comma is appended to the query text and the keyword
            // analyzer is used, so the string "abc" is sent as "abc,". The leading-wildcard option
            // is set only on the other branch.
            if ("dbpediaUrl".equals(q.getDefaultField())) {
                qb = QueryBuilders.queryString(q.getString() + ",").analyzer("keyword");
	    } else {
	        qb = QueryBuilders.queryString(q.getString()).allowLeadingWildcard(true);	    
	    }
            // Applied after either branch, so the dbpediaUrl case also gets its default field set
            // to that same name.
            if (q.getDefaultField() != null) {
                qb = qb.defaultField(q.getDefaultField());
            }
            return qb;
        }

        if (query instanceof BooleanQuery) {
            BooleanQuery q = (BooleanQuery) query;
            BoolQueryBuilder qb = QueryBuilders.boolQuery();
            // Each clause is translated recursively and added under its occur kind in clause
            // order. A query with no clauses yields an empty bool query.
            for (BooleanQuery.Clause clause : q.getClauses()) {
                QueryBuilder subQuery = translateQuery(clause.getQuery());
                switch (clause.getOccur()) {
                    case MUST:
                        qb = qb.must(subQuery);
                        break;
                    case MUST_NOT:
                        qb = qb.mustNot(subQuery);
                        break;
                    case SHOULD:
                        qb = qb.should(subQuery);
                        break;
                }
            }
            return qb;
        }

        if (query instanceof RangeQuery) {
            RangeQuery<?> q = (RangeQuery<?>) query;
            RangeQueryBuilder qb = QueryBuilders.rangeQuery(q.getField());
            // Only String, Integer, Long, Float and Double bounds are copied; a bound that is null
            // or of any other class leaves that side of the range unset. The same holds for the
            // upper bound below.
            if (q.getFrom() instanceof String) {
                qb.from((String) q.getFrom());
            } else if (q.getFrom() instanceof Integer) {
                qb.from((Integer) q.getFrom());
            } else if (q.getFrom() instanceof Long) {
                qb.from((Long) q.getFrom());
            } else if (q.getFrom() instanceof Float) {
                qb.from((Float) q.getFrom());
            } else if (q.getFrom() instanceof Double) {
                qb.from((Double) q.getFrom());
            }
            if (q.getTo() instanceof String) {
                qb.to((String) q.getTo());
            } else if (q.getTo() instanceof Integer) {
                qb.to((Integer) q.getTo());
            } else if (q.getTo() instanceof Long) {
                qb.to((Long) q.getTo());
            } else if (q.getTo() instanceof Float) {
                qb.to((Float) q.getTo());
            } else if (q.getTo() instanceof Double) {
                qb.to((Double) q.getTo());
            }
            // Inclusiveness is always copied, even when the matching bound was not set.
            qb.includeLower(q.isIncludeFrom());
            qb.includeUpper(q.isIncludeTo());
            return qb;
        }

        // Custom QueryBuilder
        if (query instanceof CustomScoreQuery) {
            CustomScoreQuery q = (CustomScoreQuery) query;
            // The wrapped query is translated first. The script is always set, while lang and each
            // script parameter are added only when present.
            CustomScoreQueryBuilder qb = QueryBuilders.customScoreQuery(translateQuery(q.getQuery()));
            qb.script(q.getScript());
            if (q.getLang() != null) {
                qb.lang(q.getLang());
            }
            if (q.getParams() != null) {
                for (Map.Entry<String, Double> e : q.getParams().entrySet()) {
                    qb.param(e.getKey(), e.getValue());
                }
            }
            return qb;
        }

        // Filtered QueryBuilder
        if (query instanceof FilteredQuery) {
            FilteredQuery q = (FilteredQuery) query;
            // Translates the query part here and the filter part through translateFilter, so a
            // filter can itself hold queries that come back into this method.
            return QueryBuilders.filteredQuery(translateQuery(q.getQuery()), translateFilter(q.getFilter()));
        }

        if (query instanceof HasParentQuery) {
            HasParentQuery q = (HasParentQuery) query;
            return QueryBuilders.hasParentQuery(q.getType(), translateQuery(q.getQuery()));
        }

        //Negative querying
        if (query instanceof BoostingQuery) {
            BoostingQuery q = (BoostingQuery) query;
            // Both parts are translated recursively, and both boosts are narrowed from double to
            // float.
            return QueryBuilders.boostingQuery().positive(translateQuery(q.getPositive()))
                    .negative(translateQuery(q.getNegative()))
                    .boost((float) q.getBoost())
                    .negativeBoost((float) q.getNegativeBoost());
        }

        //Match ALL
        if (query instanceof MatchAllQuery) {
            MatchAllQuery q = (MatchAllQuery) query;
            // Unlike the term query above, the boost is set even when it equals 1.0.
            return QueryBuilders.matchAllQuery().boost((float) q.getBoost());
        }

        // Reached for any class not handled above. A null query also arrives here, where getClass
        // throws a NullPointerException instead of this exception.
        throw new RuntimeException("Unsupported query class: " + query.getClass().getName());
    }

    /**
     * Filter counterpart of translateQuery, with the same single-level root unwrapping, recursion
     * for boolean and has-parent filters, and exception for unknown classes. QueryFilter sends its
     * content back through translateQuery.
     */
    public static FilterBuilder translateFilter(Filter filter) {
        if (filter instanceof FilterRoot) {
            filter = ((FilterRoot) filter).getFilter();
        }
        if (filter instanceof TermFilter) {
            TermFilter f = (TermFilter) filter;
            // Term, terms and prefix filters carry no boost, unlike their query counterparts.
            return FilterBuilders.termFilter(f.getField(), f.getTerm());
        }
        if (filter instanceof TermsFilter) {
            TermsFilter f = (TermsFilter) filter;
            return FilterBuilders.termsFilter(f.getField(), f.getTerms());
        }
        if (filter instanceof PrefixFilter) {
            PrefixFilter f = (PrefixFilter) filter;
            return FilterBuilders.prefixFilter(f.getField(), f.getPrefix());
        }
        if (filter instanceof QueryFilter) {
            QueryFilter f = (QueryFilter) filter;
            QueryBuilder q = translateQuery(f.getQuery());
            return FilterBuilders.queryFilter(q);
        }
        if (filter instanceof BooleanFilter) {
            BooleanFilter f = (BooleanFilter) filter;
            BoolFilterBuilder fb = FilterBuilders.boolFilter();
            // Sub-filters are translated recursively and added in clause order under their occur
            // kind.
            for (BooleanFilter.FilterClause clause : f.getClauses()) {
                FilterBuilder subFilter = translateFilter(clause.getFilter());
                switch (clause.getOccur()) {
                    case MUST:
                        fb = fb.must(subFilter);
                        break;
                    case MUST_NOT:
                        fb = fb.mustNot(subFilter);
                        break;
                    case SHOULD:
                        fb = fb.should(subFilter);
                        break;
                }

            }
            return fb;
        }
        if (filter instanceof HasParentFilter) {
            HasParentFilter f = (HasParentFilter) filter;
            // A non-null query takes precedence, and the filter is translated only when the query
            // is null.
            return f.getQuery() != null ? FilterBuilders.hasParentFilter(f.getType(), translateQuery(f.getQuery())) : FilterBuilders.hasParentFilter(f.getType(), translateFilter(f.getFilter()));
        }
        if (filter instanceof RangeFilter) {
            RangeFilter<?> f = (RangeFilter<?>) filter;
            // Bound handling is identical to the range query case: only the five listed classes
            // are copied, and inclusiveness is always set.
            RangeFilterBuilder fb = FilterBuilders.rangeFilter(f.getField());
            if (f.getFrom() instanceof String) {
                fb.from((String) f.getFrom());
            } else if (f.getFrom() instanceof Integer) {
                fb.from((Integer) f.getFrom());
            } else if (f.getFrom() instanceof Long) {
                fb.from((Long) f.getFrom());
            } else if (f.getFrom() instanceof Float) {
                fb.from((Float) f.getFrom());
            } else if (f.getFrom() instanceof Double) {
                fb.from((Double) f.getFrom());
            }
            if (f.getTo() instanceof String) {
                fb.to((String) f.getTo());
            } else if (f.getTo() instanceof Integer) {
                fb.to((Integer) f.getTo());
            } else if (f.getTo() instanceof Long) {
                fb.to((Long) f.getTo());
            } else if (f.getTo() instanceof Float) {
                fb.to((Float) f.getTo());
            } else if (f.getTo() instanceof Double) {
                fb.to((Double) f.getTo());
            }
            fb.includeLower(f.isIncludeFrom());
            fb.includeUpper(f.isIncludeTo());
            return fb;
        }
        throw new RuntimeException("Unsupported filter class: " + filter.getClass().getName());
    }

    /**
     * Keys are the boxed wrapper classes, so a field whose type is a primitive such as int.class
     * finds no entry and falls back to "string" in getFieldTypeName.
     */
    private static final Map<Class<?>, String> FIELD_TYPE_NAME = Collections.unmodifiableMap(new HashMap<Class<?>, String>() {
        {
            put(String.class, "string");
            put(Integer.class, "integer");
            put(Long.class, "long");
            put(Float.class, "float");
            put(Double.class, "double");
            put(Boolean.class, "boolean");
        }
    });

    /**
     * Any type missing from the map, such as java.util.Date, is mapped as "string".
     */
    public static String getFieldTypeName(FTDocument.DataField dataField) {
        String typeName = FIELD_TYPE_NAME.get(dataField.getType());
        return typeName != null ? typeName : FIELD_TYPE_NAME.get(String.class);
    }

    /**
     * Appends _parent (when a parent type is given), _source, properties and, when needed, _id
     * into a type object that the caller opened and must close afterwards. The list is traversed
     * twice, once to split _source and once for properties, so both keep the list's order.
     */
    public static void addMappings(List<FTDocument.DataField> dataFields, String parent, XContentBuilder typeNode) throws IOException {
        List<String> includes = new ArrayList<String>();
        List<String> excludes = new ArrayList<String>();
        // Fields with store() go into the _source includes, and all others into the excludes, so
        // every field appears in exactly one of the two arrays.
        for (FTDocument.DataField dataField: dataFields) {
            if (dataField.store()) {
                includes.add(dataField.getName());
            } else {
                excludes.add(dataField.getName());
            }
        }
        //Specify father type to use parent-join structure
        if (parent != null) {
            typeNode.startObject("_parent");
            typeNode.field("type", parent);
            typeNode.endObject();
        }
        typeNode.startObject("_source");
        typeNode.array("includes", includes.toArray());
        typeNode.array("excludes", excludes.toArray());
        typeNode.endObject();
        typeNode.startObject("properties");
        // Set when a field named _id asks to be stored in the index; that setting is then written
        // as a separate _id object after properties, not inside the field's own entry.
        boolean storeId = false;
        for (FTDocument.DataField dataField : dataFields) {
            typeNode.startObject(dataField.getName()).field("type", getFieldTypeName(dataField));
            if (dataField.store_in_index()) {
                if (dataField.getName().equals("_id")) {
                    storeId = true;
                } else {
                    typeNode.field("store", "yes");
                }
            }
            // A field that is not indexed gets "no", and an indexed but unanalyzed field gets
            // "not_analyzed". An indexed, analyzed field writes no index entry and keeps the
            // engine default.
            if (!dataField.index()) {
                typeNode.field("index", "no");
            } else if (!dataField.analyzed()) {
                typeNode.field("index", "not_analyzed");
            }
            // A boost of 1.0 is omitted; for example, 1.5 writes "boost": 1.5.
            if (dataField.getBoost() != 1.0) {
                typeNode.field("boost", dataField.getBoost());
            }
            // When both analyzers are present and their names compare equal, a single "analyzer"
            // entry is written. Otherwise each present analyzer gets its own index_analyzer or
            // search_analyzer entry, and none is written when both are null.
            if (dataField.getAnalyzerForIndexing() != null && dataField.getAnalyzerForSearch() != null
                && dataField.getAnalyzerForIndexing().getName() == dataField.getAnalyzerForSearch().getName()) {
                typeNode.field("analyzer", dataField.getAnalyzerForIndexing().getName());
            } else {
                if (dataField.getAnalyzerForIndexing() != null) {
                    typeNode.field("index_analyzer", dataField.getAnalyzerForIndexing().getName());
                }
                if (dataField.getAnalyzerForSearch() != null) {
                    typeNode.field("search_analyzer", dataField.getAnalyzerForSearch().getName());
                }
            }
            typeNode.endObject();
        }
        typeNode.endObject();
        if (storeId) {
            typeNode.startObject("_id");
            typeNode.field("store", "yes");
            typeNode.endObject();
        }
    }

    /**
     * Collects the custom analyzers used by the fields, plus their tokenizers, token filters and
     * char filters, and writes them inside an "analysis" object. It returns true after closing
     * that object, or false when no custom analyzer was found.
     */
    public static boolean addAnalyzers(List<FTDocument.DataField> dataFields, XContentBuilder settingsNode) throws IOException {
        settingsNode.startObject("analysis");
        List<Analyzer> analyzers = new ArrayList<Analyzer>();
        List<Tokenizer> tokenizers = new ArrayList<Tokenizer>();
        List<TokenFilter> tokenFilters = new ArrayList<TokenFilter>();
        List<CharFilter> charFilters = new ArrayList<CharFilter>();
        // Each component is de-duplicated by name, and the first one seen wins: a later component
        // with the same name but different settings is dropped without notice.
        Set<String> processedAnalyzerName = new HashSet<String>();
        Set<String> processedTokenizerName = new HashSet<String>();
        Set<String> processedTokenFilterName = new HashSet<String>();
        Set<String> processedCharFilterName = new HashSet<String>();
        for (FTDocument.DataField dataField: dataFields) {
            // Both the indexing and search analyzer of each field are checked, and a null one is
            // skipped. When both share one name, only the first is processed.
            for (Analyzer analyzer : new Analyzer[]{dataField.getAnalyzerForIndexing(), dataField.getAnalyzerForSearch()}) {
                if (analyzer == null) {
                    continue;
                }
                if (processedAnalyzerName.contains(getComponentName(analyzer))) {
                    continue;
                }
                // Only custom analyzers and their parts are written to settings. Other analyzers
                // are just recorded by name below, so they are skipped on later fields too.
                if (analyzer instanceof CustomAnalyzer) {
                    analyzers.add(analyzer);
                    Tokenizer tokenizer = ((CustomAnalyzer) analyzer).getTokenizer();
                    String tokenizerName = getComponentName(tokenizer);
                    if (!processedTokenizerName.contains(tokenizerName)) {
                        tokenizers.add(tokenizer);
                        processedTokenizerName.add(tokenizerName);
                    }
                    for (TokenFilter tokenFilter : ((CustomAnalyzer) analyzer).getTokenFilters()) {
                        String tokenFilterName = getComponentName(tokenFilter);
                        if (!processedTokenFilterName.contains(tokenFilterName)) {
                            tokenFilters.add(tokenFilter);
                            processedTokenFilterName.add(tokenFilterName);
                        }
                    }
                    for (CharFilter charFilter : ((CustomAnalyzer) analyzer).getCharFilters()) {
                        String charFilterName = getComponentName(charFilter);
                        if (!processedCharFilterName.contains(charFilterName)) {
                            charFilters.add(charFilter);
                            processedCharFilterName.add(charFilterName);
                        }
                    }
                }
                processedAnalyzerName.add(analyzer.getName());
            }
        }
        // The method returns here without writing analyzer, tokenizer, filter or char_filter
        // entries.
        if (analyzers.size() == 0) {
            return false;
        }
        settingsNode.startObject("analyzer");
        for (Analyzer analyzer : analyzers) {
            addAnalyzer(analyzer, settingsNode);
        }
        settingsNode.endObject();
        // Each section is opened only when its list is non-empty, and entries keep the first-seen
        // order from the loop above.
        if (tokenizers.size() > 0) {
            settingsNode.startObject("tokenizer");
            for (Tokenizer tokenizer : tokenizers) {
                addTokenizer(tokenizer, settingsNode);
            }
            settingsNode.endObject();
        }
        if (tokenFilters.size() > 0) {
            settingsNode.startObject("filter");
            for (TokenFilter tokenFilter : tokenFilters) {
                addTokenFilter(tokenFilter, settingsNode);
            }
            settingsNode.endObject();
        }
        if (charFilters.size() > 0) {
            settingsNode.startObject("char_filter");
            for (CharFilter charFilter : charFilters) {
                addCharFilter(charFilter, settingsNode);
            }
            settingsNode.endObject();
        }
        settingsNode.endObject();
        return true;
    }

    /**
     * Analyzer is checked first, then each component kind's hasUniqueName interface. Any other
     * object throws UnsupportedOperationException, and a null argument throws a
     * NullPointerException while that message is built.
     */
    public static String getComponentName(Object component) {
        if (component instanceof Analyzer) {
            return ((Analyzer) component).getName();
        } else if (component instanceof Tokenizer.hasUniqueName) {
            return ((Tokenizer.hasUniqueName) component).getName();
        } else if (component instanceof TokenFilter.hasUniqueName) {
            return ((TokenFilter.hasUniqueName) component).getName();
        } else if (component instanceof CharFilter.hasUniqueName) {
            return ((CharFilter.hasUniqueName) component).getName();
        }
        throw new UnsupportedOperationException("Name mapping rule for " + component.getClass().getCanonicalName() + " has not been implemented.");
    }

    /**
     * The tokenizer name and the "filter" array are always written, even when the filter array is
     * empty. The char_filter array is written only when the analyzer has at least one char filter.
     */
    private static void addAnalyzer(Analyzer analyzer, XContentBuilder analyzerNode) throws IOException {
        if (analyzer instanceof CustomAnalyzer) {
            analyzerNode.startObject(analyzer.getName());
            analyzerNode.field("tokenizer", getComponentName(((CustomAnalyzer) analyzer).getTokenizer()));
            analyzerNode.startArray("filter");
            for (TokenFilter tokenFilter : ((CustomAnalyzer) analyzer).getTokenFilters()) {
                analyzerNode.value(getComponentName(tokenFilter));
            }
            analyzerNode.endArray();
            if (((CustomAnalyzer) analyzer).getCharFilters().size() > 0) {
                analyzerNode.startArray("char_filter");
                for (CharFilter charFilter : ((CustomAnalyzer) analyzer).getCharFilters()) {
                    analyzerNode.value(getComponentName(charFilter));
                }
                analyzerNode.endArray();
            }
            analyzerNode.endObject();
            return;
        }
        throw new UnsupportedOperationException("JSON mapping rule for " + analyzer.getClass().getCanonicalName() + " has not been implemented.");
    }

    /**
     * Any tokenizer that is not a CustomTokenizer throws, so the "tokenizer" section opened by
     * addAnalyzers stays empty when every collected tokenizer is custom.
     */
    private static void addTokenizer(Tokenizer tokenizer, XContentBuilder tokenizerNode) throws IOException {
        // Custom tokenizers add no settings entry
        if (tokenizer instanceof CustomTokenizer) {
            return;
        }
        throw new UnsupportedOperationException("JSON mapping rule for " + tokenizer.getClass().getCanonicalName() + " has not been implemented.");
    }

    /**
     * Each supported filter class writes an object named after the filter, with its type and
     * parameters. Any other class throws UnsupportedOperationException.
     */
    private static void addTokenFilter(TokenFilter tokenFilter, XContentBuilder tokenFilterNode) throws IOException {
        if (tokenFilter instanceof PatternReplaceFilter) {
            PatternReplaceFilter f = (PatternReplaceFilter) tokenFilter;
            tokenFilterNode
                .startObject(f.getName())
                .field("type", "pattern_replace")
                .field("pattern", f.getPattern())
                .field("replacement", f.getReplacement())
                .endObject();
        } else if (tokenFilter instanceof NGramTokenFilter) {
            NGramTokenFilter f = (NGramTokenFilter) tokenFilter;
            tokenFilterNode
                .startObject(f.getName())
                .field("type", "nGram")
                .field("min_gram", f.getMim())
                .field("max_gram", f.getMax())
                .endObject();
        } else if (tokenFilter instanceof StemTokenFilter) {
            StemTokenFilter f = (StemTokenFilter) tokenFilter;
            tokenFilterNode
                .startObject(f.getName())
                .field("type", "stemmer")
                .field("language", f.getStemName())
                .endObject();
        } else if (tokenFilter instanceof CustomFilter) {
            // The filter's own name is also written as its type, and no parameters follow.
            CustomFilter f = (CustomFilter) tokenFilter;
            tokenFilterNode
                .startObject(f.getName())
                .field("type", f.getName())
                .endObject();
        } else {
            throw new UnsupportedOperationException("JSON mapping rule for " + tokenFilter.getClass().getCanonicalName() + " has not been implemented.");
        }
    }

    /**
     * Only mapping char filters are supported. Their mappings value is written as returned by
     * getMappings, and any other char filter class throws.
     */
    private static void addCharFilter(CharFilter charFilter, XContentBuilder charFilterNode) throws IOException {
        if (charFilter instanceof MappingCharFilter) {
            MappingCharFilter f = (MappingCharFilter) charFilter;
            charFilterNode
                .startObject(f.getName())
                .field("type", "mapping")
                .field("mappings", f.getMappings())
                .endObject();
        } else {
            throw new UnsupportedOperationException("JSON mapping rule for " + charFilter.getClass().getCanonicalName() + " has not been implemented.");
        }
    }
}
