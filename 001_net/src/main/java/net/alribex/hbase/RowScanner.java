package net.alribex.hbase;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * The RowScanner class implements a scanner over the rows of a
 * {@link Collection}. The rows are read in turn using the next method. This
 * implementation is based on an internal {@link Scan} object to read the data
 * from the collection.
 * 
 * 
 * @param <KEY_TYPE>
 * @param <ROW_TYPE>
 */
public class RowScanner<KEY_TYPE, ROW_TYPE extends Row<KEY_TYPE>> {

	/* ==========================
	 * Data fields 
	 * ========================== */
	private Scan scan;

	private ResultScanner resultScanner;

	private Class<? extends ROW_TYPE> rowClass;

	private Collection<KEY_TYPE, ROW_TYPE> collection;

	/* ==========================
	 * Constructors
	 * ========================== */
	public RowScanner(ResultScanner theScanner,
			Collection<KEY_TYPE, ROW_TYPE> coll)
					throws InstantiationException, IllegalAccessException {
		resultScanner = theScanner;
		rowClass = coll.setRowClass();
		collection = coll;
	}

	/**
	 * Construct a new RowScanner object to iterate the given collection which
	 * is limited to the set of column families that can be accessed by the row
	 * type supported by the collection. 
	 * 
	 * @param coll is a {@link Collection} instance which is the target of the
	 * row iteration
	 * @throws Exception 
	 */
	public RowScanner(Collection<KEY_TYPE, ROW_TYPE> coll)
		throws InstantiationException, IllegalAccessException, Exception {

		// Create the scan based on the given collection
		this.scan = new Scan();
		// Limits the scan to the families the collection accesses; with none listed, the Scan
		// reads every family.
		for (String familyName : coll.getAccessedFamilies()) {
			this.scan.addFamily(Bytes.toBytes(familyName));
		}
		this.collection = coll;
		this.resultScanner = coll.getTable().getScanner(scan);
		this.rowClass = coll.setRowClass();
	}

	/**
	 * Returns null once the scanner is exhausted; each call creates a new row through the
	 * collection.
	 */
	public ROW_TYPE next() throws IOException, InstantiationException, IllegalAccessException {
		Result res = resultScanner.next();
		if (res != null) {
                        ROW_TYPE row = this.collection.createRow();
			row.wrapResult(res);
			return row;
		}
		close();
		return null;
	}

	/**
	 * Releases the underlying result scanner.
	 */
	public void close() {
		resultScanner.close();
	}
}
