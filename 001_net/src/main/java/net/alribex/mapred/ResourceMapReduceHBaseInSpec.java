/*
 * Base spec for jobs that read an HBase table through ResourceTableInputFormat as Text keys and
 * Resource values. Subclasses supply the mapper, reducer and required column families. This class
 * builds the Scan from an optional row range, a caching value and the schema returned by
 * getScanInputSchema. During setupJobBasic it registers the subclass's add-on schema in the job
 * configuration.
 */
package net.alribex.mapred;

import java.util.Arrays;

import net.alribex.hbase.Collection;
import net.alribex.hbase.Resource;
import net.alribex.hbase.RowSchema;
import net.alribex.mapred.reader.ResourceTableInputFormat;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.OutputFormat;

public abstract class ResourceMapReduceHBaseInSpec  <MAP_KEY_OUT  extends Writable,
                                                    MAP_VALUE_OUT  extends Writable,
                                                    REDUCE_KEY_OUT  extends Writable,
                                                    REDUCE_VALUE_OUT  extends Writable,
                                                    OUTPUT_FORMAT extends OutputFormat<REDUCE_KEY_OUT, REDUCE_VALUE_OUT>>
       extends     MapReduceSpecGeneric  <Text,
                                          Resource,
                                          MAP_KEY_OUT,
                                          MAP_VALUE_OUT,
                                          REDUCE_KEY_OUT,
                                          REDUCE_VALUE_OUT,
                                          ResourceTableInputFormat,
                                          OutputFormat<REDUCE_KEY_OUT, REDUCE_VALUE_OUT>>{

    public static final String TABLE_NAME_PARAM= "tableName";

    /**
     * An empty start or stop row leaves the scan open at that end, and a caching value of zero
     * leaves the Scan's own default in place.
     */
    private String startRow = "";
    private String stopRow = "";
    private int scannerCaching = 0;

    public abstract String[] getRequiredColumnFamilies();

    /**
     * Returns an empty schema by default, so getScanObject adds no columns and the Scan is not
     * limited to particular columns.
     */
    public RowSchema getScanInputSchema(){
        return new RowSchema();
    }

    public Scan getScanObject(){
        Scan scan = new Scan();
        
        if (!startRow.isEmpty()){
            scan.setStartRow(Bytes.toBytes(startRow));
        }
        if (!stopRow.isEmpty()){
            scan.setStopRow(Bytes.toBytes(stopRow));
        }
        if (scannerCaching != 0){
            scan.setCaching(scannerCaching);
        }

        //Restrict the scanner to the columns of the schema
        RowSchema schema = getScanInputSchema();
        // The schema is taken from getScanInputSchema, so this loop adds
        // only the columns that schema lists.
        for(String family : schema.getFamilyNames()){
            for(String qualifier : schema.getQualifierNames(family)){
                scan.addColumn(Bytes.toBytes(family), Bytes.toBytes(qualifier));
            }
        }
        
        return scan;
    }

    /**
     * Either bound may be an empty string to leave that end open; neither may be null, since
     * getScanObject calls isEmpty on both when it builds the Scan.
     */
    public void setStartStopRow(String startRow, String stopRow){
        this.startRow = startRow;
        this.stopRow = stopRow;
    }

    public void setScannerCaching(int scannerCaching){
        this.scannerCaching = scannerCaching;
    }
    public int getScannerCaching(){
        return scannerCaching;
    }

    /**
     * Null means no add-on schema, and setupJobBasic then registers nothing.
     */
    public RowSchema getAddOnSchema(){
        return null;
    }

    /**
     * Runs the generic setup first, then stores the add-on schema, if any, as a one-element list
     * in the job configuration.
     */
    @Override
    public void setupJobBasic(Job job, boolean compression) throws ClassNotFoundException{
        super.setupJobBasic(job, compression);
        RowSchema addon = getAddOnSchema();
        if (addon != null){
            Collection.setRegisteredAddonSchemasToConfiguration(job.getConfiguration(), Arrays.asList(addon));
        }
    }
}
