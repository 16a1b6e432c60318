/*
 * Checked exception that coprocessors throw from process, carrying only a message.
 */
package net.alribex.hbase;

public class CoProcessorException extends Exception {

    public CoProcessorException(String msg) {
        super(msg);
    }

}
