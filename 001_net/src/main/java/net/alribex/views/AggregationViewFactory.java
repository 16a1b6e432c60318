/*
 * Turns an aggregation definition into an AggregationView and serialises it to and from JSON. The
 * definition is a view name, an ExtractionViewFactory, a map from key schema to aggregator
 * factories, and an OutputPipeFactory. encode and instantiateView read the extraction view factory
 * without a null check, so setViewFactory or decode must run first. instantiateView builds the
 * aggregators, wraps the extraction view's output in a GroupByOutputPipe holding every key schema,
 * and attaches the final output pipe.
 */
package net.alribex.views;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alribex.extractor.Aggregator;
import net.alribex.extractor.AggregatorFactory;
import net.alribex.extractor.feature.AggregationKeySchema;
import net.alribex.views.outputpipe.GroupByOutputPipe;
import net.alribex.views.outputpipe.OutputPipe;
import net.alribex.views.outputpipe.OutputPipeFactory;
import net.alribex.views.outputpipe.PrintOutputPipe;

import org.apache.hadoop.conf.Configuration;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.node.TextNode;

/**
 * Serialize/Unserialize information about an aggregation object.
 * Serialisation uses JSON format.
 */
public class AggregationViewFactory {
	/** The aggregation view name */
	private String name;
	/** Definition of the extraction view */
	private ExtractionViewFactory viewFactory;
	/** The associated aggregations, Map < AggregationKeySchema , List < AggregatorFactory >> */
	private Map<AggregationKeySchema,List<AggregatorFactory>> aggregations;
	/** Target output sinks */
	OutputPipeFactory outputPipeFactory;

	public AggregationViewFactory(String name) {
		this.name = name;
		aggregations =  new HashMap< AggregationKeySchema , List<AggregatorFactory> >();
		// Default sink is a factory naming PrintOutputPipe; setOutputPipeFactory or decode
		// replaces it.
		outputPipeFactory = new OutputPipeFactory("family", PrintOutputPipe.class.getName());
	}

	public void setOutputPipeFactory(OutputPipeFactory pipeFactory) {
		this.outputPipeFactory = pipeFactory;
	}

	public void setViewFactory(ExtractionViewFactory extrView){
		this.viewFactory=extrView;
	}


	/**
	 * Grouping goes through HashMap lookup, so key schemas that are equal by equals/hashCode share
	 * one list; adding the same factory twice appends it twice.
	 */
	public void addAggregator(AggregationKeySchema key, AggregatorFactory aggFactory) {
		if (!aggregations.containsKey(key)){
			List< AggregatorFactory > aggregatorList = new ArrayList<AggregatorFactory>();
			aggregations.put(key,aggregatorList); 
		}
		aggregations.get(key).add(aggFactory);
	}

	/**
	 * Only the map is read-only; the lists it returns are the same mutable lists held here.
	 */
	protected Map<AggregationKeySchema,List<AggregatorFactory>> getAggregators(){
		return Collections.unmodifiableMap(aggregations);
	}

	public String getName() {
		return this.name;
	}

	/** 
	 * Encapsulates this object in JSON 
	 */	
	@SuppressWarnings("resource")
	public String encode() throws IOException {
		ObjectMapper m = new ObjectMapper();
		ObjectNode viewData = m.createObjectNode();
		viewData.put("name", this.name);
		viewData.put("outputPipeFactory", outputPipeFactory.encode());
		// Throws NullPointerException if no extraction view factory was set.
		viewData.put("extractionView", viewFactory.encodeToJson());
		ArrayNode keyArray = m.createArrayNode();

		// for each aggregation key
		for  (Map.Entry<AggregationKeySchema,List<AggregatorFactory>> aggKeyEntry : this.aggregations.entrySet()) {
			AggregationKeySchema keySchema = aggKeyEntry.getKey();
			List<AggregatorFactory> aggregators = aggKeyEntry.getValue();

			ObjectNode keyRecord = m.createObjectNode();
			ArrayNode featureArray = m.createArrayNode();

			// copy the key feature names and types
			for (Map.Entry<String,String> feature : keySchema.getExtractionSchema().entrySet()){
				ObjectNode featureRecord = m.createObjectNode();
				featureRecord.put("featureName", feature.getKey());
				featureRecord.put("featureType", feature.getValue());
				featureArray.add(featureRecord);
			}
			keyRecord.put("keyFeatures", featureArray);

			// copy the aggregators
			ArrayNode aggArray = m.createArrayNode();
			for (AggregatorFactory aggregatorFactory : aggregators){
				aggArray.add(aggregatorFactory.encode());
			}

			keyRecord.put("aggregators", aggArray);

			keyArray.add(keyRecord);
		}
		viewData.put("aggregationKeys", keyArray);
		return m.writeValueAsString(viewData);
	}

	public void decode(String jsonView) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException{
		ObjectMapper m = new ObjectMapper();
		ObjectNode rootNode = (ObjectNode)m.readValue(jsonView, ObjectNode.class);
		this.name=rootNode.path("name").getTextValue();
		this.viewFactory = new ExtractionViewFactory("extractionView");
		JsonNode extractionViewNode=rootNode.path("extractionView");
		// The extraction view is accepted either as a JSON string held in a text node or as an
		// inline object; any other node type, including a missing one, is rejected.
		if (extractionViewNode instanceof TextNode){
			this.viewFactory.decode(extractionViewNode.getTextValue());
		} else if(extractionViewNode instanceof ObjectNode) {
			this.viewFactory.decode((ObjectNode)extractionViewNode);
		} else {
			throw new InstantiationException("value of \"extractionView\" must be a text or an object node");
		}
		this.outputPipeFactory = OutputPipeFactory.decode(rootNode.path("outputPipeFactory"));
		// path returns a missing node rather than null when the field is absent, so a definition
		// without aggregationKeys fails here with ClassCastException.
		ArrayNode keyArray = (ArrayNode)rootNode.path("aggregationKeys");

		for (int i=0;i<keyArray.size();i++){	
			ObjectNode keyRecord = (ObjectNode)keyArray.get(i);
			AggregationKeySchema keySchema = new AggregationKeySchema();				
			List< AggregatorFactory > aggregatorFactories = new ArrayList<AggregatorFactory>();

			ArrayNode keyFeatures = (ArrayNode)keyRecord.path("keyFeatures");
			for (int j=0;j<keyFeatures.size();j++){
				ObjectNode featureRecord = (ObjectNode)keyFeatures.get(j);
				keySchema.addFeature(featureRecord.path("featureName").getTextValue(),
						featureRecord.path("featureType").getTextValue());
			}

			ArrayNode aggregators = (ArrayNode)keyRecord.path("aggregators");
			for (int j=0;j<aggregators.size();j++){
				aggregatorFactories.add(AggregatorFactory.decode(aggregators.get(j)));
			}
			// Existing entries are not cleared, so decoding adds to what is already held; a key
			// schema equal to an existing one replaces its aggregator list.
			aggregations.put(keySchema, aggregatorFactories);
		}
	}

	/** Return an AggregationView corresponding to this factory parameters */
	public AggregationView instantiateView(Configuration config) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException, URISyntaxException, IOException{
		AggregationView aggView = new AggregationView();
		// Instantiate aggregations
		for  (Map.Entry<AggregationKeySchema,List<AggregatorFactory>> aggregation : this.aggregations.entrySet()) {
			List<Aggregator> aggregators = new ArrayList<Aggregator>(aggregation.getValue().size());
			for (AggregatorFactory af : aggregation.getValue()){
				aggregators.add(af.getAggregator(config));
			}
			// addAggregation merges schemas with equal extraction schemas under one aggregation id
			// and writes that id into the schema, so the loop below sees the assigned ids.
			aggView.addAggregation(aggregation.getKey(), aggregators);
		}

		// Initialize output pipe
		GroupByOutputPipe groupOutputPipe = new GroupByOutputPipe("groupOutput", config);
		// getKeySchemas holds only the first schema of each merged group, so the pipe gets one
		// schema per aggregation id.
		for (AggregationKeySchema keySchema : aggView.getKeySchemas()) {
			groupOutputPipe.addKeySchema(keySchema);
		}

		ExtractionView extrView = viewFactory.instantiateView(config);
		// The extraction view's schema is copied before its pipe is swapped, so rows flushed by
		// AggregationView.processRow go through the grouping pipe; getGroupOutputPipe relies on
		// this cast type.
		groupOutputPipe.copySchema(extrView.outputPipe);
		extrView.outputPipe = groupOutputPipe;
		aggView.setExtractionView(extrView);

		// Setup output pipe
		aggView.setOutputPipe(this.outputPipeFactory.getOutputPipe(config));

		return aggView;
	}

	/** Return an Output-Pipe corresponding to the factory parameters */
	public OutputPipe getOutputPipe(Configuration config) throws Exception{
		try{
			return this.outputPipeFactory.getOutputPipe(config);
		}catch(Exception ex){
			throw new Exception("Cannot instantiate an output pipe:"+ex.getMessage());
		}
	}
}
