/*
 * Copies one HBase column out to text files. main opens the table named by the first argument and
 * scans the family:qualifier given as the second. Each row's cell value goes to its own numbered
 * file, in the optional third-argument directory or else the current one, with progress printed
 * every 1000 files.
 */
package net.alribex.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.util.Bytes;

public class ExportColumnOfHBaseAsTexts {

	private ExportColumnOfHBaseAsTexts() {
	}

	public static void main(String[] args) throws Exception {
		HTable table = new HTable(HBaseConfiguration.create(), args[0]);
		// The argument must be "family:qualifier"; without a colon, token[1] is out of bounds.
		String[] token = args[1].split(":");
		byte[] family = Bytes.toBytes(token[0]);
		byte[] qualifier = Bytes.toBytes(token[1]);

		ResultScanner scanner = table.getScanner(family, qualifier);
		File outputDir = args.length == 3 ? new File(args[2]) : new File("./");

		int count = 1;
		for (Result result : scanner) {
			// Files are named 1.txt, 2.txt and so on, in scanner order.
			File outputFile = new File(outputDir, String.valueOf(count) + ".txt");
			OutputStream out = new FileOutputStream(outputFile);
			out.write(result.getValue(family, qualifier));
			out.close();
			if (count % 1000 == 0) {
				System.out.println("dump " + count + "files");
			}
			count++;
		}
		scanner.close();
		table.close();
	}
}
