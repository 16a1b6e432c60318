/*
 * The filter from buildFilter selects candidate rows. map emits each resource's key as a
 * one-element group and its length as decimal text. reduce parses and totals those lengths and
 * writes the result to the context itself.
 */
package net.alribex.aggregation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.alribex.hbase.ResourceVersion;
import net.alribex.views.filters.FilterFactory;

import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Sums, per resource key, the length of resources whose declared mime type is
 * PDF but whose detected mime type is HTML or text.
 */
public class BadPDF extends Aggregation<Text, Text, Text, Text> {

    @Override
    public void setAggregationName() {
        name = "BadPDF";
    }

    @Override
    public Pair<List<WritableComparable>, Text> map(ResourceVersion resource) {
        String key = resource.getKey();
        Pair ret = new Pair();
        List<WritableComparable> list = new ArrayList<WritableComparable>();
        list.add(new Text(key));
        ret.setFirst(list);
        ret.setSecond(new Text("" + resource.getLength()));
        return ret;
    }

    @Override
    public Text reduce(Text keyIn, Iterable<Text> values, Reducer.Context context) throws IOException, InterruptedException {
        long sum = 0;

        for (Text value : values) {
            try {
                // Values that do not parse as a long are printed and left out of the sum instead
                // of failing the task.
                sum += Long.parseLong(value.toString());
            } catch (NumberFormatException ex) {
                System.out.println("value: " + value);
                System.out.println(ex);
            }
        }

        context.write(keyIn, new Text("" + sum));
        // The sum is already written to the context, so the null return carries nothing.
        return null;
    }

    @Override
    public Filter buildFilter() {
        // MUST_PASS_ALL keeps a row only when both regex filters accept it.
        FilterList fl = new FilterList(FilterList.Operator.MUST_PASS_ALL);
        // The pattern is an alternation: either ".*html" or "text.*".
        fl.addFilter(FilterFactory.buildRegexFilter("meta", "detectedMime", ".*html|text.*"));
        fl.addFilter(FilterFactory.buildRegexFilter("meta", "mime", ".*pdf.*"));
        return fl;
    }

    @Override
    public void combine(AggregationKeyMultiple aggKey, Iterable<Text> values, Reducer.Context ctx) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
