/*
 * Passes the file path in args[0] to TableSplitLimits.reverseHostnamesInFile.
 */
package net.alribex.test;

import java.io.IOException;

import net.alribex.hbase.utils.TableSplitLimits;

public class HostNameReverseInFile {

	public static void main(String[] args) throws IOException {
		TableSplitLimits.reverseHostnamesInFile(args[0]);
	}

}
