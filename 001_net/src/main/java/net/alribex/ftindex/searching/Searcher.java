package net.alribex.ftindex.searching;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

import net.alribex.commons.searching.Query;
import net.alribex.commons.searching.SearchOption;
import net.alribex.ftindex.FTDocument;

/**
 * Allow to search documents within an index.
 */
public abstract class Searcher implements Closeable {
    protected final String[] hosts;
    protected final String clusterName;
    protected final String indexName;
    protected final String indexType;
    protected final Class<? extends FTDocument> documentClass;
    protected final FTDocument.Mapping mapping;
    boolean getExplanations = false;

    public Searcher(String[] hosts, String clusterName, String indexName,
            String indexType, Class<? extends FTDocument> documentClass) {
        // The copy means later changes to the caller's array do not change the hosts.
        this.hosts = Arrays.copyOf(hosts, hosts.length);
        this.clusterName = clusterName;
        this.indexName = indexName;
        this.indexType = indexType;
        this.documentClass = documentClass;
        try {
            // A throwaway instance is built only to read the mapping, so the document class needs
            // a no-argument constructor.
            FTDocument document = documentClass.newInstance();
            mapping = document.getMapping();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        // initSearcher() runs while the base constructor is still executing, before any subclass
        // fields are initialised, so it must not rely on them.
        initSearcher();
    }

    /**
     * Open the connection with the index.
     * It is called by the constructor.
     */
    protected abstract void initSearcher();

    @Override
    public abstract void close() throws IOException;

    /** 
     * @deprecated Replaced by close function. 
     */
    @Deprecated
    public final void terminateSearcher() throws IOException {
        close();
    }

    public String getIndexName() {
        return indexName;
    }

    public String getIndexType() {
        return indexType;
    }

    public Class<? extends FTDocument> getDocumentClass() {
        return documentClass;
    }

    public FTDocument.Mapping getMapping() {
        return mapping;
    }

    /**
     * Search document within an index.
     * 
     * @param query
     *            The query to evaluate
     * @param option
     *            The search options
     * @return The response of the search engine
     */
    public Response search(Query query, SearchOption option) {
        // Incremental scan wraps the query so pages are fetched lazily; otherwise a single page is
        // returned.
        return option.isIncrementalScan()
                ? new IncrementalResponse(this, query, option)
                : processQuery(query, option);
    }

    public Response search(Query query, int rowsToFetch, int pageToFetch) {
        SearchOption option = new SearchOption();
        option.setRowsToFetch(rowsToFetch);
        option.setPageToFetch(pageToFetch);
        return search(query, option);
    }

    public Response search(Query query) {
        return search(query, new SearchOption());
    }

    public Response search(String query) {
        // Free text goes through the subclass's query parser with default options.
        return search(createQueryFromText(query), new SearchOption());
    }

    public abstract Response get(String id, String... fields);

    /**
     * Search the documents which match the given query.
     * 
     * @param query
     *            The query to evaluate
     * @param option
     *            The search options
     * @return The response of the search engine
     */
    protected abstract Response processQuery(Query query, SearchOption option);

    protected abstract Query createQueryFromText(String queryTxt);

    public void setGetExplanations(boolean b) {
        getExplanations = b;
    }
}
