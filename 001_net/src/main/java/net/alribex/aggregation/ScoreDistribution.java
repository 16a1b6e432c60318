/*
 * Builds a histogram of the baseline cosine topic-match score per crawl id. Map rounds each score
 * to three decimals, pads it to a fixed width and emits the key "crawlId score" with the count
 * ONE. Reduce hands the counts to the summing reduce of DomainURLNumberAggregation. A missing
 * score counts as 0.0, and buildFilter returns null.
 */
package net.alribex.aggregation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.alribex.hbase.NotFoundException;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Reducer;

public class ScoreDistribution extends Aggregation<Text, Text, Text, Text> {

    @Override
    public void setAggregationName() {
        name = "scoreAggregation";
    }

    /**
     * Rounds half up to three decimals through Math.round on d*1000, and null yields 0.0. For
     * example, 0.12345 becomes 123.45, then 123, then 0.123.
     */
    public static FloatWritable roundScore(Double d) {
        double rounded=0.0;
        if (d!=null) {
            rounded = Math.round(d*1000.0)/1000.0;
        }
        return new FloatWritable(new Float(rounded));
    }

    @Override
    public Pair<List<WritableComparable>, Text> map(ResourceVersion resource) {
        resource.getKey();
        List<WritableComparable> l = new ArrayList<WritableComparable>();
        Double cosine = 0.0;
        try {
            // A NotFoundException leaves cosine at 0.0, so resources without a score land in the
            // zero bucket.
            cosine = resource.getQualifierValue("baseline", "cosineTopicMatch");
        } catch (NotFoundException ex) {}
        String crawlId = resource.getQualifierValue("meta", "crawlId");
        // Left-justifies the float text in five characters, then turns the padding spaces into
        // zeros so short scores get the same width. "0.5" becomes "0.500", while "0.123" is
        // unchanged.
        String paddedScore = String.format("%-5s", roundScore(cosine)).replace(' ', '0');
        l.add(new Text(crawlId+" "+paddedScore));
        Pair ret = new Pair();
        ret.setFirst(l);
        ret.setSecond(ONE);
        return ret;
    }

    @Override
    public Text reduce(Text keyIn,
                       Iterable<Text> values,
                       Reducer.Context context) throws IOException, InterruptedException {

        // Reuses the parse-and-sum reduce, which apart from its logger name uses only its
        // arguments.
        DomainURLNumberAggregation d = new DomainMimeURLNumberAggregation();
        d.reduce(keyIn, values, context);
        return null;
    }


    @Override
    public Filter buildFilter() {
        return null;
    }

    /**
     * Shows the rounding and padding for 0.5: it prints "0.5" and then "0.500".
     */
    public static void main(String[] args) {
        float price = 0.5F;
        FloatWritable roundScore = ScoreDistribution.roundScore((double)price);
        System.out.println(roundScore);
        System.out.println(String.format("%-5s", roundScore).replace(' ', '0'));
    }
}
