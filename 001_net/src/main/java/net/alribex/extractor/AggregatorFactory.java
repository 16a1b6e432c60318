/*
 * Describes an aggregator by name, class name, projected fields and string parameters. It converts
 * that description to and from Jackson JSON, then builds the aggregator by reflection. encode
 * writes a name, a className, a projectedFields array of fieldName/fieldClass objects and an
 * extractorParams array of key/value objects, and decode reads the same shape. getAggregator loads
 * the class, calls its (String, Configuration) constructor, and applies the projected fields
 * before the parameters.
 */
package net.alribex.extractor;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class AggregatorFactory {

    private String name;
    private String className;
    /**
     * Maps a field name to a class name; setProjectedFields swaps in the caller's map, so later
     * addField calls write into that map.
     */
    private HashMap<String, String> projectedFields;
    private HashMap<String, String> params;

    public AggregatorFactory(String _name, String _className) {
        name = _name;
        className = _className;

        projectedFields = new HashMap<String, String>();
        params = new HashMap<String, String>();
    }

    public String getName() {
        return name;
    }

    public HashMap<String, String> getProjectedFields() {
        return projectedFields;
    }

    public void setProjectedFields(HashMap<String, String> projectedFields) {
        this.projectedFields = projectedFields;
    }

    public void addField(String fieldName, String className) {
        projectedFields.put(fieldName, className);
    }

    /**
     * Any value that is not a String throws IllegalArgumentException before the map is touched; a
     * null value also fails this check.
     */
    public void addParameter(String paramName, Object value) {
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("Only strings are supported currently");
        }

        params.put(paramName, (String) value);
    }

    public JsonNode encode() throws IOException {
        ObjectMapper m = new ObjectMapper();
        ObjectNode extractorData = m.createObjectNode();

        extractorData.put("name", name);
        extractorData.put("className", className);

        ArrayNode arrayJson = m.createArrayNode();

        // HashMap order decides the array order, so it can differ between runs.
        for (String fieldName : projectedFields.keySet()) {
            ObjectNode fieldNode = m.createObjectNode();
            fieldNode.put("fieldName", fieldName);
            fieldNode.put("fieldClass", projectedFields.get(fieldName));

            arrayJson.add(fieldNode);
        }

        extractorData.put("projectedFields", arrayJson);

        ArrayNode confArray = m.createArrayNode();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            ObjectNode fieldNode = m.createObjectNode();
            fieldNode.put("key", entry.getKey());
            fieldNode.put("value", entry.getValue());

            confArray.add(fieldNode);
        }

        extractorData.put("extractorParams", confArray);

        return extractorData;
    }

    static public AggregatorFactory decode(JsonNode rootNode) throws IOException {
        String name = rootNode.path("name").getTextValue();
        String className = rootNode.path("className").getTextValue();

        AggregatorFactory fact = new AggregatorFactory(name, className);

        // path returns a MissingNode when the key is absent, and the cast then throws, so
        // projectedFields is required while extractorParams below is optional.
        ArrayNode arrayJson = (ArrayNode) rootNode.path("projectedFields");

        for (JsonNode fieldNode : arrayJson) {
            fact.addField(fieldNode.path("fieldName").getTextValue(), fieldNode.path("fieldClass").getTextValue());
        }

        JsonNode extractorNode = rootNode.path("extractorParams");

        if (!extractorNode.isMissingNode()) {
            ArrayNode extractorConfig = (ArrayNode) extractorNode;

            for (JsonNode fieldNode : extractorConfig) {
                // getTextValue returns null for a non-text value, which addParameter rejects with
                // IllegalArgumentException.
                fact.addParameter(fieldNode.path("key").getTextValue(), fieldNode.path("value").getTextValue());
            }
        }

        return fact;
    }

    public Aggregator getAggregator(Configuration config) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {
        Class<Aggregator> extractorClass = (Class<Aggregator>) Class.forName(className);
        // getConstructor only finds public constructors, so the class needs a public (String,
        // Configuration) constructor.
        Constructor<Aggregator> extrConstructor = extractorClass.getConstructor(String.class, Configuration.class);

        Aggregator agg = extrConstructor.newInstance(name, config);
        agg.setProjectedFeatures(projectedFields);

        // Each parameter arrives as a String, the only type addParameter stores.
        for (Map.Entry<String, String> param : params.entrySet()) {
            agg.setParameter(param.getKey(), param.getValue());
        }

        return agg;
    }
}
