package net.alribex.ftindex.searching;

import java.util.Iterator;

import net.alribex.ftindex.FTDocument;

/**
 * Embed the returned result of a search query.
 */
public abstract class Response implements Iterable<FTDocument> {
    private final Class<? extends FTDocument> documentClass;

    public Response(Class<? extends FTDocument> clazz) {
        documentClass = clazz;
    }

    public Class<? extends FTDocument> getDocumentClass() {
        return documentClass;
    }

    public abstract long getHitNum();

    public abstract int getFetchedNum();

    /**
     * Time used to perform the hits query
     * 
     * @return Time in millis
     */
    public abstract long getTookMilis();

    /**
     * Releases all resources used by the response.
     * 
     */
    public abstract void release();

    /**
     * Wrap the nth result into the given document.
     * 
     * @param index
     *            Index of the result to wrap
     * @param document
     *            Document to wrap
     */
    protected abstract void wrapNthResultByDocument(int index, FTDocument document);

    protected FTDocument newDocumentInstance() {
        try {
            // The document class needs an accessible no-argument constructor; otherwise a
            // RuntimeException is thrown without the original cause.
            return documentClass.newInstance();
        } catch (Exception ex) {
            throw new RuntimeException();
        }
    }

    /**
     * Wrap the nth result into a new document.
     * 
     * @param i
     *            Index of the result to wrap
     * @return New document
     */
    public FTDocument getDocument(int i) {
        // Unlike the iterator, this gives a fresh document on each call, so it is safe to keep.
        final FTDocument document = newDocumentInstance();
        wrapNthResultByDocument(i, document);
        return document;
    }

    /**
     * Retrieve a iterator over the searching results.
     * 
     * @return The documentIterator
     */
    @Override
    public Iterator<FTDocument> iterator() {
        return new IteratorImpl();
    }

    protected class IteratorImpl implements Iterator<FTDocument> {
        protected int index = -1;
        private FTDocument document = null;

        @Override
        public boolean hasNext() {
            // Only fetched results are iterated, not all hits; with nothing fetched, hasNext() is
            // false from the start.
            return index + 1 < Response.this.getFetchedNum();
        }

        @Override
        public FTDocument next() {
            // Past the end this returns null rather than throwing NoSuchElementException.
            if (!hasNext())
                return null;
            index++;
            // the same document instance is reused for every result
            if (document == null)
                document = Response.this.newDocumentInstance();
            // Clearing first stops fields from the previous result leaking into one that does not
            // set them.
            document.clear();
            Response.this.wrapNthResultByDocument(index, document);
            return document;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Not implemented");
        }
    }
}
