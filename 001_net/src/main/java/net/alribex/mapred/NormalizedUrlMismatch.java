/*
 * Scans an HBase table of resources and reports rows whose stored meta:url differs from the row
 * key by more than a trailing slash. The scan requests every version of four meta columns. The
 * mapper counts rows and versions, reads the first version returned for each row, and emits a
 * tab-separated report of status code, version count, key and stored URL for each mismatch. The
 * reducer keeps one report per key. NormalizeUrls also uses the COUNTERS enum.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.Collection;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class NormalizedUrlMismatch extends
        ResourceMapReduceHBaseInSpec<Text, Text, Text, Text, TextOutputFormat<Text, Text>> {


    public static enum COUNTERS {
        IMR_VERSIONS,
        IMR_ROWS,
        IMR_DEDUPLICATED,
        IMR_MISMATCHED
    }


    @Override
    public Scan getScanObject() {
        Scan scan = new Scan();
        // With no argument, every stored version is returned, which the mapper's IMR_VERSIONS
        // count depends on.
        scan.setMaxVersions();
        // Fetches 100 rows per scanner round trip. Block caching is off so that a full-table pass
        // does not fill the region servers' block cache.
        scan.setCaching(100);
        scan.setCacheBlocks(false);
        scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("detectedMime"));
        scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("mime"));
        scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("statusCode"));
        scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("url"));

        return scan;
    }

    @Override
    public RowSchema getAddOnSchema() {
        return new RowSchema();
    }

    @Override
    public String[] getRequiredColumnFamilies() {
        return new String[0];
    }

    public Class<? extends Mapper<Text, Resource, Text, Text>> getMapperClass()
            throws ClassNotFoundException {
        return Mapper1.class;
    }

    public Class<? extends Reducer<Text, Text, Text, Text>>
    getReducerClass() throws ClassNotFoundException {
        return Reducer1.class;
    }

    public static class Mapper1 extends
            Mapper<Text, Resource, Text, Text> {

        @Override
        protected void map(Text imr, Resource resource, Context context)
                throws IOException, InterruptedException {
            // The version and row counters are updated for every row, including rows with no
            // versions.
            Collection<ResourceVersion> rowVersions = resource.getRowVersions(ResourceVersion.class);
            int versions = rowVersions.size();
            context.getCounter(COUNTERS.IMR_VERSIONS).increment(
                    versions);
            context.getCounter(COUNTERS.IMR_ROWS).increment(1);
            if (!rowVersions.isEmpty()) {
                // Only the first version the collection yields is compared; the other versions
                // count toward the total but are not compared.
                ResourceVersion version = rowVersions.iterator()
                        .next();
                String normalizedUrl = (String) version
                        .getQualifierValue("meta", "url");
                String url = resource.getKey();
                String statusCode = version.getStatusCode();
                if (!normalizedUrlEqual(url, normalizedUrl)) {
                    context.getCounter(COUNTERS.IMR_MISMATCHED).increment(1);
                    // The key is the row key, so duplicate reports for one row meet in a single
                    // reduce call.
                    context.write(new Text(url), new Text(statusCode + "\t" + versions + "\t" + url + "\t" + normalizedUrl));
                }
            }
        }
    }

    /**
     * Same rule as in NormalizeUrls: equal strings, or strings differing by one trailing slash,
     * match, and any null is a mismatch.
     */
    private static boolean normalizedUrlEqual(String url, String normalized) {
        if (url == null || normalized == null)
            return false;
        else if (url.equals(normalized))
            return true;
        else if (url.endsWith("/") && url.equals(normalized + "/"))
            return true;
        else if (normalized.endsWith("/") && (url + "/").equals(normalized))
            return true;
        else
            return false;
    }

    public static class Reducer1 extends
            Reducer<Text, Text, Text, Text> {

        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
            // Writes only the first value for each key, moved into the key position with an empty
            // value, so each mismatched row key yields one output line holding the full
            // tab-separated report.
            context.write(values.iterator().next(), new Text());
        }

    }
}
