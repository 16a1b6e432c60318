/*
 * Holds a named filter description (an HBase class name, string settings and nested child
 * descriptions) that goes to and from JSON and becomes a live HBase Filter on demand. encode and
 * decode mirror each other, recursing through the components array. getFilter switches on the
 * class name, reads the settings that kind of filter needs, and recurses for FilterList. Settings
 * must be added with addData before getFilter runs, since each branch reads its keys straight from
 * the map.
 */
package net.alribex.views.filters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.filter.BinaryPrefixComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.RegexStringComparator;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class FilterFactory {

	private final String name;
	private final String className;
	/**
	 * String settings keyed by name; decode also stores name and className here, so encode writes
	 * those keys twice with the same values.
	 */
	private final HashMap<String, String> data;
	/**
	 * Child descriptions, read by encode and, within getFilter, only by the FilterList branch.
	 */
	private final ArrayList<FilterFactory> components;

	public FilterFactory(String _name, String _className) {
		name = _name;
		className = _className;
		data = new HashMap<String, String>();
		components = new ArrayList<FilterFactory>();
	}

	public String getName() {
		return name;
	}

	/**
	 * Builds a JSON object with name, className, each setting as a flat text field, and a
	 * components array holding each child's encoding, recursively.
	 */
	public ObjectNode encode() throws IOException {
		ObjectMapper m = new ObjectMapper();
		ObjectNode filterData = m.createObjectNode();
		filterData.put("name", name);
		filterData.put("className", className);
		for (String key : data.keySet()) {
			String value = data.get(key);
			filterData.put(key, value);
		}
		ArrayNode compNodes = m.createArrayNode();
		for (FilterFactory comp : components) {
			compNodes.add(comp.encode());
		}
		filterData.put("components", compNodes);
		return filterData;
	}

	/**
	 * Rebuilds a factory from encode's shape: every field except components goes into the settings
	 * map as text, and components must be present as an array, each element decoded recursively.
	 */
	public static FilterFactory decode(JsonNode rootNode) throws IOException {

		String name = rootNode.path("name").getTextValue();
		String className = rootNode.path("className").getTextValue();

		FilterFactory ff = new FilterFactory(name, className);

		Iterator<String> fields = rootNode.getFieldNames();
		while (fields.hasNext()) {
			String fieldName = fields.next();
			if (!fieldName.equals("components")) {
				ff.addData(fieldName, rootNode.path(fieldName).getTextValue());
			}
		}

		ArrayNode compNodes = (ArrayNode) rootNode.get("components");
		for (JsonNode comp : compNodes) {
			ff.addComponent(decode(comp));
		}
		return ff;
	}

	public Filter getFilter() {

		if (className.equals("org.apache.hadoop.hbase.filter.SingleColumnValueFilter")) {

			byte[] family = Bytes.toBytes(data.get("family"));
			byte[] qualifier = Bytes.toBytes(data.get("qualifier"));

			SingleColumnValueFilter singleColumnValueFilter = null;
			// An empty value switches from EQUAL matching to NOT_EQUAL against an empty
			// BinaryPrefixComparator, with filterIfMissing false so rows lacking the column are
			// kept; a missing value key throws here, since isEmpty runs on null.
			if (!data.get("value").isEmpty()) {
				byte[] value = Bytes.toBytes(data.get("value"));
				singleColumnValueFilter = new SingleColumnValueFilter(family, qualifier,
						CompareFilter.CompareOp.EQUAL, value);
			} else {
				singleColumnValueFilter = new SingleColumnValueFilter(family, qualifier,
						CompareFilter.CompareOp.NOT_EQUAL, new BinaryPrefixComparator(new byte[0]));
				singleColumnValueFilter.setFilterIfMissing(false);
			}

			LogFactory.getLog(FilterFactory.class).info("Using filter family: " + data.get("family"));
			LogFactory.getLog(FilterFactory.class).info("Using filter qualifier: " + data.get("qualifier"));
			LogFactory.getLog(FilterFactory.class).info(
					"Using filter value: '" + data.get("value") + "' empty?:" + data.get("value").isEmpty());
			LogFactory.getLog(FilterFactory.class).info(singleColumnValueFilter);

			return singleColumnValueFilter;
		}

		else if (className.equals("net.alribex.views.filters.RegexFilter")) {
			// Builds plain SingleColumnValueFilters through buildRegexFilter, not a RegexFilter
			// instance; a qualifier holding | or & yields a FilterList.
			String regex = data.get("regex");
			return buildRegexFilter(data.get("family"), data.get("qualifier"), regex);
		} else if (className.equals("net.alribex.views.filters.SimilarityFilter")) {

			// The value setting must be a bracketed comma list such as [50,-43,19];
			// VectorSimilarityComparator parses it and allows up to NB_OF_DIFFERENCES mismatching
			// entries.
			byte[] family = Bytes.toBytes(data.get("family"));
			byte[] qualifier = Bytes.toBytes(data.get("qualifier"));
			String valueAsString = data.get("value");
			byte[] value = Bytes.toBytes(valueAsString);

			SimilarityFilter similarityFilter = new SimilarityFilter(family, qualifier, CompareFilter.CompareOp.EQUAL,
					new VectorSimilarityComparator(value, NB_OF_DIFFERENCES));

			return similarityFilter;
		}else if(className.equals("org.apache.hadoop.hbase.filter.RowFilter")) {
			// Matches the row key, not a column value, against the regexp setting.
			String regexp=data.get("regexp");
			System.err.println("Apply RowFilter with RegExp: "+regexp);

			RowFilter rowFilter =  new RowFilter(CompareFilter.CompareOp.EQUAL,  
			    										  new RegexStringComparator(regexp));
			return rowFilter;

		} else if (className.equals("org.apache.hadoop.hbase.filter.FilterList")) {

			String combiner = data.get("combiner");
			System.out.println("Apply FilterList filter with combiner '" + combiner + "'.");
			// Only the exact string "and" selects MUST_PASS_ALL; any other combiner gives
			// MUST_PASS_ONE, and a missing one throws.
			FilterList.Operator op = combiner.equals("and") ? FilterList.Operator.MUST_PASS_ALL : FilterList.Operator.MUST_PASS_ONE;

			FilterList filter = new FilterList(op);
			// Each child is built recursively, so FilterLists can nest.
			for (FilterFactory comp : components) {
				filter.addFilter(comp.getFilter());
				System.out.println("Component filter: " + comp);
			}
			System.out.println("");
			return filter;
		} else {
			// Any unrecognised class name falls back to EmptyFilter.
			return new EmptyFilter();
		}
	}

	public void addData(String key, String value) {
		data.put(key, value);
	}

	public void addComponent(FilterFactory comp) {
		this.components.add(comp);
	}

	@Override
	public String toString() {
		// Leaves out className and components.
		return "Filter <name: " + name + " data " + data;
	}

		
		

	private static final int NB_OF_DIFFERENCES = 3;
	
	public static Filter buildRegexFilter(String columnFamily, String qualifier, String pattern) {
		return buildRegexFilter(columnFamily, qualifier, pattern, CompareFilter.CompareOp.EQUAL);
	}

	/**
	 * Without | or & in the qualifier this returns a single column filter; filterIfMissing true
	 * drops rows that lack the column.
	 */
	public static Filter buildRegexFilter(String columnFamily, String qualifier, String pattern,
			CompareFilter.CompareOp operation) {
		byte[] family = Bytes.toBytes(columnFamily);
		byte[] qualif = Bytes.toBytes(qualifier);
		if (!qualifier.contains("|") && !qualifier.contains("&")) {
			RegexStringComparator rc = new RegexStringComparator(pattern);
			SingleColumnValueFilter rf = new SingleColumnValueFilter(family, qualif, operation, rc);
			rf.setFilterIfMissing(true);
			return rf;
		}
		// | takes precedence: with both present, the qualifier is split on | only, and the &
		// pieces stay inside column names. E.g. "title | body" becomes title and body under
		// MUST_PASS_ONE, so a match in either column passes; "a&b" needs both.
		FilterList.Operator o = null;
		String divider = "|";
		if (qualifier.contains("|")) {
			o = FilterList.Operator.MUST_PASS_ONE;
		} else {
			divider = "&";
			o = FilterList.Operator.MUST_PASS_ALL;
		}
		FilterList fl = new FilterList(o);
		String[] qualifiers = qualifier.split(Pattern.quote(divider));
		// Every sub-filter shares one comparator; trim allows spaces around the dividers.
		RegexStringComparator rc = new RegexStringComparator(pattern);
		for (String q : qualifiers) {
			SingleColumnValueFilter rf = new SingleColumnValueFilter(family, Bytes.toBytes(q.trim()), operation, rc);
			rf.setFilterIfMissing(true);
			fl.addFilter(rf);
		}
		return fl;
	}

	

}
