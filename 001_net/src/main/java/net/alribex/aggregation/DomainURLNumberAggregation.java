/*
 * Counts resources per domain and supplies the counting steps that most aggregations here inherit
 * or reuse. Map emits a one-element key of the reversed domain with the value ONE. Combine sums
 * counts per aggregation key and writes the partial sum as decimal text. Reduce parses and sums
 * those partial sums and writes the final total. Because combine output has the same format as map
 * output, reduce accepts either.
 */
package net.alribex.aggregation;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.hbase.ResourceVersion;
import net.alribex.utils.HostNameReverser;

import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Reducer;

public class DomainURLNumberAggregation extends Aggregation<Text, Text, Text, Text> {

    @Override
    public void setAggregationName() {
        name = "DomainNumber";
    }
    
    @Override
    public Text reduce(Text keyIn, 
		       Iterable<Text> values, 
		       Reducer.Context context) throws IOException, InterruptedException {
	// Values that fail to parse are logged as warnings and skipped rather than stopping the task;
	// for example "3", "x", "2" writes "5". The result goes straight to the context, and null is
	// returned.
	long sum = 0;
	for (Text value: values) {
	    try {
		long val = Long.parseLong(value.toString());
		sum += val;
	    } catch (NumberFormatException ex) {
		Logger.getLogger(getClass().getName()).log(Level.WARNING, keyIn + ": " + ex.getMessage());
	    }
	}
	context.write(keyIn, new Text("" + sum));
	return null;
    }

    @Override
    public Filter buildFilter() {
        return null;
    }

    /**
     * Reverses the top domain of the URL with HostNameReverser. If that call raises
     * NoSuchMethodError, it uses getDomainName(url, true) instead. A MalformedURLException is
     * logged, and "NULL-DOMAIN" is returned, so bad keys are still counted in one bucket.
     */
    public String getDomain(String url) {

        String domain = "NULL-DOMAIN";
        try {

	    try {
		domain = HostNameReverser.reverseDomain(HostNameReverser.getTopDomain(url));
	    } catch (java.lang.NoSuchMethodError ex) {
		domain = HostNameReverser.getDomainName(url, true);
	    }

        } catch (MalformedURLException ex) {
            Logger.getLogger(DomainMimeURLNumberAggregation.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage());
        }

        return domain;
    }

    @Override
    public Pair<List<WritableComparable>, Text> map(ResourceVersion resource) {
        String key = resource.getKey();
        String domain = getDomain(key);

        List<WritableComparable> l = new ArrayList<WritableComparable>();
        l.add(new Text(domain));
        Pair ret = new Pair();
        ret.setFirst(l);
        ret.setSecond(ONE);
        return ret;


    }

    /**
     * Uses the same parse-and-sum as reduce but emits a partial sum per AggregationKeyMultiple, so
     * running it zero or more times leaves the final reduced total unchanged.
     */
    @Override
    public void combine(AggregationKeyMultiple aggKey, Iterable<Text> values, Reducer.Context ctx) throws IOException, InterruptedException {
	long sum = 0;
	for (Text value: values) {
	    try {
		long val = Long.parseLong(value.toString());
		sum += val;
	    } catch (NumberFormatException ex) {
		Logger.getLogger(getClass().getName()).log(Level.WARNING, aggKey.getAggregationID() + ": " + ex.getMessage());
	    }
	}

	ctx.write(aggKey, new Text("" + sum));
    }

    /**
     * Prints the aggregation id of a new instance.
     */
    public static void main(String[] args) {
        DomainURLNumberAggregation agg = new DomainURLNumberAggregation();
        System.out.println(agg.getAggregationID());
    }
}
