/*
 * Runs a set of aggregations as a MapReduce job over HBase resource rows. The outer class supplies
 * the scan, the column families, the add-on schema and the mapper, combiner and reducer classes.
 * Each task phase builds its own aggregation map from getAggMap in setup, keyed by aggregation ID.
 * The mapper feeds every version of each row to every aggregation and writes an
 * AggregationKeyMultiple that carries that ID. The combiner and reducer then use the ID in the key
 * to find the same aggregation again and hand it the grouped values.
 */
package net.alribex.aggregation.mapred;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.aggregation.Aggregation;
import net.alribex.aggregation.AggregationKeyMultiple;
import net.alribex.aggregation.BadPDF;
import net.alribex.aggregation.CrawlidDomainURLNumber;
import net.alribex.aggregation.CrawlidMimeURLNumber;
import net.alribex.aggregation.CrawlidSCURLNumber;
import net.alribex.aggregation.CrawlidTLDURLNumber;
import net.alribex.aggregation.DomainMimeURLNumberAggregation;
import net.alribex.aggregation.DomainURLNumberAggregation;
import net.alribex.aggregation.MimeTypeAverageLength;
import net.alribex.aggregation.MimeURLNumberAggregation;
import net.alribex.aggregation.OriginalMimeTypeAverageLength;
import net.alribex.aggregation.OriginalMimeURLNumberAggregation;
import net.alribex.aggregation.ShingleUrl;
import net.alribex.aggregation.SourcesRatesAggregation;
import net.alribex.aggregation.SourcesStatesAggregation;
import net.alribex.aggregation.StatusCodeURLNumber;
import net.alribex.aggregation.TLDURLNumberAggregation;
import net.alribex.aggregation.TermNumberAggregation;
import net.alribex.aggregation.UrlContentPath;
import net.alribex.hbase.Collection;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.mapred.ImrReducerGeneric;
import net.alribex.mapred.ResourceMapReduceHBaseInSpec;
import net.alribex.views.filters.FilterFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.Reducer;

public class AggregationComputationMultipleKey extends
		ResourceMapReduceHBaseInSpec<AggregationKeyMultiple, Text, Text, Text, OutputFormat<Text, Text>> {

	/**
	 * Returns an empty array; the columns actually read are chosen in getScanObject.
	 */
	@Override
	public String[] getRequiredColumnFamilies() {
		String[] families = {};
		return families;
	}

	@Override
	public Class getMapperClass() throws ClassNotFoundException {
		return AggregationMapper.class;
	}

	@Override
	public Class getReducerClass() throws ClassNotFoundException {
		return AggregationReducer.class;
	}

	@Override
	public Class<? extends Reducer<AggregationKeyMultiple, Text, Text, Text>> getCombinerClass()
			throws ClassNotFoundException {
		return AggregationCombiner.class;
	}

	Configuration putAggDefinitionIntoConfiguration(
			Map<String, Aggregation> aggs, Configuration conf) {
		for (Map.Entry<String, Aggregation> e : aggs.entrySet()) {
			String key = e.getKey();
			Aggregation agg = e.getValue();
		}
		return null;
	}

	/**
	 * Starts from the superclass scan and adds the meta:crawlId and meta:contentPath columns over
	 * all stored versions, because the mapper iterates every ResourceVersion of a row.
	 */
	@Override
	public Scan getScanObject() {
		// Prints the four key and value classes; a ClassNotFoundException here is only logged, so
		// the scan is still built.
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

		FilterFactory.buildRegexFilter("meta", "crawlId", "R1itdomain");
		// A caching value of 0 or 1 is raised to 50 rows per round trip; a larger value set by the
		// superclass is kept.
		if (scan.getCaching() <= 1)
			scan.setCaching(50);
		scan.setCacheBlocks(false);
		scan.setMaxVersions(); // we need to get all versions
		scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("crawlId"));
		scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("contentPath"));

		System.out.println(scan);
		return scan;

	}

	/**
	 * Declares one extra qualifier, textFingerprint, in the metadata family with byte[] values;
	 * main writes this schema into a configuration and reads it back.
	 */
	@Override
	public RowSchema getAddOnSchema() {
		RowSchema addOn = new RowSchema();
		addOn.addQualifier("textFingerprint", ResourceColl.METADATA_CF,
				byte[].class);
		return addOn;
	}

	/**
	 * Builds a new map on each call, so every mapper, combiner and reducer task holds its own
	 * aggregation instances. Only the UrlContentPath instance is put into the map, so a key
	 * carrying any other aggregation ID finds no entry downstream and yields no output in the
	 * combiner or reducer.
	 */
	public static Map<Writable, Aggregation> getAggMap() {
		Map<Writable, Aggregation> aggregations = new HashMap<Writable, Aggregation>();

		DomainURLNumberAggregation dn = new DomainURLNumberAggregation();
		TLDURLNumberAggregation tld = new TLDURLNumberAggregation();
		StatusCodeURLNumber sc = new StatusCodeURLNumber();
		MimeURLNumberAggregation mi = new MimeURLNumberAggregation();
		OriginalMimeURLNumberAggregation omi = new OriginalMimeURLNumberAggregation();
		DomainMimeURLNumberAggregation domi = new DomainMimeURLNumberAggregation();
		TermNumberAggregation termNth = new TermNumberAggregation();
		BadPDF badpdf = new BadPDF();
		MimeTypeAverageLength maml = new MimeTypeAverageLength();
		OriginalMimeTypeAverageLength omaml = new OriginalMimeTypeAverageLength();

		CrawlidSCURLNumber csc = new CrawlidSCURLNumber();
		CrawlidDomainURLNumber cd = new CrawlidDomainURLNumber();
		CrawlidTLDURLNumber ctld = new CrawlidTLDURLNumber();
		CrawlidMimeURLNumber cm = new CrawlidMimeURLNumber();
		ShingleUrl shingle = new ShingleUrl();
		UrlContentPath ucp = new UrlContentPath();
		aggregations.put(ucp.getAggregationID(), ucp);

		SourcesRatesAggregation sr = new SourcesRatesAggregation();
		SourcesStatesAggregation se = new SourcesStatesAggregation();

		return aggregations;
	}

	public static class AggregationMapper extends
			Mapper<Text, Resource, AggregationKeyMultiple, Text> {
		Map<Writable, Aggregation> aggregations = new HashMap<Writable, Aggregation>();
		/**
		 * recordsProcessed counts row versions, not rows, while recordsNullEmit counts the version
		 * and aggregation pairs whose map returned null.
		 */
		long recordsProcessed = 0;
		long recordsNullEmit = 0;

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			aggregations = getAggMap();
			System.out.println("Aggregation computed: " + aggregations.keySet());
		}

		@Override
		protected void map(Text key, Resource value, Context context)
				throws IOException, InterruptedException {
			// A row with no versions is only reported; the loop below then writes nothing for it.
			java.util.Collection<ResourceVersion> versions = value
					.getRowVersions(ResourceVersion.class);
			if (versions.isEmpty()) {
				System.out.println("Empty ts set: " + value.getKey());
			}
			for (ResourceVersion resourceVersion : versions) {
				recordsProcessed++;
				// Each version goes to each aggregation. With 2 aggregations and a row of 3
				// versions this makes up to 6 writes, and every null result adds one to
				// recordsNullEmit instead.
				for (Aggregation agg : aggregations.values()) {
					Pair<List<WritableComparable>, Text> p = agg
							.map(resourceVersion);
					if (p != null) {
						// The aggregation turns its list of key parts into a compound key that
						// also carries its ID, which the combiner and reducer use later to look it
						// up.
						AggregationKeyMultiple aggKey = agg
								.getAggregationKey(p.getFirst());
						context.write(aggKey, p.getSecond());
					} else {
						recordsNullEmit++;
					}
				}
				// Status is refreshed only at multiples of 1000 versions, such as 1000 and 2000;
				// cleanup reports the final totals.
				if (recordsProcessed % 1000 == 0)
					context.setStatus("recordsProcessed: " + recordsProcessed
							+ ", recordsNullEmit: " + recordsNullEmit);
			}
		}

		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
			context.setStatus("recordsProcessed: " + recordsProcessed
					+ ", recordsNullEmit: " + recordsNullEmit);
			System.out.println("recordsProcessed: " + recordsProcessed
					+ ", recordsNullEmit: " + recordsNullEmit);
		}

	}

	/**
	 * Sends each grouped key to the aggregation named by the key's ID, passing only the key's
	 * compound value part; the aggregation writes its output through the context.
	 */
	public static class AggregationReducer
			extends
			ImrReducerGeneric<AggregationKeyMultiple, Text, Text, Text> {
		Map<Writable, Aggregation> aggregations = new HashMap<Writable, Aggregation>();

		@Override
		protected void setup(Reducer.Context context) throws IOException,
				InterruptedException {
			aggregations = getAggMap();

		}

		@Override
		protected void reduce(AggregationKeyMultiple key,
				Iterable<Text> values, Context context) throws IOException,
				InterruptedException {
			// A key whose ID is not in this task's map is skipped without output.
			Aggregation agg = aggregations.get(key.getAggregationID());
			if (agg != null) {
				agg.reduce(
						(WritableComparable) key.getCompoundAggOnValue(),
						values, context);
			}
		}

		/**
		 * Called once at the end of the task.
		 */
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}

	}

	/**
	 * Combines map output per key when the aggregation supports it, and otherwise forwards the
	 * values unchanged so the reducer still receives them.
	 */
	public static class AggregationCombiner
			extends
			ImrReducerGeneric<AggregationKeyMultiple, Text, Text, Text> {
		Map<Writable, Aggregation> aggregations = new HashMap<Writable, Aggregation>();
		/**
		 * Records, per aggregation ID string, that combine has worked before. Only true is ever
		 * stored, so after an UnsupportedOperationException the next key of that aggregation tries
		 * combine again.
		 */
		private Map<String, Boolean> aggregationHasCombiner = new HashMap<String, Boolean>();

		@Override
		protected void setup(Reducer.Context context) throws IOException,
				InterruptedException {
			aggregations = getAggMap();

		}

		@Override
		protected void reduce(AggregationKeyMultiple key,
				Iterable<Text> values, Context context) throws IOException,
				InterruptedException {
			boolean noCombiner = false;
			Aggregation agg = aggregations.get(key.getAggregationID());
			if (agg != null) {
				Boolean aggHasCombiner = aggregationHasCombiner.get(agg
						.getAggregationID().toString());
				if (aggHasCombiner != null) {
					// Only an explicit false skips combining; the key's values are then passed on
					// uncombined.
					if (aggHasCombiner == false) {
						noCombiner = true;
					}
				}
				if (!noCombiner) {
					try {
						// Unlike in the reducer, combine receives the full AggregationKeyMultiple
						// rather than only its compound value.
						agg.combine(key, values, context);
						if (aggHasCombiner == null) {
							aggregationHasCombiner.put((agg)
									.getAggregationID().toString(), true);
						}
					} catch (UnsupportedOperationException ex) {
						System.out.println("Go to definition of "
								+ (agg).getAggregationID()
								+ " and fix unsuported operation exception.");
						noCombiner = true;
					}
				}
				// Values that could not be combined go to the reducer as they are.
				if (noCombiner) {
					for (Text value : values) {
						((Reducer.Context) context).write(key, value);
					}
				}

			}

		}

		/**
		 * Called once at the end of the task.
		 */
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}
	}

	public static final String CONF_AGG_KEYS_PREFIX = "im.agg.keys";
	public static final String CONF_AGG_VALS_PREFIX = "im.agg.vals";

	/**
	 * Writes this class's add-on schema into a JobConf as a one-element list, reads it back and
	 * prints it, without submitting any job.
	 */
	public static void main(String[] args) throws MasterNotRunningException,
			ZooKeeperConnectionException, IOException, ClassNotFoundException {
		Job job=new Job();
		job.setMapOutputKeyClass(Text.class);
		JobConf jobConf=new JobConf(job.getConfiguration());
		jobConf.getOutputKeyComparator();
		AggregationComputationMultipleKey agg = new AggregationComputationMultipleKey();
		RowSchema addOnSchema = agg.getAddOnSchema();
		List l = new ArrayList();
		l.add(addOnSchema);
		Collection.setRegisteredAddonSchemasToConfiguration(
				jobConf, l);

		RowSchema read = Collection
				.readRegisteredAddonSchemasFromConfiguration(jobConf);
		System.out.println(read.convertToString());
	}
}
