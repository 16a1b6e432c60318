package net.alribex.hbase;

/**
 * Generic exception raised by IM HBase API on errors not related to
 * simple failures.
 *
 */
public class IMHBaseException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it.
     */
    public IMHBaseException(String msg) {
        super(msg);
    }
}
