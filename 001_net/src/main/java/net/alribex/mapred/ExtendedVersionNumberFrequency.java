/*
 * Counts, for each row, how many of its stored versions carry each crawl id matching a fixed
 * pattern, and tallies rows by crawl id, version count and either status code or detected MIME
 * type. The scan fetches every version of three meta columns. Mapper1 groups a row's versions by
 * crawl id, updates per-crawl counters and emits a composite text key with the value 1. Reducer1,
 * used both as combiner and reducer, sums those ones, so the output says how many rows had N
 * versions in a crawl with a given status or MIME.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

/**
 * Computes the number of versions of the content of each URL per matching crawl id.
 */
public class ExtendedVersionNumberFrequency extends
		ResourceMapReduceHBaseInSpec<Text, LongWritable, Text,LongWritable, TextOutputFormat<Text,LongWritable>> {

  private static final String REFERENCE_CRAWL_ID = "tiscali5";
	
	public static enum COUNTERS {
		IMR_VERSIONS, IMR_ROWS, IMR_DEDUPLICATED
	};

	/**
	 * One shared matcher is reset with each crawl id rather than creating a matcher per version; a
	 * crawl id is accepted only when the whole string matches the pattern.
	 */
	private static final Matcher matcher = Pattern.compile("tiscali6_.*").matcher("");
	
	@Override
	public Scan getScanObject() {
		Scan scan = new Scan();

		// With no argument every stored version is returned, so the mapper can count all of them.
		scan.setMaxVersions();

		// Scanner Caching
		scan.setCaching(100);
		// Block caching is off since a full-table scan reads each block once and would otherwise
		// push other data out of the region server cache.
		scan.setCacheBlocks(false);
		
		/* This is valid only when extracting data from the meta column */
		scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("statusCode"));
		scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("detectedMime"));
		scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("crawlId"));

		return scan;

	}

	public RowSchema getAddOnSchema() {
		return new RowSchema();
	}

	public String[] getRequiredColumnFamilies() {
		String[] families = new String[]{
			};
		return families;
	}

	@Override
	public Class<? extends Mapper<Text, Resource, Text, LongWritable>> getMapperClass()
			throws ClassNotFoundException {
		return  Mapper1.class;
	}

	@Override
	public Class<? extends Reducer<Text, LongWritable, Text, LongWritable>> getReducerClass()
			throws ClassNotFoundException {
		return  Reducer1.class;
	}

	@Override
	public Class<? extends Reducer<Text, LongWritable, Text, LongWritable>> getCombinerClass()
			throws ClassNotFoundException {
		return Reducer1.class;
	}

	public static class Mapper1 extends
			Mapper<Text, Resource, Text, LongWritable> {

		@Override
		protected void map(Text key, Resource value, Context context)
				throws IOException, InterruptedException {
			Collection<ResourceVersion> rowVersions = value
					.getRowVersions(ResourceVersion.class);
			
			// Maps crawl id to the number of this row's versions with that id; e.g. three matching
			// versions of one crawl and one of another give two entries with counts 3 and 1.
			Map<String, Long> crawlIdVersions = new HashMap<>();
			for(ResourceVersion resourceVersion : rowVersions) {
			  String crawlId = resourceVersion.getQualifierValue("meta", "crawlId");
			  // Versions without a crawlId cell are ignored and count toward nothing.
			  if(crawlId==null){
			    continue;
			  }
			  matcher.reset(crawlId);
			  if(matcher.matches()){
			    Long before = crawlIdVersions.get(crawlId);
			    long after = 1L;
			    if(before!=null){
			      after +=before;
			    }
			    crawlIdVersions.put(crawlId, after);
			  }
			}
			
			
			for(Map.Entry<String, Long> entry : crawlIdVersions.entrySet()){
			  String crawlId = entry.getKey();
			  long versions = entry.getValue();
			  
			  // Counter names are built from the crawl id, so each matching crawl gets its own
			  // pair in the "statistics" group: summed versions and the number of rows containing
			  // that crawl.
			  context.getCounter("statistics", "versions:"+crawlId).increment(versions);
			  context.getCounter("statistics", "rows:"+crawlId).increment(1);

        // Status and MIME come from the first version the collection yields, whatever its crawl
        // id; the collection is not empty here because the map only has entries when at least one
        // version was read.
        ResourceVersion version = rowVersions.iterator().next();
        String statusCode = version.getStatusCode();
        String detectedMime= version.getDetectedMime();
        
			  // Two records per crawl, e.g. a row with 3 versions of crawl X and first status 200
			  // gives key "X:200:3" plus "X:<mime>:3", each with value 1.
			  context.write(new Text(crawlId+":"+statusCode+":"+versions), new LongWritable(1L));
        context.write(new Text(crawlId+":"+detectedMime+":"+versions), new LongWritable(1L));

			}
		}
	}

	public static class Reducer1 extends Reducer<Text, LongWritable, Text, LongWritable> {
		@Override
		protected void reduce(Text key, Iterable<LongWritable> values,
				Context context) throws IOException, InterruptedException {

			LongWritable next;
			Iterator<LongWritable> iter = values.iterator();

			// Summing is associative, so the same class works as combiner: partial sums added
			// later give the same total as adding the ones directly.
			long sum=0;
			while (iter.hasNext()) {
				next = iter.next();
				sum +=next.get();
			}
			context.write(key,new LongWritable(sum));
		}
	}


}
