/*
 * Counts crawl-log lines by the first session-like or action-like query parameter in their URL.
 * LineMapper takes the sixth space-separated field of each line as the URL. It emits the first
 * matching prefix-plus-parameter string with a count of one, or "goodUrl" when nothing matches.
 * MyReducer sums these counts and also runs as the combiner. The result is one total per parameter
 * pattern plus one total for clean URLs.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.aggregation.StatusCodeURLNumber;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

/**
 * Count the number of bad URls in crawl.logs
 */
public class CrawlLogBadUrlsAnalyzer extends MapReduceTextOutSpec<
                                              LongWritable, Text, 
                                              Text, LongWritable, 
                                              Text, LongWritable,  
                                              TextInputFormat> {

    /**
     * Shared count of one that each mapper write reuses.
     */
    public static final LongWritable ONE = new LongWritable(1);
    /**
     * Key that collects every line whose URL matches no bad parameter.
     */
    public static final Text goodText = new Text("goodUrl");

    @Override
    public Class<? extends Mapper<LongWritable, Text, Text, LongWritable>> getMapperClass()
        throws ClassNotFoundException {
        return LineMapper.class;
    }

    @Override
    public Class<? extends Reducer<Text, LongWritable, Text, LongWritable>> getReducerClass()
        throws ClassNotFoundException {
        return MyReducer.class;
    }
    
    @Override
    public Class<? extends Reducer<Text, LongWritable, Text, LongWritable>> getCombinerClass()
    throws ClassNotFoundException {
        return MyReducer.class;
    }
    
  
    /**
     * Turns each crawl-log line into exactly one (pattern or goodUrl, 1) pair.
     */
    public static class LineMapper extends Mapper<LongWritable , Text, Text, LongWritable> {
        
        /**
         * Filled in setup and only read in map; map depends on setup having run first.
         */
        static List<String> badParams =  new ArrayList();
        static List<String> prefs =  new ArrayList();
        Text returnText = new Text();
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            // Order matters because the first match wins. All "?" patterns are tried before any
            // "&" pattern, so "x?sid=1&csi=2" yields "?sid=" and not "&csi=".
            badParams.add("csi=");
            badParams.add("sid=");
            badParams.add("s=");
            badParams.add("jsessionid=");
            badParams.add("PHPSESSID=");
            badParams.add("sendtofriend");
            badParams.add("mode=editprofile");
            badParams.add("mode=login");
            badParams.add("mode=register");
            prefs.add("?");
            prefs.add("&");
        }
        
        @Override
        protected void map(LongWritable key, Text value,
            Context context) throws IOException, InterruptedException {
            boolean bad = false;
            // The line must have at least six space-separated fields, or reading index 5 throws.
            String[] parts = value.toString().split(" ");
            String url = parts[5];
            
            // The inner break leaves the pattern loop and the bad check leaves the prefix loop, so
            // each line writes at most one pattern.
            for (String prefix : prefs) {
                for (String pattern : badParams) {
                String pattern2 = prefix + pattern;
                if (url.toString().contains(pattern2)) {
                    bad = true;
                    returnText.set(pattern2);
                    context.write(returnText, ONE);
                    break;
                }
            }
            if (bad) {
              break;
            }
            }
            if (!bad) {
                context.write(goodText, ONE);
            }
        }
    }
    
    /**
     * Sums the counts for each key. Summing is associative, so it is also safe as the combiner on
     * partial counts.
     */
    public static class MyReducer extends Reducer<Text, LongWritable, Text, LongWritable> {
        
        @Override
        protected void reduce(Text key, Iterable<LongWritable> values,
            Context context) throws IOException, InterruptedException {
          long sum = 0;
          for(LongWritable value : values) {
        try {
          sum += value.get();
        } catch (NumberFormatException ex){
          Logger.getLogger(StatusCodeURLNumber.class.getName()).log(Level.WARNING, key + ": " + ex.getMessage()); 
        }
          }

          // Emits the total for the key, e.g. three partial values 1, 4 and 2 give 7.
          context.write(key, new LongWritable(sum));
        }
        
    }
}
