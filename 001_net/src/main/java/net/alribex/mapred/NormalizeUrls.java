/*
 * Finds input URLs that canonicalization would change. Each text line is canonicalized with the
 * default rules modified by one bit. Lines whose canonical form differs by more than a trailing
 * slash are counted and written as (original, canonical) pairs, and the reducer passes every pair
 * through. main runs the same canonicalizer on one sample URL.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.net.MalformedURLException;

import net.alribex.utils.url.Canonicalizer;
import net.alribex.utils.url.Rules;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;

public class NormalizeUrls extends
        MapReduceTextInTextOutSpec<Text, Text, Text, Text> {

    public static final String TABLE_REF = ("im.tablename");

    public Class<? extends Mapper<LongWritable, Text, Text, Text>> getMapperClass()
            throws ClassNotFoundException {
        return RemoverMapper.class;
    }

    public Class<? extends Reducer<Text, Text, Text, Text>> getReducerClass()
            throws ClassNotFoundException {
        return RemoveReducer.class;
    }

    public static class RemoverMapper extends
            Mapper<LongWritable, Text, Text, Text> {
        /**
         * Output objects reused across map calls and reset through setText before each write.
         */
        Text outTextKey = new Text();
        Text outTextValue = new Text();
        /**
         * Static, so it is rebuilt on every setup call and shared by all mapper instances in the
         * JVM.
         */
        private static Canonicalizer canonicalizer;

        public static Text NULL_TEXT = new Text();

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {

            super.setup(context);

            // Default rules with bit 8 toggled
            int x = Rules.DEFAULT_CANONICALIZATION_RULES ^ 8;
            canonicalizer = new Canonicalizer(x);
        }

        void setText(Text text, String str) {
            text.set(str == null ? "null" : str);
        }

        @Override
        protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
            String urlKey = value.toString();
            String canonUrl = canonicalizer.canonicalize(urlKey);
            // A null canonical form counts as a mismatch, because normalizedUrlEqual returns false
            // for null.
            if (!normalizedUrlEqual(urlKey, canonUrl)) {
                // Counts against the enum declared in NormalizedUrlMismatch, so both jobs report
                // under the same counter name.
                context.getCounter(NormalizedUrlMismatch.COUNTERS.IMR_MISMATCHED).increment(1);
                setText(outTextKey, urlKey);
                setText(outTextValue, canonUrl);
                context.write(outTextKey, outTextValue);

            }
        }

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
    }

    public static class RemoveReducer extends
            Reducer<Text, Text, Text, Text> {

        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
            // Identity reducer: each (original, canonical) pair is written once per occurrence,
            // grouped by original URL.
            for (Text value : values) {
                context.write(key, value);
            }
        }
    }

    /**
     * Prints the canonical form of a sample URL under the same rule value the mapper uses.
     */
    public static void main(String[] args) throws MalformedURLException {
        String url = "http://www.sample-shop.example/(zkkrixauyuc3qrufp0oxhfqf)";
        String hex = "1fff1";

        int x = Rules.DEFAULT_CANONICALIZATION_RULES ^ 8;
        Canonicalizer canonicalizer = new Canonicalizer(x);

        int value = Integer.parseInt(hex, 16);
        System.out.println("tomas: " + value +  " = " + x);
        System.out.println(canonicalizer.canonicalize(url));
    }
}
