/*
 * Keeps one schema row, keyed by a String, whose views family holds two Integer counts and one
 * encoded view factory per named view. Views are registered in two in-memory maps, extraction and
 * aggregation. createPut turns these maps into cells after the parent's cells, and wrapResult
 * refills the maps from a fetched Result. Both kinds share the one family: aggregation cells carry
 * an agg_ prefix and extraction cells use the bare name, and that prefix tells them apart on read.
 */
package net.alribex.hbase;

import java.io.IOException;
import java.util.HashMap;
import java.util.NavigableMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.views.AggregationViewFactory;
import net.alribex.views.ExtractionViewFactory;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class Schema extends SingleVersionRow<String> {

    public static String VIEWS_CF = "views";
    private static final String NB_EXTR_VIEWS_NAME = "nb_views";
    private static final String NB_AGG_VIEWS_NAME = "nb_agg_views";
    /**
     * Both maps are keyed by the bare view name, never the prefixed qualifier, so adding a second
     * view under the same name replaces the first.
     */
    private HashMap<String, ExtractionViewFactory> extractionViews;
    private HashMap<String, AggregationViewFactory> aggregationViews;
    private static final String AGGREGATION_PREFIX = "agg_";

    public Schema(Result result) throws Exception {
        super(result);
        initSchema();
    }

    public Schema() {
        initSchema();
    }

    private void initSchema() {
        extractionViews = new HashMap<String, ExtractionViewFactory>();
        aggregationViews = new HashMap<String, AggregationViewFactory>();
    }

    @Override
    // Qualifiers are hardcoded
    public RowSchema createSchema() {
        // Only the two counts are declared here, both as Integer in the views family; the view
        // cells are written and read by hand in createPut and wrapResult.
        RowSchema schema = new RowSchema();
        schema.addQualifier(NB_EXTR_VIEWS_NAME, VIEWS_CF, Integer.class);
        schema.addQualifier(NB_AGG_VIEWS_NAME, VIEWS_CF, Integer.class);
        return schema;
    }

    /**
     * Sets only the extraction count; nothing here keeps it equal to the number of views in the
     * map.
     */
    public void setNbViews(Integer nbViews) {
        this.setQualifierValue(VIEWS_CF, NB_EXTR_VIEWS_NAME, nbViews);
    }

    // API to add views
    public void addExtractionView(String name, ExtractionViewFactory v) {
        extractionViews.put(name, v);
    }

    public void addAggregationView(String name, AggregationViewFactory v) {
        aggregationViews.put(name, v);
    }

    @Override
    public Put createPut() throws IOException {
        Put p = super.createPut();
        
        for (String qualifier : extractionViews.keySet()) {
            String jsonView = extractionViews.get(qualifier).encode();
            p.add(Bytes.toBytes(VIEWS_CF), Bytes.toBytes(qualifier),
                    Bytes.toBytes(jsonView));            
        }
        
        for (String qualifier : aggregationViews.keySet()) {
            String jsonView = aggregationViews.get(qualifier).encode();
            // The prefix lets wrapResult send this cell to the aggregation map; a view named daily
            // is stored under agg_daily.
            p.add(Bytes.toBytes(VIEWS_CF),
                    Bytes.toBytes(AGGREGATION_PREFIX + qualifier),
                    Bytes.toBytes(jsonView));
        }
        
        return p;
    }
    
    public HashMap<String, ExtractionViewFactory> getExtractionViews() {
        return extractionViews;
    }

    public HashMap<String, AggregationViewFactory> getAggregationViews() {
        return aggregationViews;
    }

    /**
     * Empties only the extraction map; aggregation views stay registered.
     */
    public void clearViews() {
        this.extractionViews.clear();
    }

    @Override
    public void wrapResult(Result res) {
        super.wrapResult(res);
        byte[] cfView = Bytes.toBytes(VIEWS_CF);
        NavigableMap<byte[], byte[]> cells = res.getFamilyMap(cfView);

        // Every qualifier other than the view count holds an encoded view factory
        for (byte[] qualifier : cells.keySet()) {
            String qualiferName = Bytes.toString(qualifier);

            // The extraction count shares the family with the views, so it is passed over rather
            // than decoded as a view.
            if (qualiferName.equals(NB_EXTR_VIEWS_NAME)) {
                continue;
            }
            
            String jsonView = Bytes.toString(cells.get(qualifier));
            
            if (qualiferName.startsWith(AGGREGATION_PREFIX)) {
                try {
                    // startsWith has already matched, so the first hit of the prefix is the
                    // leading one, and agg_daily becomes daily; the prefix has no regex
                    // metacharacters, so replaceFirst acts as a plain substring removal.
                    String viewName = Bytes.toString(qualifier).replaceFirst(AGGREGATION_PREFIX, "");
                    AggregationViewFactory view = new AggregationViewFactory(viewName);
                    view.decode(jsonView);
                    addAggregationView(viewName, view);
                    
                } catch (Exception ex) {
                    // A view that fails to decode is logged and left out, and the loop goes on
                    // with the remaining qualifiers.
                    Logger.getLogger(Schema.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                try {
                    ExtractionViewFactory view = new ExtractionViewFactory(
                            Bytes.toString(qualifier));
                    view.decode(jsonView);
                    addExtractionView(Bytes.toString(qualifier), view);
                    
                } catch (Exception ex) {
                    Logger.getLogger(Schema.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
    
}
