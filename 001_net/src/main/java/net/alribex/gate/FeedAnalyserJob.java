/*
 * Runs a GATE feed-analysis application on each input file as a Hadoop job. The getters tell the
 * shared MapReduceSpec setup to use WholeFileInputFormat and Text keys and values throughout.
 * ImrMapper passes each record's key and content to badGateExample. That method builds a
 * one-document GATE corpus, runs the saved application and returns the document's "feedData"
 * feature keyed by the record key. The mapper writes each result through Utilities.prettyJson, and
 * ImrReducer joins all values for a key into one space-separated Text.
 */
package net.alribex.gate;

import gate.Corpus;
import gate.CorpusController;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.Gate;
import gate.util.GateException;
import gate.util.persistence.PersistenceManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.alribex.mapred.MapReduceSpec;
import net.alribex.mapred.reader.WholeFileInputFormat;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;

public class FeedAnalyserJob extends MapReduceSpec{
	   public static String fileSuffix = ".xml";
	   
	   /**
	    * Given to GATE as the document's encoding parameter.
	    */
	   public static String encoding = "UTF-8";
	   
	   @Override
	   public Class getOutputKeyClass() throws ClassNotFoundException{
	    return Class.forName("org.apache.hadoop.io.Text");
	  }

	  @Override
	  public Class getOutputValueClass() throws ClassNotFoundException{
	    return Class.forName("org.apache.hadoop.io.Text");
	  }



	  @Override
	  public Class getMapOutputKeyClass() throws ClassNotFoundException{
	    return Class.forName("org.apache.hadoop.io.Text");
	  }

	  @Override
	  public Class getMapOutputValueClass() throws ClassNotFoundException{
	    return Class.forName("org.apache.hadoop.io.Text");
	  }


	  @Override
	  public Class getInputFormatClass() throws ClassNotFoundException{
		return WholeFileInputFormat.class;
	  }

	  @Override
	  public Class getMapperClass() throws ClassNotFoundException{
	    return ImrMapper.class;
	  }

	  @Override
	  public Class getReducerClass() throws ClassNotFoundException{
	    return ImrReducer.class;
	  }
	  
	  /**
	   * Does the whole GATE cycle for a single document on every call: init, load the application,
	   * build a corpus and a document, execute, read the feature, then delete the resources. Any
	   * exception comes out wrapped in a GateException.
	   */
	  static Map<String,Object> badGateExample(String rssUrl, String rssXmlContent) throws GateException
	  {
	    Corpus corpus = null;
	    Document doc = null;
	    CorpusController application = null;
	    Map<String,Object> result = null; 
	    try
	    {
	        // initialise the GATE library
	      Gate.runInSandbox(true);
	      Gate.init();
	      
	      // The saved application is loaded from this fixed local path, so it must exist on every
	      // node that runs the mapper.
	      String gappFile = "/tmp/gate-apps/feed-analyser.xgapp";
	
	      // load the saved application
	      application =
	        (CorpusController)PersistenceManager.loadObjectFromFile(
	          new File(gappFile));
	
	      // Create a Corpus to use.  The string parameter to newCorpus() is
	      // simply the GATE-internal name to use for the corpus.
	      corpus =
	        Factory.newCorpus("FeedAnalyser Input Corpus");
	      application.setCorpus(corpus);
	      
	        System.out.println("Processing document " + rssUrl + "...");
	
	        FeatureMap params = Factory.newFeatureMap();
	        // The document is built from the string content with markupAware off, so GATE does not
	        // turn the XML tags into markup annotations.
	        params.put("markupAware", false);    	  
	        params.put("stringContent", rssXmlContent);    	 
	        params.put("encoding", encoding);

	        doc = (Document)
	          Factory.createResource("gate.corpora.DocumentImpl", params);
	        // Stored as a feature because the document is built from a string rather than from a
	        // URL.
	        doc.getFeatures().put("sourceUrl", rssUrl);

	        //feed to the corpus
	        corpus.add(doc);

	        // run the application
	        application.execute();
	        // The map always holds a single entry, from rssUrl to the value of the "feedData"
	        // feature, which may be null.
	        result = new HashMap<String,Object>();
	        result.put(rssUrl, doc.getFeatures().get("feedData"));
	
	        // remove the document from the corpus again
	        corpus.clear();
	
	        // finally, delete the document and the corpus.
	        Factory.deleteResource(doc);
	        // Set to null after deletion so the finally block does not delete it a second time.
	        doc = null;
	        Factory.deleteResource(corpus);
	        corpus = null;
	      
	    }
	    catch(Exception e)
	    {
	      // Any failure becomes a GateException, which the mapper turns into an IOException.
	      throw new GateException(e);
	    }
	    finally
	    {
	    	if (doc!=null)
	    		Factory.deleteResource(doc);
	    	if (corpus!=null)
	    		Factory.deleteResource(corpus);
	    	// The application is deleted in every outcome, so the next call loads it again from
	    	// the file.
	    	if (application!=null)
	    		Factory.deleteResource(application);
	    }
	    return result;
	  }
	  
		  public static class ImrMapper extends Mapper<Text, Text, Text, Text> {

		        @Override
		          public void setup(Context context){
		        }
	
		        @Override
		        public void map(Text key, Text value, Context context) throws IOException, InterruptedException {

		            StringBuffer result = new StringBuffer();
		            String valueString = value.toString();
		            Map<String, Object> feedAnalysis = null;
					try {
						// The record key is used as the feed URL and the record value as the XML
						// content.
						feedAnalysis = FeedAnalyserJob.badGateExample(key.toString(), valueString);
					} catch (GateException e) {
						throw new IOException(e);
					}

		            // Writes one output per map entry, so one record per input file.
		            for (Object obj : feedAnalysis.values()) {
		            	context.write(key,new Text (Utilities.prettyJson(obj)));
					}
		        }

		    }



		    /**
		     * Appends every value followed by a space; for example, values "a" and "b" become "a b
		     * ".
		     */
		    public static class ImrReducer extends Reducer<Text, Text, Text, Text> {
		        @Override
		        public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {

		            StringBuffer result = new StringBuffer();

		            for(Text t: values) {
		                result.append(t.toString() + " ");
		            }

		            context.write(key, new Text(result.toString()));
		        }
		    }

	    @Override
	    public PathFilter getPathFilter(){
	        return new PathFilter(){
	
	            @Override
	            public boolean accept(Path path) {
	                // Plain suffix test on the whole path with fileSuffix, which defaults to
	                // ".xml".
	                if (path.toString().endsWith(fileSuffix))
	                    return true;
	                return false;
	            }
	
	        };
	    }
}
