/*
 * Describes which column families a table holds, which qualifiers each family holds and the Java
 * class stored in each qualifier, as a family to qualifier to class map. Row reads only the
 * families and qualifiers listed here, and RowData refuses values for pairs that are missing.
 * Schemas can be merged into one another and written to and read back from a text form of
 * "family:qualifier:class;" triples.
 */
package net.alribex.hbase;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.utils.HashHashMap;

/**
 * The RowSchema class describe the schema of data stored in an HBase table. It
 * specifies which column family are expected in the table as well as which
 * column qualifiers are expected in each family. In particular which types and
 * data are managed in the column qualifiers.
 * 
 */
public class RowSchema {
	private HashHashMap<String, String, Class<?>> schema;

	public RowSchema() {
		schema = new  HashHashMap<String, String, Class<?>>();
	}

	public Set<String> getFamilyNames() {
		return schema.keySet();
	}

	public Set<String> getQualifierNames(String family) {
		Map<String, Class<?>> qNames = schema.get(family);
		// An unknown family gives an empty set rather than null, so callers can loop without a
		// check.
		return qNames != null ? qNames.keySet() : Collections.<String>emptySet();
	}

	public Class<?> getQualifierClass(String columnFamilyName, String qualifier) throws NotFoundException {
		// A missing family makes the inner get throw, and the NotFoundException for a missing
		// qualifier is also caught by the catch below, so callers see the rewrapped message in
		// both cases.
		try {
			Class<?> cl = schema.get(columnFamilyName).get(qualifier);
			if (cl == null) {
				throw new NotFoundException("Pair column family '"+columnFamilyName+"' and qualifier '"+qualifier+"' are not defined.");
			}
			return cl;
		} catch (Exception e) {
			throw new NotFoundException("Exception raised when trying to access " + columnFamilyName + ":" + qualifier + ": " + e.getMessage() + ". Did you define the qualifier in the schema?");
		}
	}

	public void addToSchema(RowSchema addOnSchema) {
		// Copies each triple of the other schema into this one by way of addQualifier; the other
		// schema is left unchanged.
		for (Iterator<String> it = addOnSchema.getFamilyNames().iterator(); it.hasNext();) {
			String cf = it.next();
			for (Iterator<String> it2 = addOnSchema.getQualifierNames(cf).iterator(); it2.hasNext();) {
				String qualifier = it2.next();
				Class<?> qualifierClass = addOnSchema.getQualifierClass(cf, qualifier);
				addQualifier(qualifier, cf, qualifierClass);
			}
		}
	}
	
        public boolean contains(String family, String qualifier){
            if (!schema.containsKey(family)) return false;
            if (!schema.get(family).containsKey(qualifier)) return false;
            return true;
        }
        
	/**
	 * For example, a family "d" with a String qualifier "name" gives "d:name:java.lang.String;".
	 */
	public String convertToString(){
		StringBuilder sb = new StringBuilder();
		Set<Map.Entry<String, HashMap<String, Class<?>>>> entrySet = this.schema.entrySet();
		for (Map.Entry<String, HashMap<String, Class<?>>> e : entrySet) {
			String cf = e.getKey();
			for (String qualif : e.getValue().keySet()) {
				Class<?> clazz = e.getValue().get(qualif);
				sb.append(cf).append(":").append(qualif).append(":").append(clazz.getCanonicalName()).append(";");
			}
		}
		return sb.toString();
	}

	public void readFromString(String str){
		// Clears first, so the string replaces the schema instead of adding to it.
		this.schema.clear();
		String[] triples = str.split(";");
		for (String triple : triples) {
                    // Skips empty segments, such as the one a leading ";" or two ";" in a row
                    // would give.
                    if (triple.isEmpty()) continue;
			String[] parts = triple.split(":");
			if(parts.length == 3){
				try {
					Class  clazz;
					// byte[] has the canonical name "byte[]", which Class.forName cannot load, so
					// that name is mapped by hand.
					if("byte[]".equals(parts[2])){
						clazz = byte[].class;
					}else {
						clazz = Class.forName(parts[2]);
					}
					
					this.addQualifier(parts[1], parts[0], clazz);
				} catch (ClassNotFoundException ex) {
					Logger.getLogger(RowSchema.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			else{
				// Any triple without exactly three parts, such as a name that holds a ":", is
				// reported and dropped, and parsing goes on with the next one.
				System.out.println("Problem parsing RowSchema string");
			}
		}
	}


        /**
         * The qualifier name comes first in the arguments but is stored under the family.
         */
        public void addQualifier(String qualifierName, String familyName, Class<?> type) {
            this.schema.putItem(familyName, qualifierName, type);
    	}



	/**
	 * Returns the live internal map, so changes made through it change this schema.
	 */
	public HashHashMap<String, String, Class<?>> getSchema() {
		return schema;
	}
	
}
