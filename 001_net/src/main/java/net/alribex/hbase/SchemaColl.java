package net.alribex.hbase;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection of Schema rows bound to the fixed "collection_schema" table.
 */
public class SchemaColl  extends Collection<String, Schema> {
        
    /** The logger. */
    private static final Logger LOG = LoggerFactory.getLogger(Collection.class);
    public static final String COLLECTIONS_SCHEMA = "collection_schema";


    /**
     * Constructor. Binds this collection to the collection schema table, creating it if needed.
     * @param  hConf  Hadoop configuration object.
     * @throws MasterNotRunningException
     * @throws ZooKeeperConnectionException
     * @throws IOException
     */
    public SchemaColl(Configuration hConf) throws MasterNotRunningException, ZooKeeperConnectionException, IOException {
    	super (hConf);
    	this.initSchema();
    }

    /**
     * Constructor.
     * @param  theAdmin  HBaseAdmin object.
     * @throws MasterNotRunningException
     * @throws ZooKeeperConnectionException
     * @throws IOException
     */
    public SchemaColl(HBaseAdmin theAdmin) throws MasterNotRunningException, ZooKeeperConnectionException, IOException {
    	super(theAdmin);
    	this.initSchema();
    }
    
    
    
    /**
     * Sets the table name to {@link #COLLECTIONS_SCHEMA}.
     * Creates a table with this name and the views family if the table does not yet exist in HBase.
     */
    private final void initSchema() {
    	// Any failure here, including table creation, is rethrown unchecked, so the collection
    	// is never left without a bound table.
    	try {
    		
    		// The table is created with just the views family, which is the only family Schema
    		// reads and writes.
    		if (!hAdmin.tableExists(COLLECTIONS_SCHEMA)) {
    			LOG.warn("The Collections schema table does not exist yet? I am creating it");
    			HTableDescriptor tbDesc = new HTableDescriptor(COLLECTIONS_SCHEMA);
    			tbDesc.addFamily(new HColumnDescriptor(Schema.VIEWS_CF));
    			hAdmin.createTable(tbDesc);
    		}
    		// Table name and flag are set only after the HTable opens, so the collection counts as
    		// bound to this table only when opening succeeds.
    		hTable = new HTable(hConf, COLLECTIONS_SCHEMA);
    		tableName = COLLECTIONS_SCHEMA;
    		tableSet = true;
       } catch (Exception e) {
			throw new IllegalStateException("Could not bind to table " + COLLECTIONS_SCHEMA, e);
		}
       
    }
    
	@Override
	public Class<Schema> setRowClass() {
		return Schema.class;
	}
}
