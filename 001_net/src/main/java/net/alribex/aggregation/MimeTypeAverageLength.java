/*
 * Computes the average content length per MIME type. Map emits the validated MIME as the key and a
 * compound "length-count" text such as "335555-1". Combine adds lengths and counts separately and
 * encodes them again as one compound value. Reduce decodes the same format, sums, divides with
 * integer division and writes a readable line. Because sums and counts stay apart until reduce,
 * partial results merge exactly. Subclasses change only getMime.
 */
package net.alribex.aggregation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Reducer;

public class MimeTypeAverageLength extends Aggregation<Text, Text, Text, Text> {

    public static final String VALUE_DIVIDER = "-";

    @Override
    public void setAggregationName() {
        name = "MimeAvgLen";
    }

    /**
     * Splits on VALUE_DIVIDER; the first part is the total length and the second the count, so
     * "900-3" gives (900, 3).
     */
    public Pair<Long, Long> decodeValue(String value) {
        Pair<Long, Long> p = new Pair<Long, Long>();
        String[] parts = value.split(VALUE_DIVIDER);
        long length = Long.parseLong(parts[0]);
        long num = Long.parseLong(parts[1]);

        p.setFirst(length);
        p.setSecond(num);
        return p;
    }

    /**
     * The inverse of decodeValue: (900, 3) becomes "900-3".
     */
    public String getCompoundValue(Long length, Long number) {
        return length + VALUE_DIVIDER + number;
    }

    /**
     * Overridable hook that here returns only the stored detected MIME, with no extraction
     * fallback.
     */
    public String getMime(ResourceVersion resource) {
        return resource.getDetectedMime();
    }

    @Override
    public Pair<List<WritableComparable>, Text> map(ResourceVersion resource) {
        resource.getKey();
        Long len = resource.getLength();

        // A resource without a length returns null instead of a pair.
        if (len == null) {
            return null;

        }
        
        Pair ret = new Pair();
        String detectedMime = getMime(resource);
        if (detectedMime == null) {
	    detectedMime = "null";
	}

	detectedMime = DomainMimeURLNumberAggregation.validateMimeType(detectedMime);
	
	List<WritableComparable> list = new ArrayList<WritableComparable>();
        list.add(new Text(detectedMime));
        ret.setFirst(list);
        ret.setSecond(new Text(getCompoundValue(len, 1L))); //ex., second = "335555-1"

        return ret;
    }

    @Override
    public Text reduce(Text keyIn, 
		       Iterable<Text> values, 
		       Reducer.Context context) throws IOException, InterruptedException {

        long counter = 0;
        long sum = 0;

        for (Text value : values) {
            Pair<Long, Long> p = decodeValue(value.toString());
            sum += p.getFirst();
            counter += p.getSecond();
        }

        // For example, the values "300-1" and "600-2" give sum 900, counter 3 and avg 300, and the
        // line "avg: 300 sum: 900 number: 3". Integer division drops any remainder.
        long avg = sum / counter;
        context.write(keyIn, new Text("avg: " + avg + " sum: " + sum + " number: " + counter));
        return null;
    }

    @Override
    public Filter buildFilter() {
        return null;
    }

    @Override
    public void combine(AggregationKeyMultiple aggKey, 
			Iterable<Text> values, 
			Reducer.Context ctx) throws IOException, InterruptedException {

        long counter = 0;
        long sum = 0;

        for (Text value : values) {
            Pair<Long, Long> p = decodeValue(value.toString());
            sum += p.getFirst();
            counter += p.getSecond();
        }

        ctx.write(aggKey, new Text(getCompoundValue(sum, counter)));
    }
}
