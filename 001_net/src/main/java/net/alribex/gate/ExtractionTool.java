/*
 * Runs a Hadoop MapReduce job that counts records per key over the files of an input directory
 * whose names end in the chosen suffix. run() parses the two path arguments and configures the job
 * through overridable getters. It adds each matching file as an input path, lets setupJob() adjust
 * the job, then waits for it to finish. ImrMapper emits each record key with the value 1, and
 * ImrReducer writes the number of values received for each key.
 */
package net.alribex.gate;

import java.io.IOException;
import java.util.List;

import net.alribex.mapred.reader.WholeFileInputFormat;
import net.alribex.utils.HDFSUtils;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ExtractionTool extends Configured implements Tool{

    public static void main(String[] args) throws Exception {
        int res = ToolRunner.run(new Configuration(), new ExtractionTool(), args);
        System.exit(res);
    }

    @Override
    public int run(String[] args) throws Exception {

        // The Configuration from getConf() is used here, so settings ToolRunner put on it are
        // passed to the job.
        Configuration conf = getConf();

        // The Job is built from the Configuration that ToolRunner handed in through getConf().
        Job job = new Job(conf);

        job.setJarByClass(ExtractionTool.class);

        // Prints the extra jars listed in the configuration, if any, as a launch check.
        System.out.println("*******************"+GenericOptionsParser.getLibJars(conf));
        
        HDFSUtils dfs = new HDFSUtils(conf);

        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        // Exactly an input and an output path must remain after the generic Hadoop options are
        // removed; otherwise the JVM exits with status 2.
        if (otherArgs.length != 2) {
            System.err.println("Usage: ExtractionTool <in> <out>");
            System.exit(2);
        }

        String inputDir = otherArgs[0];
        String outputDir = otherArgs[1];

        Path inp = new Path(inputDir);
        Path out = new Path(outputDir);

        job.setJobName("extraction");

        job.setInputFormatClass(getInputFormatClass());
        job.setOutputFormatClass(getOutputFormatClass());

        job.setMapperClass(ImrMapper.class);

        job.setReducerClass(ImrReducer.class);

        // The map output types come from getOutputKeyClass/getOutputValueClass (Text,
        // LongWritable), which match what ImrMapper writes, not from the getMapOutput getters.
        job.setMapOutputKeyClass(getOutputKeyClass());
        job.setMapOutputValueClass(getOutputValueClass());

        job.setOutputKeyClass(getOutputKeyClass());
        job.setOutputValueClass(getOutputValueClass());

        // every matching file of the input directory is added as an input path
        List<Path> listF = dfs.getListOfFiles(inputDir,getPathFilter());
        // Only the files returned by getListOfFiles with the suffix filter are added, one path
        // each, so files that do not match are never read.
        for (Path path : listF) {
                FileInputFormat.addInputPath(job, path);
                System.out.println("Process file " + path.toString());
        }

        FileOutputFormat.setOutputPath(job, out);

        // Hook for subclasses, called after paths and classes are set and before the job is
        // submitted; the default does nothing.
        setupJob(job);

        // Returns 0 on success and 1 on failure; main passes this value to System.exit.
        return job.waitForCompletion(true) ? 0 : 1;
    }


    public void setupJob(Job job){};

    /**
     * Static and mutable, so a change affects the filter of every instance; it is read again on
     * each accept call.
     */
    public static String fileSuffix = ".xml";


  public Class getOutputKeyClass() throws ClassNotFoundException{
    return Class.forName("org.apache.hadoop.io.Text");
  }

  public Class getOutputValueClass() throws ClassNotFoundException{
    return Class.forName("org.apache.hadoop.io.LongWritable");
  }



  public Class getMapOutputKeyClass() throws ClassNotFoundException{
    return Class.forName("org.apache.hadoop.io.Text");
  }

  public Class getMapOutputValueClass() throws ClassNotFoundException{
    return Class.forName("org.apache.hadoop.io.Text");
  }


  public Class<? extends InputFormat> getInputFormatClass() throws ClassNotFoundException{
    // The double cast lets WholeFileInputFormat pass as an InputFormat subclass under the generic
    // return type.
    return (Class<? extends InputFormat>) (Class) WholeFileInputFormat.class;
  }



  public Class<? extends OutputFormat> getOutputFormatClass() throws ClassNotFoundException{
      return TextOutputFormat.class;
  }

  public Class<? extends Mapper> getMapperClass() throws ClassNotFoundException{
    return ImrMapper.class;
  }

  public Class<? extends Reducer> getReducerClass() throws ClassNotFoundException{
    return ImrReducer.class;
  }
    
    /**
     * Writes each input key with a count of 1, one output per record.
     */
    public static class ImrMapper extends Mapper<Text, Text, Text, LongWritable> {
    private final LongWritable one = new LongWritable(1);

    @Override
    public void setup(Context context){
    }
    
      @Override
      public void map(Text key, Text value, Context context) throws IOException, InterruptedException {
        System.out.println("Found a file with key " + key);
        System.out.println("and content  " + value.toString());

        context.write(key, one);
    }
  }

  public static class ImrReducer extends Reducer<Text, LongWritable, Text, LongWritable> {
    @Override
    public void reduce(Text key, Iterable<LongWritable> values, Context context) throws IOException, InterruptedException {

      int sum = 0;

      // Counts the values instead of adding them; because each mapper value is 1 the result is the
      // same. For example, a key with three records gives 3.
      for(LongWritable val: values) {
          sum++;
      }

      System.out.println("Reducer output: " + key + "= " + sum);

      context.write(key, new LongWritable(sum));
      }
  }

    public PathFilter getPathFilter(){
        return new PathFilter(){

            @Override
            public boolean accept(Path path) {
                // Plain suffix test on the whole path: "in/a.xml" passes and "in/a.xml.bak" does
                // not.
                if (path.toString().endsWith(fileSuffix))
                    return true;
                return false;
            }

        };
    }
}
