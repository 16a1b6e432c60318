package net.alribex.hbase;

import org.apache.hadoop.hbase.client.Result;

/**
 * @brief A single-version row, i.e. a row that stores a single version.
 *
 * This class helps build rows that support a single version.
 */
public abstract class SingleVersionRow<KEY_TYPE> extends Row<KEY_TYPE> {

    /**
     * Constructor. Instantiates a new row with an empty row version.
     */
    public SingleVersionRow() {
    }

    /**
     * Constructor.
     * @param  result Result from which to populate the row.
     * @throws Exception
     */
    public SingleVersionRow(Result result) throws Exception {
    	super(result);
    }



    /**
     * Returns a single-versioned row version class.
     * @return The RowVersion class.
     */
    @Override
    final protected Class<? extends RowVersion> getRowVersionClass() {
        return RowVersion.class;
    }

    /**
     * Initializes the single row version with a fixed timestamp.
     */
    @Override
    protected void initialize() {
        super.initialize();
        // Every row gets one version at the same fixed timestamp, so rewriting a row replaces the
        // cell rather than adding a newer version.
        this.createRowVersion(2688L);
    }

    /**
     * Sets the columnFamilyName,qualifierName cell to the given value.
     * @param  columnFamilyName   Column family qualifier of the cell to set.
     * @param  qualifierName      Column qualifier of the cell to set.
     * @param  value              Value to set to the cell.
     */
    public void setQualifierValue(String columnFamilyName, String qualifierName, Object value) {
         // Writes go to the latest, and for this class only, row version created in initialize.
         this.getLatestRowVersion(RowVersion.class).setQualifierValue(columnFamilyName, qualifierName, value);
    }


    
    /**
     * Returns the value of the given cell, read from the latest row version.
     * @param  columnFamily   Column family of the cell.
     * @param  qualifier      Column qualifier of the cell.
     * @return The value of the given cell.
     */
    public Object getQualifierValue(String columnFamily, String qualifier) {
        return this.getLatestRowVersion(RowVersion.class).getQualifierValue(columnFamily, qualifier);
    }
    

}
