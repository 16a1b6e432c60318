/*
 * Converts one extracted feature value into a form suited to JSON output, choosing the conversion
 * by the value's runtime type and, for some types, by feature name. `JSONable` values give their
 * JSON form and byte arrays are Base64-encoded. `rdfTriples` strings are parsed into a JSON tree.
 * String arrays become link maps for `outlinks`, the first non-empty entry for `articles`, or the
 * raw array. `KeyInfoList` values become a list of maps. The agent name is not consulted, and any
 * other value is returned unchanged.
 */
package net.alribex.pipe;

import com.sun.jersey.core.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alribex.hbase.impl.KeyInfoList;
import net.alribex.hbase.impl.StringArrayWritable;
import net.alribex.io.JSONable;
import net.alribex.utils.url.Canonicalizer;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.map.ObjectMapper;

public class DefaultPipeOutputDataMapper implements PipeOutputDataMapper{

    private final static JsonFactory factory = new JsonFactory();
    private final static ObjectMapper mapper = new ObjectMapper();
	
	public DefaultPipeOutputDataMapper() {
	}

	@Override
	public Object map(String agentName, String featureName, Object obj) {
	    if (obj instanceof JSONable)
	        return ((JSONable) obj).toJson();
	    else if(obj instanceof byte[])
	        return Base64.encode((byte[]) obj);
	    else if(obj instanceof String && featureName.equals("rdfTriples")) {
	        // Parse the string as a JSON tree
	        new Canonicalizer();
	        try {
	            // A parse failure is rethrown unchecked; inside `AgentChain.processResource` it
	            // counts as that view's failure.
	            return mapper.readTree((String) obj);
	        } catch (IOException e) {
	            throw new RuntimeException(e);
	        }
	    }
	    else if (obj instanceof StringArrayWritable){
	        String[] strings = ((StringArrayWritable) obj).toStrings();
	        if(featureName.equals("outlinks")){
	        // The array holds url, anchor pairs; integer division drops an unpaired last element,
	        // so 5 strings give 2 links.
	        int numLinks = strings.length / 2;
	        List<Map<String, String>> linkList = new ArrayList<Map<String, String>>(numLinks);
	        for (int i = 0; i < numLinks; i++) {
	            Map<String, String> link = new LinkedHashMap<String, String>(2);
	            link.put("url", strings[i * 2]);
	            link.put("anchor", strings[i * 2 + 1]);
	            linkList.add(link);
	        }
	        return linkList;
	        }
	        else if (featureName.equals("articles")){
	        // Only the first non-empty article is returned
	        for(String article : strings)
	            if(article != null && article.length() > 0)
	                return article;
	        // Null when every entry is null or empty, including an empty array.
	        return null;
	        }
	        else { 
	        return strings;
	        }
	    }
	    else if(obj instanceof KeyInfoList){
	        KeyInfoList keyInfos = (KeyInfoList) obj;
	        KeyInfoList.Schema schema = keyInfos.getSchema();
	        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(keyInfos.size());
	        for(KeyInfoList.KeyInfo info : keyInfos){
	            // Each entry becomes a map with `key` first, then each schema field by name in
	            // schema order.
	            Map<String, Object> map = new LinkedHashMap<String, Object>(schema.numFields() + 1);
	            map.put("key", info.getKey());
	            for(int i = 0; i < schema.numFields(); i ++)
	                map.put(schema.getFieldName(i), info.getValue(i));
	            list.add(map);
	        }
	        return list;
	    }
	    else
	        return obj;
	}
}
