/*
 * Counts the lines of the text input files whose path ends in ".xml". Each line is mapped to the
 * key "count" with the value 1, and the reducer counts how many values reach that key. The result
 * is one output line: "count" followed by the total.
 */
package mapred;

import java.io.IOException;
import java.util.Iterator;

import net.alribex.mapred.ImrReducerGeneric;
import net.alribex.mapred.MapReduceSpecGeneric;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class CountLines extends MapReduceSpecGeneric<LongWritable, Text, Text, IntWritable, Text, IntWritable, TextInputFormat, TextOutputFormat<Text, IntWritable>> {

  @Override
  public Class<? extends Mapper<LongWritable, Text, Text, IntWritable>> getMapperClass() throws ClassNotFoundException {
    return ImrMapper.class;
  }

  @Override
  public Class<? extends Reducer<Text, IntWritable, Text, IntWritable>> getReducerClass() throws ClassNotFoundException {
    return ImrReducer.class;
  }

  public static class ImrMapper extends Mapper<LongWritable, Text, Text, IntWritable> {

    /**
     * One IntWritable instance is reused for every record rather than allocating a new one for
     * each line.
     */
    private IntWritable one = new IntWritable(1);

    @Override
    public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
      // Every line gets the same key, so all the counts meet in one reduce call.
      context.write(new Text("count"), one);
    }

  }

  public static class ImrReducer extends ImrReducerGeneric<Text, IntWritable, Text, IntWritable> {

    @Override
    public void reduce(Text key, Iterable<IntWritable> values, Context context) throws IOException, InterruptedException {
      int sum = 0;
      Iterator<IntWritable> i = values.iterator();
      // The reducer counts values instead of adding them. For example, three incoming 1s give 3,
      // which is also their sum because every value is 1.
      while (i.hasNext()) {
        i.next();
        sum++;
      }
      System.out.println("Reducer output: " + key + "= " + sum);
      context.write(key, new IntWritable(sum));
    }
  }

  @Override
  public PathFilter getPathFilter() {
    return new PathFilter() {
      @Override
      public boolean accept(Path path) {
        // Accepts only paths whose full string ends in ".xml", such as "data/a.xml". A path like
        // "a.xml.gz" is rejected.
        if (path.toString().endsWith(".xml")) {
          return true;
        }
        return false;
      }
    };
  }

}
