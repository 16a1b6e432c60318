/*
 * Narrows the HBase aggregation job to whole metadata and baseline families, filtered by a regex
 * on baseline:textContent, and declares meta as a required family. It also defines its own
 * aggregation map of four entries.
 */
package net.alribex.aggregation.mapred;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.aggregation.Aggregation;
import net.alribex.aggregation.DomainMimeURLNumberAggregation;
import net.alribex.aggregation.DomainURLNumberAggregation;
import net.alribex.aggregation.MimeURLNumberAggregation;
import net.alribex.aggregation.StatusCodeURLNumber;
import net.alribex.aggregation.TLDURLNumberAggregation;
import net.alribex.aggregation.TermNumberAggregation;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.RowSchema;
import net.alribex.views.filters.FilterFactory;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;

public class CompoundAggregation extends AggregationComputationMultipleKey {

	@Override
	public RowSchema getAddOnSchema() {
		return super.getAddOnSchema();
	}

	@Override
	public String[] getRequiredColumnFamilies() {
		String[] families = { "meta" };
		return families;
	}

	/**
	 * Builds on the superclass scan, keeping its column selections and all-versions setting, then
	 * sets caching to 100 whatever value the superclass left and adds two whole families.
	 */
	@Override
	public Scan getScanObject() {
		try {
			System.out.println(getMapOutputKeyClass());
			System.out.println(getMapOutputValueClass());
			System.out.println(getOutputKeyClass());
			System.out.println(getOutputValueClass());
		} catch (ClassNotFoundException ex) {
			Logger.getLogger(AggregationComputationMultipleKey.class.getName())
					.log(Level.SEVERE, null, ex);
		}
		Scan scan = super.getScanObject();
		scan.setCaching(100);
		scan.setCacheBlocks(false);
		scan.addFamily(Bytes.toBytes(ResourceColl.METADATA_CF));
		scan.addFamily(Bytes.toBytes("baseline"));

		// The .+ pattern matches only non-empty values; setFilter replaces any filter the scan
		// already held.
		Filter buildFilter = FilterFactory.buildRegexFilter("baseline",
				"textContent", ".+");
		scan.setFilter(buildFilter);
		System.out.println(scan);
		return scan;

	}

	/**
	 * Being static, this hides rather than overrides the superclass getAggMap, so which map a
	 * caller gets depends on the class named at the call site. Entries are keyed by
	 * getAggregationID, so two aggregations with equal IDs would leave only the later one.
	 */
	public static Map<Writable, Aggregation> getAggMap() {
		Map<Writable, Aggregation> aggregations = new HashMap<Writable, Aggregation>();

		DomainURLNumberAggregation dn = new DomainURLNumberAggregation();
		TLDURLNumberAggregation tld = new TLDURLNumberAggregation();
		StatusCodeURLNumber sc = new StatusCodeURLNumber();
		MimeURLNumberAggregation mi = new MimeURLNumberAggregation();
		DomainMimeURLNumberAggregation domi = new DomainMimeURLNumberAggregation();
		TermNumberAggregation termNth = new TermNumberAggregation();

		aggregations.put(dn.getAggregationID(), dn);
		aggregations.put(tld.getAggregationID(), tld);
		aggregations.put(sc.getAggregationID(), sc);
		aggregations.put(mi.getAggregationID(), mi);

		return aggregations;
	}
}
