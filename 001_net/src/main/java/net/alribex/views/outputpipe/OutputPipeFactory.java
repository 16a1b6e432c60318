/*
 * Holds a pipe's name, class name and free-form settings, round-trips them through a flat JSON
 * object, and builds the configured OutputPipe by reflection. decode restores a factory from
 * encode's output. getOutputPipe instantiates the class and hands it the settings through
 * initFromData.
 */
package net.alribex.views.outputpipe;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public class OutputPipeFactory {

    private String name;

    private String className;

    /**
     * String settings passed to initFromData; after decode it also holds "name" and "className".
     */
    HashMap<String, String> data;

    public OutputPipeFactory(String _name, String _className) {
        this.name = _name;
        this.className = _className;
        this.data = new HashMap<String, String>();

    }

    public String getName() {
        return this.name;
    }

    public ObjectNode encode() throws IOException {

        ObjectMapper m = new ObjectMapper();
        ObjectNode pipeData = m.createObjectNode();

        pipeData.put("name", this.name);
        pipeData.put("className", this.className);

        // Data entries are written after name and className, so a data key named "name" replaces
        // that field.
        for (String key : data.keySet()) {
            String value = data.get(key);
            pipeData.put(key, value);
        }

        return pipeData;
    }

    public static OutputPipeFactory decode(JsonNode rootNode) throws IOException {

        // getTextValue returns null for a missing or non-text field, so the name or class may be
        // null.
        String name = rootNode.path("name").getTextValue();
        String className = rootNode.path("className").getTextValue();

        OutputPipeFactory opf = new OutputPipeFactory(name, className);

        // Every field is copied, name and className included, so a decoded factory re-encodes to
        // the same object.
        Iterator<String> fields = rootNode.getFieldNames();
        while (fields.hasNext()) {
            String fieldName = fields.next();
            // Numeric or nested values become null entries, since only text fields yield a value.
            opf.addData(fieldName, rootNode.path(fieldName).getTextValue());
        }

        return opf;

    }

    public void addData(String key, String value) {
        this.data.put(key, value);
    }

    public Map<String, String> getData() {
        // Read-only view; changes go through addData.
        return Collections.unmodifiableMap(data);
    }

    public OutputPipe getOutputPipe(Configuration config)
            throws ClassNotFoundException, InstantiationException,
            IllegalAccessException, NoSuchMethodException,
            IllegalArgumentException, InvocationTargetException {

        // The class must be on the classpath and be an OutputPipe subclass.
        @SuppressWarnings("unchecked")
        Class<OutputPipe> opClass = (Class<OutputPipe>) Class
                .forName(this.className);

        // getConstructor only finds a public (String, Configuration) constructor, otherwise
        // NoSuchMethodException is thrown.
        @SuppressWarnings("unchecked")
        Constructor extrConstructor = opClass.getConstructor(String.class,
                Configuration.class);

        OutputPipe op = (OutputPipe) extrConstructor.newInstance(this.name,
                config);
        // Settings are applied after construction, so pipes read them in initFromData rather than
        // in the constructor.
        op.initFromData(data);

        return op;

    }

}
