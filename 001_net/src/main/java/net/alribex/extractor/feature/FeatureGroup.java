/*
 * Collects the extraction results that share one non-null key value, in the order they are added.
 * The constructor throws IMHBaseException for a null key.
 */
package net.alribex.extractor.feature;

import java.util.ArrayList;
import java.util.List;

import net.alribex.hbase.IMHBaseException;

public class FeatureGroup {

    private Object keyValue;
    private ArrayList<ExtractionResult> group;

    public FeatureGroup(Object keyValue) {
        if (keyValue == null){
            throw new IMHBaseException("Cannot create a Feature group with null key");
        }
        this.keyValue = keyValue;
        this.group = new ArrayList<ExtractionResult>();
    }

    public Object getKeyValue() {
        return keyValue;
    }

    public void addItem(ExtractionResult er) {
        group.add(er);
    }

    /**
     * Returns the backing list, so additions made through it change the group.
     */
    public List<ExtractionResult> getGroup() {
        return group;
    }

    public String toString() {
        return "{" + keyValue + ": " + group +")";
    }

}
