/*
 * Unchecked exception: Collection.getRow throws it when a result is empty, and deleteRow catches
 * it.
 */
package net.alribex.hbase;

public class NotFoundException extends RuntimeException {
    public NotFoundException(String msg) {
        super(msg);
    }
}
