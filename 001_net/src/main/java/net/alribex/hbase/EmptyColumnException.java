/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package net.alribex.hbase;

public class EmptyColumnException extends RuntimeException {
    public EmptyColumnException(String msg) {
        super(msg);
    }
}
