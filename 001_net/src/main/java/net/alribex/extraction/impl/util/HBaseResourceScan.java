package net.alribex.extraction.impl.util;

import java.io.IOException;

import net.alribex.hbase.NotFoundException;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.Version;
import net.alribex.views.ExtractionViewFactory;

import org.apache.hadoop.conf.Configuration;

/**
 * Point lookups of resources by URL and version in one resource table: isReachableResource
 * looks a resource up and getResource gives the one found, with the columns of the table's views.
 */
public class HBaseResourceScan {

	private final ResourceColl collection;
	/**
	 * Holds only the result of the last lookup; each isReachableResource call overwrites it.
	 */
	private Resource resource;

	/**
	 * @throws IllegalStateException when the table cannot be opened
	 */
	public HBaseResourceScan(String tableName, Configuration conf) {
		try {
			collection = new ResourceColl(conf);
			collection.useTable(tableName);
			// The row schema of every extraction view is registered, so rows that are read carry
			// the columns of those views.
			for (ExtractionViewFactory view : collection.getSchema().getExtractionViews().values()) {
				collection.registerRowSchema(view.getSchema(conf));
			}
		} catch (Exception ex) {
			throw new IllegalStateException("Cannot open resource table " + tableName, ex);
		}
	}

	/**
	 * Limits lookups to the given family; may be called for several families.
	 */
	public void accessToFamily(String family) {
		collection.accessToFamily(family);
	}

	/**
	 * Looks up the resource of the URL with cells written at exactly this version.
	 *
	 * @return true when the table has it; getResource then returns it
	 */
	public boolean isReachableResource(String url, Version version) throws IOException, InstantiationException, IllegalAccessException {
		// Cleared first, so a failed lookup leaves getResource returning null instead of the
		// previous resource.
		resource = null;
		try {
			// Rows are keyed by the form Resource.reverseKey gives the URL, not by the URL itself.
			resource = collection.getRow(Resource.reverseKey(url), version);
		} catch (NotFoundException ex) {
			return false;
		}
		return true;
	}

	/**
	 * The resource found by the last isReachableResource call, null when it found none.
	 */
	public Resource getResource() {
		return resource;
	}
}
