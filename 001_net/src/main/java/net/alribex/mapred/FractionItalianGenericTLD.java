/*
 * Computes, for each pay-level domain outside the skipped top-level domains, how many pages were
 * seen and what fraction of them have language "it". Mapper1 reads the latest language value of
 * each row and emits it under the domain from HostNameReverser. Reducer1 counts all values and the
 * case-insensitive "it" ones and writes the total and the ratio separated by a tab.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.utils.HostNameReverser;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

/**
 * Computes the ratio of italian pages per non-.it domain.
 * <p>
 * The job groups by domain and generates for each the corresponding ratio.
 */
public class FractionItalianGenericTLD extends
		ResourceMapReduceHBaseInSpec<Text, Text, Text, Text, TextOutputFormat<Text,Text>> {

	@Override
	public Scan getScanObject() {
		Scan scan = new Scan();

		// One version of the language column is enough; the mapper reads only the first version it
		// gets.
		scan.setMaxVersions(1);

		// Scanner Caching
		scan.setCaching(1000);
		scan.setCacheBlocks(false);
		
		/* This is valid only when extracting data from the meta column */
		scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("language"));

		return scan;
	}

	public RowSchema getAddOnSchema() {
		return new RowSchema();
	}

	public String[] getRequiredColumnFamilies() {
		return new String[]{};
	}

	@Override
	public Class<? extends Mapper<Text, Resource, Text, Text>> getMapperClass()
			throws ClassNotFoundException {
		return Mapper1.class;
	}

	@Override
	public Class<? extends Reducer<Text, Text, Text,Text>> getReducerClass()
			throws ClassNotFoundException {
		return Reducer1.class;
	}

	public static class Mapper1 extends
			Mapper<Text, Resource, Text, Text> {

	  @Override
		protected void map(Text key, Resource value, Context context)
		    throws IOException, InterruptedException {
	    
	    String url = value.getKey();
	    // Any URL whose TLD string ends in the letters "it" is skipped before the row versions are
	    // read.
	    if(HostNameReverser.getDomainTLDSafe(url).endsWith("it")){
	      return;
	    }
    
	    Collection<ResourceVersion> rowVersions = value.getRowVersions(ResourceVersion.class);
			if(rowVersions.isEmpty()){
			  return;
			}
			
			ResourceVersion version = rowVersions.iterator().next();
			String language = version.getQualifierValue("meta", "language");
			if(language == null){
			  // A missing language becomes the literal "null", so such pages add to the total but
			  // never to the Italian count.
			  language = "null";
			}
			
			String pld = HostNameReverser.getDomainPLDSafe(url, false);
			context.write(new Text(pld), new Text(language));
		}

	}

	public static class Reducer1 extends Reducer<Text, Text, Text, Text> {
		@Override
		protected void reduce(Text key, Iterable<Text> values,
				Context context) throws IOException, InterruptedException {

			int total=0;
			int italian=0;
			
			Text next;
			Iterator<Text> iter = values.iterator();
			while (iter.hasNext()) {
				next = iter.next();
				total++;
				if(next.toString().equalsIgnoreCase("it")){
				  italian++;
				}
			}
			// total is at least 1 because reduce is called with at least one value; e.g. values
			// "it", "IT", "en" give "3\t0.6666666666666666".
			context.write(key,new Text(total+"\t"+((double)italian/total)));
		}
	}

}
