package net.alribex.gate;

import gate.Corpus;
import gate.CorpusController;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.Gate;
import gate.util.persistence.PersistenceManager;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Runner application for batch processing of documents using saved application
 * states.
 * 
 */
public class ExtractionRunner {
  // Entry point
  public static void main(String[] args) throws Exception {
    // process any command line arguments we were given
    parseCommandLine(args);

    // initialise the GATE library
    Gate.runInSandbox(true);
    // Sandbox mode must be chosen before Gate.init().
    Gate.init();

    // load the saved application
    CorpusController application = (CorpusController) PersistenceManager
        .loadObjectFromFile(gappFile);

    // Create a Corpus to use.  We recycle the same Corpus object for each
    // iteration.  The string parameter to newCorpus() is simply the
    // GATE-internal name to use for the corpus.
    Corpus corpus = Factory.newCorpus("BatchProcessApp Corpus");
    // The corpus is shared across all documents and holds only one at a time, because it is
    // cleared after each run.
    application.setCorpus(corpus);

    //write all results to an html file for easier reading
    File f = new File("extraction-runner-output.html");
    // The output file is written in the working directory, and an existing file of that name is
    // overwritten.
    FileWriter fw = new FileWriter(f);
    fw.write("<html> <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/> <body> <pre> \n");
    
    // process each file named on the command line
    for(int i = firstFile; i < args.length; i++) {
      File docFile = new File(args[i]);
      System.out.println("Processing document " + docFile + "...");

      FeatureMap params = Factory.newFeatureMap();
      params.put("sourceUrl", docFile.toURI().toURL());
      params.put("encoding", encoding);
      // Document parameters depend on the application file name prefix; any other name gets
      // neither markup option.
      if (gappFile.getName().startsWith("feed-analyser")) {
        params.put("markupAware", false);    	  
        // new Boolean creates a fresh object where Boolean.TRUE would serve.
        params.put("preserveOriginalContent", new Boolean(true));
      } else if (gappFile.getName().startsWith("content-language-boilerplate")) {
        params.put("markupAware", true);
      }

      Document doc = (Document)
        Factory.createResource("gate.corpora.DocumentImpl", params);

      //feed to the corpus
      corpus.add(doc);

      // run the application
      application.execute();

      // extract analysis result
      String json = Utilities.prettyJson(doc.getFeatures().get(null));
      System.out.println(json);
      fw.write("Analysis of " + docFile); fw.write("\n");
      fw.write(json); fw.write("\n");
      fw.write("\n");

      // remove the document from the corpus again
      corpus.clear();

      // finally, delete the document.
      Factory.deleteResource(doc);
      System.out.println("");
    } // for each file
    fw.write("</pre></body></html>");
    // The writer is closed only on success; an exception while processing leaves the HTML
    // unfinished and the file open.
    fw.close();
    System.out.println("All done");
  }

  /** Process command line arguments */
  private static void parseCommandLine(String[] args) throws Exception {
    int i = 0;

    // An empty argument makes charAt(0) throw, and a lone "-" makes charAt(1) throw.
    while(i < args.length && args[i].charAt(0) == '-') {
      switch(args[i].charAt(1)) {
        case 'g' :
          // GAPP file
          gappFile = new File(args[++i]);
          break;
        case 'e' :
          // Encoding
          encoding = args[++i];
          break;
        case 'a' :
          // Write specified annotations
          if(annotTypesToWrite == null) {
            annotTypesToWrite = new ArrayList<>();
          }
          annotTypesToWrite.add(args[++i]);
          break;
        default :
          System.err.println("Unrecognised option " + args[i]);
          // usage() exits the JVM, so the break after it is never reached.
          usage();
          break;
      }
      ++i;
    }

    // i points to first non-option.
    firstFile = i;

    // check that we got a GAPP file.
    if(gappFile == null) {
      System.err.println("No .gapp file specified");
      // Exits with status 1; nothing below runs without a .gapp file.
      usage();
    }

    // if we get to here, we got the required parameters.
  }

  private final static void usage() {
    System.err.println(
      "Usage:\n   java sheffield.examples.BatchProcessApp -g <gappFile> " +
      "[-e encoding]\n" +
      "            [-a annotType] [-a annotType] file1 file2 ... fileN\n\n" +
      "-g gappFile : (required) the path to the saved application state we " +
      "are\n" +
      "              to run over the given documents.  This application must " +
      "be\n" +
      "              a \"corpus pipeline\" or a \"conditional corpus " +
      "pipeline\".\n\n" +
      "-e encoding : (optional) the character encoding of the source " +
      "documents.\n" +
      "              If not specified, the platform default encoding " +
      "(currently\n" +
      "              \"" + System.getProperty("file.encoding") + "\") is " +
      "assumed.\n" +
      "\n" +
      "-a type     : (optional) write out just the annotations of this type " +
      "as\n" +
      "              inline XML tags.  Multiple -a options are allowed, and\n" +
      "              annotations of all the specified types will be " +
      "output.\n" +
      "              This is the equivalent of \"save preserving format\" in " +
      "the\n" +
      "              GATE GUI.  If no -a option is given the whole of each\n" +
      "              processed document will be output as GateXML (the " +
      "equivalent\n" +
      "              of \"save as XML\").");
    System.exit(1);
  }

  /** Index of the first file in <code>args</code> array to process. */
  private static int firstFile = 0;

  /** The GAPP file we are loading. */
  private static File gappFile = null;

  /**
   * List of names of annotation types given with the -a option.
   */
  private static List<String> annotTypesToWrite = null;

  /**
   * Encoding of the files to process.  If <code>null</code> then we use
   * the Java platform default encoding.
   */
  private static String encoding = null;
}
