/*
 * Keys each resource version by its position among consecutive versions of the same resource. Its
 * length, with a count of one, goes to the inherited getCompoundValue.
 */
package net.alribex.aggregation;

import java.util.ArrayList;
import java.util.List;

import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

public class VersionAverageSize extends MimeTypeAverageLength {

    String lastKey = "";
    int currVersionNumber = 0;

    @Override
    public Pair<List<WritableComparable>, Text> map(ResourceVersion resource) {
        String key = resource.getKey();
        // Numbering relies on a resource's versions reaching this instance consecutively: the keys
        // A, A, B, A give 1, 2, 1, 1.
        if(lastKey.equals(key)){
            currVersionNumber++;
        }else{
            currVersionNumber=1;
            lastKey=key;
        }

        Long len = resource.getLength();
        // The counter has already advanced here, so a version without a length still uses up its
        // number.
        if(len==null) return null;
        List<WritableComparable> list = new ArrayList<WritableComparable>();
        list.add(new Text(""+currVersionNumber));
        
        Pair ret = new Pair();
        
        
        ret.setFirst(list);
        ret.setSecond(new Text(getCompoundValue(len, 1L)));

        return ret;

    }

    @Override
    public void setAggregationName() {
        this.name = "VersionAverageSize";
    }


}
