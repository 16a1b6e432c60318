/*
 * Reads search results page by page, so that iterating goes past the first page. The constructor
 * fetches the first page through the Searcher's processQuery. Each iterator starts on that page,
 * then asks processQuery for the next page number whenever the current page runs out. The hit
 * count, fetched count and elapsed time are kept on the outer object and updated by every page an
 * iterator fetches. release() frees the first page and the latest page fetched.
 */
package net.alribex.ftindex.searching;

import java.util.Iterator;

import net.alribex.commons.searching.Query;
import net.alribex.commons.searching.SearchOption;
import net.alribex.ftindex.FTDocument;

/**
 * A Response supporting incremental scan: the following pages are fetched
 * on demand while iterating over the results.
 */
public class IncrementalResponse extends Response {
    /**
     * Overwritten with the hit count of whichever page was fetched most recently.
     */
    private long hitNum = 0;
    /**
     * Sum of the fetched counts of every page fetched so far, by the constructor and by all
     * iterators.
     */
    private int totalFetchNum = 0;
    private long totalTookMilis = 0;
    private final Searcher searcher;
    private final Query query;
    private final SearchOption option;
    /**
     * Kept for the object's whole life so that each new iterator restarts from the first page
     * without querying it again.
     */
    private Response firstResponse = null;
    /**
     * Latest page fetched by any iterator; only this page is left for release() to free.
     */
    private Response lastResponse = null;

    public IncrementalResponse(Searcher searcher, Query query, SearchOption option) {
        super(searcher.getDocumentClass());
        this.searcher = searcher;
        this.query = query;
        // The stored copy has incremental scan turned off and the caller's option object is left
        // as it was; iterators copy this stored option.
        this.option = option.copy();
        this.option.setIncrementalScan(false);
        // The first page is fetched eagerly, so a query failure surfaces in the constructor.
        firstResponse = searcher.processQuery(query, option);
        hitNum = firstResponse.getHitNum();
        totalFetchNum += firstResponse.getFetchedNum();
        totalTookMilis += firstResponse.getTookMilis();
    }

    @Override
    public long getHitNum() {
        return hitNum;
    }

    @Override
    public int getFetchedNum() {
        return totalFetchNum;
    }

    @Override
    public long getTookMilis() {
        return totalTookMilis;
    }

    @Override
    public void release() {
        // The first page and the latest page fetched during iteration are released here; earlier
        // pages are released by the iterator as it moves on.
        firstResponse.release();
        if (lastResponse != null) {
            lastResponse.release();
            lastResponse = null;
        }
    }

    @Override
    protected void wrapNthResultByDocument(int index, FTDocument document) {
        // Never reached, because the iterator takes documents from the per-page responses rather
        // than from this object.
        throw new UnsupportedOperationException("No chance to call it.");
    }

    @Override
    public FTDocument getDocument(int i) {
        // Random access by index is not offered, since later pages exist only after sequential
        // iteration fetches them.
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public Iterator<FTDocument> iterator() {
        return new IteratorImpl();
    }

    private class IteratorImpl implements Iterator<FTDocument> {
        private SearchOption option;
        private Response response;
        private Iterator<FTDocument> current;

        public IteratorImpl() {
            // Private copy, so each iterator moves its own page counter forward from the stored
            // option's page.
            option = IncrementalResponse.this.option.copy();
            response = null;
            current = IncrementalResponse.this.firstResponse.iterator();
        }

        @Override
        public boolean hasNext() {
            if (current.hasNext())
                return true;
            // current page exhausted: release it and fetch the next one
            if (response != null) {
                response.release();
            }
            // Asks for the page after the last one requested; for example, after page 0 it asks
            // for page 1.
            option.setPageToFetch(option.getPageToFetch() + 1);
            response = IncrementalResponse.this.searcher.processQuery(
                    IncrementalResponse.this.query, option);
            // Recorded so that release() can free this page if iteration stops before reaching the
            // end.
            IncrementalResponse.this.lastResponse = response;
            IncrementalResponse.this.hitNum = response.getHitNum();
            IncrementalResponse.this.totalFetchNum += response.getFetchedNum();
            IncrementalResponse.this.totalTookMilis += response.getTookMilis();
            current = response.iterator();
            // An empty page ends iteration.
            return current.hasNext();
        }

        @Override
        public FTDocument next() {
            // Does not fetch on its own: once a page is used up it returns null until hasNext()
            // has moved to the next page.
            return current.hasNext() ? current.next() : null;
        }

        /**
         * Not implemented.
         */
        @Override
        public void remove() {
        }
    }
}
