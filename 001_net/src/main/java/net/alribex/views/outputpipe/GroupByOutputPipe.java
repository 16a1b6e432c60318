/*
 * Groups extraction results under the aggregation keys of each registered key schema. flushResult
 * passes every version's result through each schema. Results whose key is not null are added to
 * that key's FeatureGroup. Groups are read back per schema with getKeys and getKeyFeatureGroup,
 * and clearKeyGroups empties them while keeping the schemas registered.
 */
package net.alribex.views.outputpipe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alribex.extractor.AggregationKey;
import net.alribex.extractor.feature.AggregationKeySchema;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.FeatureGroup;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.Version;

import org.apache.hadoop.conf.Configuration;

public class GroupByOutputPipe extends OutputPipe {
	private List<AggregationKeySchema> schemas;
	/**
	 * Parallel to schemas: groups.get(i) holds the groups for schemas.get(i).
	 */
	private List<Map<AggregationKey, FeatureGroup>> groups;
	
	/**
	 * Maps each schema to the same map object stored in groups, so changes made through either
	 * collection show in the other.
	 */
	Map<AggregationKeySchema, Map<AggregationKey, FeatureGroup>> groupsMap = new HashMap<AggregationKeySchema, Map<AggregationKey,FeatureGroup>>();
	
	public GroupByOutputPipe(String name, Configuration config) {
		super(name, config);

		schemas = new ArrayList<AggregationKeySchema>();
		groups = new ArrayList<Map<AggregationKey,FeatureGroup>>();
	}

	@Override
	public void flushResult() {
		Map<Version, ExtractionResult> er = getExtractionResult();
		for (ExtractionResult e: er.values()) {
			addExtractionResult(e);
		}		
	}
	
	private void addExtractionResult(ExtractionResult er) {
		for (int i =0; i < schemas.size(); i++) {
			AggregationKeySchema keySchema = schemas.get(i);
			AggregationKey aggrKey = keySchema.getAggregationKey(er);
			// A null key means this result has no key under this schema, so it is skipped for that
			// schema only.
			if (aggrKey != null) {
				
				FeatureGroup featureGroup;
				// The first result with a given key creates its FeatureGroup, and later results
				// with an equal key join it.
				if (groups.get(i).containsKey(aggrKey))
					featureGroup = groups.get(i).get(aggrKey);
				else {
					featureGroup = new FeatureGroup(aggrKey);
					groups.get(i).put(aggrKey, featureGroup);
				}
				featureGroup.addItem(er);
			}
		}
	}
	
	public void addKeySchema(AggregationKeySchema keySchema) {
		// A schema equal to one already registered is ignored, so every schema has exactly one
		// group map.
		if (!schemas.contains(keySchema)) {
			schemas.add(keySchema);
			Map<AggregationKey, FeatureGroup> group = new HashMap<AggregationKey, FeatureGroup>();
			groups.add(group);
			groupsMap.put(keySchema, group);
		}
	}

	@Override
	public String getPipeName() {
		return getName();
	}
	
	public Set<AggregationKey> getKeys(AggregationKeySchema keySchema) {
		if (!groupsMap.containsKey(keySchema)) {
			System.out.println("Empty keySchema " + keySchema);
			// An unregistered schema yields a new empty set rather than failing.
			return new HashSet<AggregationKey>();
		}
			
		// The returned set is the live key view of the group map, so later grouping or clearing
		// changes it.
		return groupsMap.get(keySchema).keySet();
	}
	
	public FeatureGroup getKeyFeatureGroup(AggregationKeySchema keySchema, Object key) {
		// The schema must have been registered with addKeySchema, because the group map is looked
		// up without a check.
		return groupsMap.get(keySchema).get(key);
	}
	
	public void copySchema(OutputPipe outputPipe) {
		this.schema = outputPipe.schema;
	}
	
	public void clearKeyGroups() {
		for (Map<AggregationKey, FeatureGroup> fmap : groups) {
			// Maps are emptied in place, so groupsMap still points at the same, now empty, maps.
			fmap.clear();
		}
	}

	@Override
	public RowSchema getSchema() {
		return new RowSchema();
	}
}
