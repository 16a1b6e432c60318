/*
 * Describes an extraction view as a name, an ordered list of extractor factories and an output
 * pipe factory, and builds a live ExtractionView from them. encodeToJson writes these under the
 * keys name, outputPipeFactory and extractorFactories. decode reads the same keys back and appends
 * the decoded extractor factories to the current list. loadViewDefFromResource decodes a JSON
 * definition read from the classpath under views/. instantiateView creates the pipe and the view,
 * sets the tracker, then creates each extractor in list order and adds it to the view.
 */
package net.alribex.views;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.alribex.extractor.Extractor;
import net.alribex.extractor.ExtractorFactory;
import net.alribex.hbase.IMHBaseException;
import net.alribex.hbase.RowSchema;
import net.alribex.utils.TrackerNumber;
import net.alribex.views.outputpipe.OutputPipe;
import net.alribex.views.outputpipe.OutputPipeFactory;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * A factory for extraction views, which can be encoded to
 * and decoded from JSON
 */
public class ExtractionViewFactory
{
	private String name;

	// the extractors of the view
	ArrayList<ExtractorFactory> extractorFactories;
	OutputPipeFactory outputPipeFactory;



	public ExtractionViewFactory (String theName)
	{
		this.name = theName;
		this.extractorFactories = new ArrayList<ExtractorFactory>();
		// Default pipe factory; setOutputPipeFactory or a successful decode replaces it.
		this.outputPipeFactory = new OutputPipeFactory("family", "FamilyOutputPipe");
	}

	public void setOutputPipeFactory (OutputPipeFactory pipeFactory)
	{
		this.outputPipeFactory = pipeFactory;
	}

	public void addExtractorFactory (ExtractorFactory extr)
	{
		extractorFactories.add(extr);
	}

	public List<ExtractorFactory> getExtractorFactories ()
	{
		// The returned list is read-only, but it still reflects factories added later.
		return Collections.unmodifiableList(extractorFactories);
	}

	public RowSchema getSchema(Configuration config)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, NoSuchMethodException, IOException,
			IllegalArgumentException, InvocationTargetException
	{
		RowSchema viewSchema = new RowSchema();

		for (ExtractorFactory ef: extractorFactories)
		{
			Map<String,String> projFields = ef.getProjectedFields();

			for (Map.Entry<String,String> e: projFields.entrySet()) {
				String fieldName = e.getKey();
				Class<?> fieldClass = Class.forName(e.getValue());
				// A new output pipe is built for every projected field just to read its name; if
				// no field is projected, no pipe is built.
				String familyName = outputPipeFactory.getOutputPipe(config).getPipeName();

				viewSchema.addQualifier(fieldName, familyName, fieldClass);
			}
		}
		return viewSchema;
	}

	public String getName() {
		return this.name;
	}

	public ObjectNode encodeToJson()
      throws IOException
    {
		ObjectMapper m = new ObjectMapper();
		ObjectNode viewData = m.createObjectNode();

		viewData.put("name", name);

		viewData.put("outputPipeFactory", outputPipeFactory.encode() );

		ArrayNode arrayJson = m.createArrayNode();
		for (ExtractorFactory e: extractorFactories)
			arrayJson.add(e.encode());

    // add entry to JsonObjectNode
		viewData.put("extractorFactories", arrayJson);

    return viewData;
  }

  /**
   * Performs encoding to JSON format, and returns a String
   * for the view
   */
  public String encode()
      throws IOException
    {
    	ObjectMapper m = new ObjectMapper();

    	// serialize them to a String
    	return m.writeValueAsString(encodeToJson());
    }

  public void decode(String jsonView)
  throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException
  {
	  ObjectMapper m = new ObjectMapper();
	  // Parses the whole string into an object node; decode then reads the keys from it.
	  decode((ObjectNode) m.readValue(jsonView, ObjectNode.class));
  }

  public void decode (ObjectNode rootNode)
      throws IOException
  {
    name = rootNode.path("name").getTextValue();
    JsonNode serExtractors = rootNode.path("extractorFactories");
    if (serExtractors.isArray())
    {
    	int size =  serExtractors.size();
    	for(int i= 0; i< size; i++) {
    		ExtractorFactory ef = ExtractorFactory.decode(serExtractors.get(i));
    		// Appends to the current list, so decoding the same JSON twice into one factory
    		// doubles its extractor factories.
    		addExtractorFactory(ef);
    	}
    	// Reached only when extractorFactories is an array. Otherwise the exception below leaves
    	// the list and the pipe factory unchanged, and only the name has been overwritten.
    	outputPipeFactory = OutputPipeFactory.decode(rootNode.path("outputPipeFactory"));
    }
    else {
      throw new IMHBaseException ("ExtractorFactory is not an array?");
    }
  }

  @Override
  public String toString()
  {
		String listExtractors = "";
		for (ExtractorFactory e: extractorFactories) listExtractors += " " + e.getName();

		return "\tname: " +  name +
		"\n\t extractors: " + listExtractors + "\n\t output pipe: " + outputPipeFactory.getName();

  }


	/**
	 * Create an instance of view, given the necessary parameters
	 */
	public ExtractionView instantiateView(Configuration config, TrackerNumber tracker)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException,
			NoSuchMethodException, IllegalArgumentException, InvocationTargetException, URISyntaxException, IOException
	{
		ExtractionView view = new ExtractionView(name, outputPipeFactory.getOutputPipe(config), config);

                // The view has no extractors yet at this point, so its setTracker reaches none of
                // them. Each extractor therefore gets the tracker explicitly below.
                view.setTracker(tracker);

		for (ExtractorFactory ef: extractorFactories)
		{
			Extractor extractor =
				ef.getExtractor(view.name, config);
                        extractor.setTracker(tracker);
			// Each addition rebuilds the view's filter and pipe schema, and the extractors keep
			// the order of the factories.
			view.addExtractor(extractor);
		}

		return view;
	}

	public ExtractionView instantiateView(Configuration config)
	    throws ClassNotFoundException, InstantiationException, IllegalAccessException,
	    NoSuchMethodException, IllegalArgumentException, InvocationTargetException, URISyntaxException, IOException {
		// With a null tracker, the view skips its timing counters.
		return instantiateView(config, null);
    	}

	/**
	 * Get an output pipe of the current view
	 */
	public OutputPipe getOutputPipe(Configuration configuration)
			throws Exception
	{
		try {
			return this.outputPipeFactory.getOutputPipe(configuration);
		}
		catch (Exception ex) {
			// Only the message of the original exception is kept, wrapped in a plain Exception.
			throw new Exception ("Cannot instantiate an output pipe:" + ex.getMessage());
		}

	}

	/**
	 * Load view definition from a resource
	 */
	static public ExtractionViewFactory loadViewDefFromResource (String viewName, String resourceName)
    	throws Exception {
        // retrieve json text from JAR resource
        InputStream is = ExtractionViewFactory.class.getClassLoader().getResourceAsStream ("views/" + resourceName);
        StringWriter writer = new StringWriter();
        // The whole resource is read into memory as UTF-8 text before decoding.
        IOUtils.copy(is, writer, "UTF-8");
        is.close();

        // Create view
        ExtractionViewFactory factory = new ExtractionViewFactory(viewName);
        // decode overwrites the name, so the JSON "name" field replaces the viewName passed to the
        // constructor.
        factory.decode(writer.toString());
		return factory;
    }

}
