package net.alribex.hbase;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.alribex.mapred.HBaseMapReduceGeneric;
import net.alribex.mapred.ResourceMapReduceHBaseInSpec;
import net.alribex.utils.HBaseUtils;
import net.alribex.views.AggregationViewFactory;
import net.alribex.views.ExtractionViewFactory;
import net.alribex.views.outputpipe.FamilyOutputPipe;
import net.alribex.views.outputpipe.OutputPipe;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for typed access to one HBase table; nothing but setTooLargeDir and the schema getters
 * works until useTable or createTable has set the table.
 */
public abstract class Collection<KEY_TYPE, ROW_TYPE extends Row<KEY_TYPE>> {

    private static final Logger LOG = LoggerFactory.getLogger(Collection.class);
    private static final String Vdot90 = "v.90";
    private String hBaseVersion = Vdot90;
    protected String tableName;
    protected HTable hTable;
    private Class<? extends ROW_TYPE> rowClass; // row
    protected RowSchema rowSchema; // for constructing requests
    private Schema viewSchema; // for managing views registrated on the collection
    private Path tooLargeDir; // directory where resources too large for hbase are stored
    protected boolean tableSet; // says if the table is set or not
    protected Configuration hConf;
    protected HBaseAdmin hAdmin; // admin for the hbase instance
    private ArrayList<String> accessedColumnFamilies = new ArrayList<String>(); // list of the last family of columns accessed by the user
    /**
     * 15 MB client write buffer; with auto flush off, puts are only sent when it fills or on an
     * explicit flush.
     */
    private int WRITE_BUFFER_SIZE = 15 * 1024 * 1024;
    private int SCANNER_CACHING = 10;
    public static String TOO_LARGE_DIR_REF = "collection.too_large_dir";
    public static String TOO_LARGE_IGNORE_REF = "collection.too_large_dir_ignore";
    private int maxVersions; // number of version to retrieve
    /**
     * 9 MB, that is 9437184 bytes.
     */
    public final static int MAX_HBASE_CONTENT_SIZE = 9 * 1024 * 1024; // max size in bytes
    public List<RowSchema> addOnSchemas = new ArrayList<RowSchema>();
    /**
     * Configuration key under which add-on schemas are passed to mappers and reducers as one
     * merged string.
     */
    public static final String REGISTERED_SCHEMAS_REF = "im.mapred.schema_addons";
            
    



    /**
     * Create a new collection object, class of the object should be defined in
     * {@link setRowClass} for Collection to work properly
     *
     * @param conf the configuration object of the HBase instance to be used
     * @throws IOException
     */
    public Collection(Configuration conf) throws MasterNotRunningException, ZooKeeperConnectionException, IOException {
        // This constructor leaves viewSchema null until useTable or createTableIfNotExists assigns
        // it.
        this.hConf = conf;
        hAdmin = new HBaseAdmin(conf);
        initialize();
    }

    public Collection(HBaseAdmin theAdmin) throws MasterNotRunningException, ZooKeeperConnectionException, IOException {
        hAdmin = theAdmin;
        hConf = hAdmin.getConfiguration();
        initialize();
        // Assigned after initialize, so the view schema is empty rather than null until a table is
        // used.
        viewSchema = new Schema();
    }

    /**
     * Show the table if it exist, or create it and establishes the connection
     * with it.
     *
     * @param tableName name of the table
     */
    public void createTableIfNotExists(String tableName) throws IOException, InstantiationException, IllegalAccessException {
        // An existing table is not touched here; only useTable runs for it.
        if (!hAdmin.tableExists(tableName)) {
            final SchemaColl schemaColl = new SchemaColl(hAdmin);

            //create the table
            Set<String> cfs = rowClass.newInstance().getSchema().getFamilyNames();
            HTableDescriptor desc = new HTableDescriptor(tableName);
            for (String family : cfs) {
                HColumnDescriptor cf = HBaseUtils.getDefaultColumnDescriptor(family);
                desc.addFamily(cf);
            }
            hAdmin.createTable(desc);
            // Checked again because creation is requested of the cluster and a missing table
            // afterwards is treated as failure.
            if (!hAdmin.tableExists(tableName)) {
                throw new TableNotFoundException("Unable to create table " + tableName);
            }

            try {
                viewSchema = schemaColl.getRow(tableName);
            } catch (NotFoundException e) {
                LOG.warn("Cannot find the schema for Collection " + tableName);
                viewSchema = new Schema();
                viewSchema.setKey(tableName);
                viewSchema.setNbViews(0);
                // Unlike useTable, this path stores the new empty schema row so later lookups find
                // it.
                schemaColl.putRow(viewSchema);
            }
        }
        // call use Table to really instantiate the table and...
        useTable(tableName);
    }

    /**
     * Get the hbase conf
     *
     * @return hbase Configuration
     */
    public Configuration getConfiguration() {
        return this.hConf;
    }

    /**
     * get the schema object of the collection it contains all the
     * configuration and the registered extraction and views
     *
     * @return the schema
     */
    public Schema getSchema() {
        return viewSchema;
    }

    /**
     * get the list of registered extraction views 
     * @return list of extractionviews names
     * @throws Exception 
     */
    public List<String> getExtractionViews() throws Exception {
        ArrayList<String> names = new ArrayList<String>();
        HashMap<String, ExtractionViewFactory> vFacts = viewSchema.getExtractionViews();
        for(ExtractionViewFactory vFact: vFacts.values()){
            names.add(vFact.getName());
        }
        return names;
    }

    /**
     * Get the list of the families accessed by the collection, getting the requiered families 
     * coming from basic facts and extraction view
     * @return list of the families
     * @throws Exception 
     */
    public List<String> getFamilyNames() throws Exception{
       // Base families come first, followed by one name per extraction view that writes into its
       // own family; duplicates are not removed.
       ArrayList<String> names = new ArrayList<String>();
       names.addAll(rowSchema.getFamilyNames());
       // get the extraction view comming family names too
        HashMap<String, ExtractionViewFactory> vFacts = viewSchema.getExtractionViews();
        for(ExtractionViewFactory vFact: vFacts.values()){
            OutputPipe op = vFact.getOutputPipe(hConf); 
            if(op instanceof FamilyOutputPipe){
                names.add(op.getPipeName());
            }
        }
        return names;
    }
    
    
    /**
     * get the current accessed families
     *
     * @return
     */
    public List<String> getAccessedFamilies() {
        // Returns the live list, so changes by the caller change which families later queries ask
        // for.
        return accessedColumnFamilies;
    }

    /**
     * Add a column family to the list of accessed thing
     *
     * @param familyName name of the column family
     */
    public void accessToFamily(String familyName) {
        // Duplicates are allowed; an empty list means queries are not limited to any family.
        accessedColumnFamilies.add(familyName);
    }

    /**
     * Initialize the resource collection. Records the resouce class for future
     * use.
     */
    protected final void initialize() {
        // Calls the subclass hook from a constructor, so it must not rely on subclass fields being
        // set.
        this.rowClass = setRowClass();
        tableSet = false;
        maxVersions = 1; // set default max version to 1
        try {
            // A failure here is swallowed and leaves rowSchema null, which getFamilyNames then
            // trips over.
            rowSchema = rowClass.newInstance().getSchema();
        } catch (Exception ex) {
        }

        // Setup the storage directory for too large resources.
        String tooLargeStr = hConf.get(TOO_LARGE_DIR_REF, "");
        // An empty value leaves the directory unset.
        setTooLargeDir(tooLargeStr);
    }

    /**
     * Method for setting the class to be used.
     *
     * @return the class of the object to be used.
     */
    public abstract Class<? extends ROW_TYPE> setRowClass();

    /**
     * Use the table pointed by hTableName.
     *
     * @param tbName hTableName of the table to use
     * @throws IOException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public final void useTable(String tbName) throws IOException, InstantiationException, IllegalAccessException {

        LOG.info("Trying to init resource collection.");

        // Checks that the table exists.
        if (!hAdmin.tableExists(tbName)) {
            throw new IOException("Table " + tbName + " does not exist");
        }

        // Checks the viewShema does exist, make them if not
        final SchemaColl schemaColl = new SchemaColl(hAdmin);
        try {
            viewSchema = schemaColl.getRow(tbName);
        } catch (NotFoundException e) {
            LOG.warn("Cannot find the schema for Collection " + tbName);
            viewSchema = new Schema();
            viewSchema.setKey(tbName);
            viewSchema.setNbViews(0);
        }

        // The table counts as set from here on, before the HTable is opened.
        tableName = tbName;
        tableSet = true;

        LOG.info("Assigning resource collection table.");


        hTable = new HTable(hConf, tbName);

        LOG.info("Assigned.");

        // Various settings
        hTable.setAutoFlush(false);
        hTable.setWriteBufferSize(WRITE_BUFFER_SIZE);
        hTable.setScannerCaching(SCANNER_CACHING);


        LOG.info("Resource collection initialized.");
    }

    /**
     * Get the hbase table CAREFULL with this! you could play a lot with the
     * table, messing it up if mismanaged.
     *
     * @return the HTable connected to the collection
     * @throws Exception
     */
    public HTable getTable() throws Exception {
        if (tableSet) {
            return hTable;
        } else {
            throw new Exception("Cannot get the HBase table: not table defined yet");
        }
    }

    /**
     * Remove a column family from the accessedColumnFamilies list
     *
     * @param familyName the name of the column family to ignore
     */
    protected void ignoreColumnFamily(String familyName) {
        if (accessedColumnFamilies.contains(familyName)) {
            // Only the first occurrence is removed, so a family added twice stays accessed.
            accessedColumnFamilies.remove(familyName);
        }
    }

    /**
     * Get an object from the collection by its key.
     *
     * @param key the key of the object to be retrieved.
     * @return of base type ROW_TYPE associated with the key.
     * @throws NotFoundException if no object with this key is present.
     * @throws IOException
     */
    public ROW_TYPE getRow(String key) throws IOException, InstantiationException, IllegalAccessException {
        if (tableSet) {

            // Prepare the query with the specified key
            Get query = new Get(Bytes.toBytes(key));


            // Left unset for 1, which is the HBase default number of versions for a Get.
            if (maxVersions > 1) {
                query.setMaxVersions(maxVersions);
            }


            // Limit to the set of requested column families (if any)
            for (String familyName : accessedColumnFamilies) {
                query.addFamily(Bytes.toBytes(familyName));
            }


            // Execute the query
            Result res = hTable.get(query);
            // A missing row is reported by an unchecked NotFoundException, not by returning null.
            if (res.isEmpty()) {
                throw new NotFoundException("Cannot find a row with key '" + key + "'");
            }

            // Convert the result into the appropriate object
            ROW_TYPE row = createRow();
            row.wrapResult(res);
            return row;
        } else {
            throw new IOException("Cannot execute a point query: no table set");
        }
    }

    /**
     * Get an object from the collection by its key and a timestamp.
     *
     * @param key the key of the object to be retrieved.
     * @return of base type ROW_TYPE associated with the key.
     * @throws NotFoundException if no object with this key is present.
     * @throws IOException
     */
    public ROW_TYPE getRow(String key, Version version) throws IOException, InstantiationException, IllegalAccessException {
        if (tableSet) {

            // Prepare the query with the specified key
            Get query = new Get(Bytes.toBytes(key));
            // Only cells written at exactly this timestamp are returned.
            query.setTimeStamp(version.getTimestamp());


            // Limit to the set of requested column families (if any)
            for (String familyName : accessedColumnFamilies) {
                query.addFamily(Bytes.toBytes(familyName));
            }

            // Execute the query
            Result res = hTable.get(query);
            if (res.isEmpty()) {
                throw new NotFoundException("Cannot find a row with key '" + key + "'");
            }

            // Convert the result into the appropriate object
            ROW_TYPE row = createRow();
            row.wrapResult(res);
            return row;
        } else {
            throw new IOException("Cannot execute a point query: no table set");
        }
    }

    /**
     * Get an object from the collection by its key and a timestamp.
     *
     * @param key the key of the object to be retrieved.
     * @param inputSchema inputSchema
     * @return of base type ROW_TYPE associated with the key.
     * @throws NotFoundException if no object with this key is present.
     * @throws IOException
     */
    public ROW_TYPE getRow(String key, Version version, RowSchema inputSchema) throws IOException, IllegalAccessException, InstantiationException {
        if (tableSet) {

            // Prepare the query with the specified key
            Get query = new Get(Bytes.toBytes(key));
            query.setTimeStamp(version.getTimestamp());


            // Limit to the columns of the input schema
            for (String family : inputSchema.getFamilyNames()) {
                for (String qualifier : inputSchema.getQualifierNames(family)) {
                    query.addColumn(Bytes.toBytes(family), Bytes.toBytes(qualifier));
                }
            }

            // Execute the query
            Result res = hTable.get(query);
            if (res.isEmpty()) {
                throw new NotFoundException("Cannot find a row with key '" + key + "' and timestamp " + version.getTimestamp()
                        + " in table " + tableName);
            }

            // Convert the result into the appropriate object
            ROW_TYPE row = createRow();
            row.wrapResult(res);
            return row;
        } else {
            throw new IOException("Cannot execute a point query: no table set");
        }
    }

    /**
     * Create a scanner on the collection. This should be used as an iterator
     * (c.f. RowScanner)
     *
     * @return
     * @throws IOException
     * @throws InstantiationException the class of the object should have a
     * default constructor.
     * @throws IllegalAccessException
     * @throws Exception
     * @see RowScanner
     */
    public RowScanner<KEY_TYPE, ROW_TYPE> getScanner() throws IOException, InstantiationException, IllegalAccessException, Exception {
        if (tableSet) {
            Scan scan = new Scan();
            // With no argument every stored version of each cell is returned.
            scan.setMaxVersions();

            return getScanner(scan);
        } else {
            throw new IOException("Cannot create a scanner: no table set");
        }
    }

    /**
     * Create a filtered scanner on the collection. This should be used as an
     * iterator (c.f. RowScanner)
     *
     * @param filter a FilterList that will be pushed down in org.apache.hadoop.hbase.filter;
     * @return
     * @throws IOException
     * @throws InstantiationException the class of the object should have a
     * default constructor.
     * @throws IllegalAccessException
     * @throws Exception
     * @see RowScanner
     */
    public RowScanner<KEY_TYPE, ROW_TYPE> getScanner(Filter filter) throws IOException, InstantiationException, IllegalAccessException, Exception {
        if (tableSet) {
            Scan scan = new Scan();
            scan.setFilter(filter);
            scan.setCaching(10);
            scan.setMaxVersions();
            
            return getScanner(scan);
        } else {
            throw new IOException("Cannot create a scanner: no table set");
        }
    }

    /**
     * Create a scanner on the collection with the given Scan Object. This
     * should be used as an iterator (c.f. RowScanner)
     *
     * @param scan the hbase scan object.
     * @return
     * @throws IOException
     * @throws InstantiationException the class of the object should have a
     * default constructor.
     * @throws IllegalAccessException
     * @throws Exception
     * @see RowScanner
     */
    public RowScanner<KEY_TYPE, ROW_TYPE> getScanner(Scan scan) throws IOException, InstantiationException, IllegalAccessException, Exception {
        // The accessed families are added to the caller's Scan, so the passed object is modified.
        if (tableSet) {

            // Limit to the set of requested column families (if any)
            for (String familyName : accessedColumnFamilies) {
                scan.addFamily(Bytes.toBytes(familyName));
            }

            // Execute the query
            return new RowScanner<KEY_TYPE, ROW_TYPE>(hTable.getScanner(scan), this);
        } else {
            throw new IOException("Cannot create a scanner: no table set");
        }
    }

    /**
     * Create an initial HBase HTableDescriptor containing all the column
     * families of a Resource object.
     *
     * @return the initial HTableDescriptor
     */
    public static HTableDescriptor createInitialHTableDescriptor(String tableName) {

        HTableDescriptor tableDesc = new HTableDescriptor(tableName);

        // Generate
        Resource res = new Resource();
        RowSchema schema = res.getSchema();

        // Get the column families from schema
        for (String family : schema.getFamilyNames()) {
            HColumnDescriptor columnDescr = HBaseUtils.getDefaultColumnDescriptor(family);
            tableDesc.addFamily(columnDescr);
        }

        return tableDesc;
    }

    /**
     * Create a new collection table.
     *
     * @param tbName Table name.
     * @throws IOException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public void createTable(String tbName) throws IOException, InstantiationException, IllegalAccessException {
        // Unlike createTableIfNotExists, an existing table is an error here and the families come
        // from Resource, not from the row class.
        if (tbName == null) {
            throw new IOException("No table name given!");
        }

        if (hAdmin.tableExists(tbName)) {
            throw new IOException("Cannot create " + tbName + ". Table already exists.");
        } else {
            HTableDescriptor tableDesc = createInitialHTableDescriptor(tbName);

            System.out.println("Create table");
            hAdmin.createTable(tableDesc);
            System.out.println("table created");
            LOG.info("Table created");
            useTable(tbName);
        }

    }

    /**
     * Return true if the collection contain the families
     *
     * @param familyName
     * @return true if the collection contain the familyName
     * @throws IOException
     */
    public boolean hasFamily(String familyName) throws IOException {
        HTableDescriptor tbDesc = hTable.getTableDescriptor();
        return tbDesc.hasFamily(Bytes.toBytes(familyName));
    }

    /**
     * Add the given schema to the current collection
     *
     * @param addOnSchema
     * @throws IOException
     */
    public void addToSchema(RowSchema addOnSchema) throws IOException {
        // Gets the collection table descriptor
        HTableDescriptor tbDesc = hTable.getTableDescriptor();
        // The table is disabled at most once, before the first family is added, and enabled once
        // at the end.
        boolean tableDisabled = false;
        Set<String> cfs = addOnSchema.getFamilyNames();
        for (String columnFamily : cfs) {
            // Adds the column family if not exist (and not reserved for resource management)
            // TODO: disable != enable for each column family
            if (!columnFamily.equals(ResourceColl.CONTENT_CF) && !columnFamily.equals(ResourceColl.METADATA_CF)) {
                if (!tbDesc.hasFamily(Bytes.toBytes(columnFamily))) {
                    // disable the table
                    if (!tableDisabled) {
                        hAdmin.disableTable(tableName);
                        tableDisabled = true;
                    }
                    System.out.println("Add column family " + columnFamily);
                    HColumnDescriptor family = HBaseUtils.getDefaultColumnDescriptor(columnFamily);
                    hAdmin.addColumn(tableName, family);
                    System.out.println(columnFamily + " added");
                }
                // add log column
                String logColumnFamily = columnFamily + ".log";
                if (!tbDesc.hasFamily(Bytes.toBytes(logColumnFamily))) {
                    // disable the table
                    if (!tableDisabled) {
                        hAdmin.disableTable(tableName);
                        tableDisabled = true;
                    }
                    HColumnDescriptor logFamily = HBaseUtils.getDefaultColumnDescriptor(columnFamily + ".log");
                    hAdmin.addColumn(tableName, logFamily);
                }
            }
        }

        // If adding a family throws, this is skipped and the table stays disabled.
        if (tableDisabled) {
            hAdmin.enableTable(tableName);
        }

    }

    public void registerRowSchema(RowSchema rowSchema) {
        if ( rowSchema != null ) {
            addOnSchemas.add(rowSchema);
        }
    }
    
    /**
     * Create an empty row of the object type handled by the Collection.
     *
     * @return an empty row.
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public ROW_TYPE createRow() throws IllegalAccessException, InstantiationException {
        // Create the row
        ROW_TYPE row = rowClass.newInstance();
        row.setCollection(this);
        // add the schema to it
        try {
            // Every registered add-on schema is merged into each new row; on an IO failure the row
            // is returned with only the add-ons merged before the failure.
            for ( RowSchema addOn: this.addOnSchemas ) {
                row.addToSchema(addOn, true);
            }
        } catch (IOException ex) {
            LOG.error("Could not create row with addon schema "+this.addOnSchemas, ex);
        }
        return row;
    }

    /**
     * Delete a row (if it exists) based on its key
     *
     * @param key the key of the row to delete.
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws IOException
     */
    public void deleteRow(String key) throws IllegalAccessException, InstantiationException, IOException {
        try {
            // Create a proxy
            ROW_TYPE row = getRow(key);

            hTable.delete(row.getDelete());

        } catch (NotFoundException ex) {
            // nothing to delete
        }
    }

    /**
     * Put or update a row in this collection.
     *
     * @param row the row to put into the collectiion.
     * @throws IOException
     */
    public void putRow(Row<KEY_TYPE> row) throws IOException {
        if (tableSet) {
            Put p = row.createPut();

            hTable.put(p);
            // Flushes at once, since auto flush is off and the put would otherwise wait in the
            // buffer.
            hTable.flushCommits();
        } else {
            throw new IOException("Cannot put a row: no table set");
        }
    }

    /**
     * Put or update a row in this collection.
     *
     * @param row the row to put into the collectiion.
     * @throws IOException
     */
    public void putRowWithoutFlush(Row<KEY_TYPE> row) throws IOException {
        if (tableSet) {
            Put p = row.createPut();

            hTable.put(p);
        } else {
            throw new IOException("Cannot put a row: no table set");
        }
    }

    /**
     * Flush the table commits
     */
    public void flushCommits() throws IOException {
        hTable.flushCommits();
    }

    /**
     * Create an HBase Mapreduce job given an HBaseMapReduceGeneric object
     * (HBase scan, Mapper and Reducer).
     *
     * @param spec the JobSpec used (scan parameters, Mapper and Reducer)
     * @return a new Job instance.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public Job createJob(HBaseMapReduceGeneric spec) throws IOException, ClassNotFoundException {
        return createJob(spec, "HBaseMapReduceJob-" + tableName);
    }

    /**
     * Create an HBase Mapreduce job given an HBaseMapReduceGeneric object
     * (HBase scan, Mapper and Reducer).
     *
     * @param spec the JobSpec used (scan parameters, Mapper and Reducer)
     * @param jobName the name of the job that will be created.
     * @return a new Job instance.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public Job createJob(HBaseMapReduceGeneric spec, String jobName) throws IOException, ClassNotFoundException {
        if (tableSet) {

            // Get the scan object
            Scan scan = spec.getScanObject();

            // Block caching is turned off for this full table scan.
            scan.setCacheBlocks(false);
            scan.setMaxVersions();

            Class outputKeyClass = spec.getOutputKeyClass();
            Class outputValueClass = spec.getOutputValueClass();

            // Add required column families
            String[] requiredFamilies = spec.getRequiredColumnFamilies();

            for (String family : requiredFamilies) {
                scan.addFamily(Bytes.toBytes(family));
            }

            // Make the MapReduce Job parameters
            Job job = new Job(hConf, jobName + "-" + tableName);

            // Sets job-level scanner caching to at least 5 rows when the scan asks for fewer.
            if (scan.getCaching() < 5) {
                TableMapReduceUtil.setScannerCaching(job, 5);
            }

            // And generate the HBase mapper
            job.getConfiguration().set("tableName", tableName);

            TableMapReduceUtil.initTableMapperJob(
                    tableName,
                    scan,
                    spec.getMapperClass(),
                    outputKeyClass,
                    outputValueClass,
                    job);

            // Get reducer and set output classes
            job.setReducerClass(spec.getReducerClass());
            job.setOutputKeyClass(outputKeyClass);
            job.setOutputValueClass(outputValueClass);


            // Finalize and return
            job.setJarByClass(spec.getClass());
            System.out.println("SCAN spce: " + scan);
            return job;
        } else {
            throw new IOException("Cannot create a MapReduce job: no table set");
        }
    }

    /**
     * Create an HBase Mapreduce job given a ResourceMapReduceHBaseInSpec object
     * (HBase scan, Mapper and Reducer).
     *
     * @param spec the JobSpec used (scan parameters, Mapper and Reducer)
     * @param jobName the name of the job that will be created.
     * @return a new Job instance.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public Job createJob(ResourceMapReduceHBaseInSpec spec, String jobName) throws IOException, ClassNotFoundException {
        return createJob(spec, jobName, null);
    }

    /**
     * Create an HBase Mapreduce job given a ResourceMapReduceHBaseInSpec object
     * (HBase scan, Mapper and Reducer).
     *
     * @param spec the JobSpec used (scan parameters, Mapper and Reducer)
     * @param jobName the name of the job that will be created.
     * @param filter
     * @return a new Job instance.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public Job createJob(ResourceMapReduceHBaseInSpec spec, String jobName, Filter filter) throws IOException, ClassNotFoundException {
        if (tableSet) {

            // Get the scan object
            Scan scan = spec.getScanObject();

            scan.setCacheBlocks(false);

            if (filter != null) {
                scan.setFilter(filter);
            }

            String[] requiredFamilies = spec.getRequiredColumnFamilies();

            for (String family : requiredFamilies) {
                scan.addFamily(Bytes.toBytes(family));
            }

            // Make the MapReduce Job parameters
            Job job = new Job(hConf, jobName + "-" + tableName);

            if (scan.getCaching() < 5) {
                TableMapReduceUtil.setScannerCaching(job, 5);
            }

            // And generate the HBase mapper
            job.getConfiguration().set("tableName", tableName);

            TableMapReduceUtil.initTableMapperJob(
                    tableName,
                    scan,
                    spec.getMapperClass(),
                    spec.getOutputKeyClass(),
                    spec.getOutputValueClass(),
                    job);

            spec.setupJobBasic(job);

            // The spec's add-on schema is kept in this collection, so it also applies to later
            // createRow calls and later jobs.
            registerRowSchema( spec.getAddOnSchema() );
            // Must follow registerRowSchema so the job configuration holds the merged add-on
            // schemas.
            setRegisteredAddonSchemasToConfiguration(job.getConfiguration());
            
            LOG.info("Scan object: " + scan);
            LOG.info("Filter: " + scan.getFilter());
            return job;
        } else {
            throw new IOException("Cannot create a MapReduce job: no table set");
        }
    }

    /**
     * Close the HTable linked to this collection
     */
    public synchronized void closeHTable() throws  IOException, InterruptedException{
        // Buffered puts are flushed before the table is closed so they are not lost.
        hTable.flushCommits();
        hTable.close();
        try {
            // Looked up by reflection, so the class compiles against HBase versions without this
            // method; any failure is only logged.
            Class c1 = (Class) Class.forName("org.apache.hadoop.hbase.client.HConnectionManager");

            if (this.hBaseVersion.equals(Collection.Vdot90)) {

                Method m = (Method) c1.getMethod("deleteConnection", Configuration.class, boolean.class);
                m.invoke(c1, hConf, true);
            }
        } catch (Exception ex1) {
            // If not instantiated with the appropriate class, do nothing (problem will occur later if any)
            LOG.warn("Could not instantiate", ex1);
        }
    }

    /**
     * Sets the max number of versions to be retrieved in HBase queries
     *
     * @param max max number of versions to be retrieved
     */
    public void setMaxVersions(int max) {
        // Values below 1 are silently raised to 1.
        if (max < 1) {
            // TODO: throw exception bad parameter
            max = 1;
        }
        maxVersions = max;
    }

    public void setTooLargeDir(String pathStr) {
        // Uses the given path; when it is empty or null the previous directory is kept.
        String tooLargeStr = pathStr == null ? "" : pathStr;

        if (!tooLargeStr.isEmpty()) {
            tooLargeDir = new Path(tooLargeStr);
        }
    }

    public Path getTooLargeDir() throws IOException {
        if (tooLargeDir == null) {
            throw new IOException("Dir for too large files is not set.");
        }


        return tooLargeDir;
    }

    /* MapReduceView facilities */
    public void addExtractionView(String name, ExtractionViewFactory view) {
        viewSchema.addExtractionView(name, view);
    }

    public void addAggregationView(String name, AggregationViewFactory view) {
        viewSchema.addAggregationView(name, view);
    }
    /*
     * Static methods
     */

    /**
     * Defines the directory where resources that are too large for HBase are to
     * be stored. The path MUST be relative to the default Hadoop filesystem
     * (eg./data).
     *
     * @param conf a Hadoop configuration object.
     * @param pathStr the path relative to the default Hadoop filesystem where
     * too large resources are to be stored.
     */
    public static void setTooLargeDir(Configuration conf, String pathStr) {
        conf.set(Collection.TOO_LARGE_DIR_REF, pathStr);
    }

    /**
     * Return the path to which too large resources are to be stored.
     *
     * @param conf a Hadoop configuration object.
     * @return the relative path.
     * @throws java.io.IOException
     */
    public static Path getTooLargeDir(Configuration conf) throws IOException {
        String tooLargeStr = conf.get(Collection.TOO_LARGE_DIR_REF, "");

        if (tooLargeStr.isEmpty()) {
            throw new IOException("Dir for too large files was not set.");
        }

        return new Path(tooLargeStr);
    }

    public void removeRow(Row<KEY_TYPE> row) throws IOException {
        hTable.delete(row.getDelete());
        hTable.flushCommits();
    }
    /**
     * Register the local addon schemas to config (to be pull in mapper and reducer)
     * @param config 
     */
    public void setRegisteredAddonSchemasToConfiguration(Configuration config){
       setRegisteredAddonSchemasToConfiguration(config, addOnSchemas);
    }
    
    /**
     * Register the given addon schemas to config (to be pull in mapper and reducer)
     * @param config 
     */
    public static void setRegisteredAddonSchemasToConfiguration(Configuration config, List<RowSchema> addOns){
       // All add-ons are merged into one schema before being serialised into a single string.
       RowSchema newSchema = new RowSchema();
       for ( RowSchema adds : addOns){
           newSchema.addToSchema(adds);
       }
       String addons = newSchema.convertToString();
       config.set(REGISTERED_SCHEMAS_REF, addons);
    }
    
    /**
     * Read the addon schemas registered in config (in mapper and reducer)
     * @param config 
     * @return the merged addon schema, or null if none is registered
     */
    public static RowSchema readRegisteredAddonSchemasFromConfiguration(Configuration config){
       String addons = config.get(REGISTERED_SCHEMAS_REF, "");
       RowSchema addOns = null;
        // An empty or missing entry gives null, not an empty schema.
        if ( !addons.isEmpty() ) {
            addOns = new RowSchema();
            addOns.readFromString(addons);
        }
       return addOns;
    }
}
