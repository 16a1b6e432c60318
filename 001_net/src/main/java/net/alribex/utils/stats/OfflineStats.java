/*
 * Collects named StatCounter objects in memory, keyed by counter id, and saves or loads them as
 * one Hadoop Writable record on HDFS. Callers feed values through addToCounter, setCounter or the
 * start/stop pair, and all of these go through getOrCreateCounter, so one id maps to one counter
 * of one class. materialize resolves the base directory, then a per-job stat directory under it,
 * and writes the record to a file named after the task attempt. readStatFromFile and readFields
 * rebuild the map from such a file, and the query helpers slice it by id prefix or read sums.
 */
package net.alribex.utils.stats;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.alribex.utils.HdfsDir;
import net.alribex.utils.HdfsFile;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineStats implements Writable {

    private static final Logger LOG = LoggerFactory.getLogger(OfflineStats.class);
    /**
     * Shared across instances; maps a serialized class name to its loaded class so readFields
     * calls Class.forName only once per name.
     */
    private static final HashMap<String, Class<StatCounter>> CLASS_CACHE = new HashMap<String, Class<StatCounter>>();
    /**
     * Keyed by counter id; each value's getId() equals its key, since both creation and reading
     * store a counter under its own id.
     */
    private Map<String, StatCounter> counters = new HashMap<String, StatCounter>();
    /**
     * offline stat base output dir reference name in configuration
     */
    public static final String BASE_WRITE_OUT_DIR_REF = "mapred.imr.basestatdir";
    public static final String DEFAULT_BASE_DIR = "/offline_stats/";
    public static final String FILE_NAME_COUNTER_NAME_PREFIX = "mapred.imr.taskfilename.";
    public static final String INGESTION_CURVE_COUNTER = "ingestionCurve.";
    /**
     * offline stat directory in hdfs
     */
    protected Path baseDir;
    /**
     * Set by setStatOutDir as baseDir plus a child name and null until then; materialize writes
     * under it.
     */
    protected Path statDir;

    /**
     * Only records the configured base path; the directory is checked and created later, in
     * setBaseStatOutDirFromConfiguration.
     */
    public OfflineStats(Configuration conf) throws IOException {
        this.baseDir = new Path(getBaseStatOutDirFromConfiguration(conf));
    }

    @Deprecated
    public OfflineStats() {
    }

    protected StatCounter getCounter(String counterID) {
        return getOrCreateCounter(counterID, StatCounter.class);
    }

    /**
     * Returns the counter stored under counterID, or builds one through the desired class's
     * single-String constructor when the id is absent. A stored counter must be an instance of the
     * desired class or this throws. An id first used by addToCounter holds a plain StatCounter, so
     * startCounter on it fails. getCounter on a StartStopStatCounter id succeeds, because a
     * subclass passes isInstance. If construction fails, the error is logged and null is returned
     * without storing anything.
     */
    private <T extends StatCounter> T getOrCreateCounter(String counterID, Class<T> desiredCounterClass) {

        T counter = (T) counters.get(counterID);

        if (counter == null) {
            try {
                Constructor<T> constructor = desiredCounterClass.getConstructor(String.class);
                counter = desiredCounterClass.cast(constructor.newInstance(counterID));
                counters.put(counterID, counter);
            } catch (Exception ex) {
                LOG.error("Could not instantiate counter class " + desiredCounterClass, ex);
            }
        } else if (!desiredCounterClass.isInstance(counter)) {
            throw new RuntimeException("Incompatible counters: " + counter.getClass().getName() + " and " + desiredCounterClass);
        }
        return counter;
    }

    public void addToCounter(String counterID, Number value) {
        StatCounter counter = getCounter(counterID);
        counter.addValue(value);
    }

    /**
     * Merges by id: the given counter's sum and count are added to the stored one, which is
     * created as a plain StatCounter when the id is new.
     */
    public void addToCounter(StatCounter counter) {
        StatCounter existingCounter = getCounter(counter.getId());
        existingCounter.addCounter(counter);
    }

    /**
     * Overwrites rather than accumulates: the sum becomes value and the count becomes 1.
     */
    public void setCounter(String counterID, Number value) {
        StatCounter counter = getCounter(counterID);
        counter.setValue(value, 1);
    }
    
    /**
     * Finds the single counter whose id starts with the ingestion-curve prefix and parses the JSON
     * in the rest of that id. Each array element is read as text and parsed as a long; for example
     * "dates":["10","20"] with "numbers":["5","7"] gives the sorted map {10=5, 20=7}. No match,
     * several matches, or arrays that are missing or of unequal length all yield an empty map.
     */
    public Map<Long, Long> getIngestionCurve() throws IOException {

        Map<Long, Long> curve = new TreeMap<Long, Long>();
        Map<String, StatCounter> res = getAllCountersForPrefix(OfflineStats.INGESTION_CURVE_COUNTER);
        if (res.isEmpty()) {
            LOG.warn("Could not get the ingestion curve counter");
        } else if (res.size() > 1) {
            LOG.warn("Found more than one curve ??");
        } else {
            // the curve is stored as JSON in the counter name, after the prefix
            String key = res.keySet().iterator().next();
            String strCurve = key.substring(INGESTION_CURVE_COUNTER.length(), key.length());
            ObjectMapper m = new ObjectMapper();
            ObjectNode rootNode = (ObjectNode) m.readValue(strCurve, ObjectNode.class);
            JsonNode dates = rootNode.path("dates");
            JsonNode numbers = rootNode.path("numbers");
            if (dates.isArray() && numbers.isArray() && dates.size() == numbers.size()) {
                int size = dates.size();
                Long totalResources = new Long(0);
                for (int i = 0; i < size ; i++) {
                    totalResources = Long.parseLong(numbers.get(i).getTextValue());
                    curve.put(Long.parseLong(dates.get(i).getTextValue()), totalResources);
                }
            }
        }
        return curve;
    }

    /**
     * The id must be new or already hold a StartStopStatCounter, as getOrCreateCounter requires.
     */
    public void startCounter(String counterID) {
        StartStopStatCounter counter = getOrCreateCounter(counterID, StartStopStatCounter.class);
        counter.setStart();
    }

    public void stopCounter(String counterID) {
        StartStopStatCounter counter = getOrCreateCounter(counterID, StartStopStatCounter.class);
        counter.setStop();
    }

    /**
     * Prints each counter whose id starts with none of the given prefixes; the order follows the
     * HashMap and is not defined.
     */
    public void outCounters(String... hidePrefixes) {
        for (StatCounter counter : counters.values()) {
            if (!counter.hasPrefix(hidePrefixes)) {
                System.out.println(counter);
            }
        }
    }

    public void outCounters() {
        for (StatCounter counter : counters.values()) {
            System.out.println(counter);
        }
    }

    /**
     * Order matters: the base directory must be set first, because setStatOutDir builds statDir
     * from it, and statDir must exist before the file is written. A counter named with the
     * attempt-ID prefix and value 1 is added before writing, so the saved record names the attempt
     * that wrote it. IOExceptions are logged, not rethrown.
     */
    public void materialize(TaskAttemptContext tac) {

        LOG.info("Materializing offline stat: " + tac);

        try {

            setBaseStatOutDirFromConfiguration(tac.getConfiguration());
            setStatOutDir(tac.getConfiguration(), tac.getJobID().toString());

            this.addToCounter(FILE_NAME_COUNTER_NAME_PREFIX + tac.getTaskAttemptID().toString(), 1);
            materialize(tac.getConfiguration(), getStatFileName(tac));

        } catch (IOException ex) {
            LOG.error("Could not materialize offline stats", ex);
        }

    }

    /**
     * Writes the whole record to statDir/statFileName and closes the stream; statDir must already
     * be set.
     */
    protected void materialize(Configuration conf, String statFileName) throws IOException {
        Path myStatFile = new Path(this.statDir, statFileName);
        HdfsFile file = new HdfsFile(FileSystem.get(conf), myStatFile, true, false);
        FSDataOutputStream outStream = file.getOutputStream();
        this.write(outStream);
        outStream.close();

    }

    /**
     * Layout: a long count, then for each counter its class's canonical name as UTF followed by
     * the counter's own fields. readFields must read in exactly this order.
     */
    public void write(DataOutput d) throws IOException {
        d.writeLong(counters.size());
        for (StatCounter counter : counters.values()) {
            d.writeUTF(counter.getClass().getCanonicalName());
            counter.write(d);
        }
    }

    /**
     * Replaces the current counters. For each entry the class name is resolved, the class is
     * instantiated through its no-argument constructor, and the counter reads its own fields. It
     * is then stored under the id it read. A counter that cannot be loaded is logged and skipped.
     */
    public void readFields(DataInput di) throws IOException {

        long numberOfCounters = di.readLong();
        counters.clear();
        for (int i = 0; i < numberOfCounters; i++) {
            String className = di.readUTF();
            try {
                Class<StatCounter> cls = CLASS_CACHE.get(className);

                if (cls == null) {
                    cls = (Class<StatCounter>) Class.forName(className);
                    CLASS_CACHE.put(className, cls);
                }

                StatCounter counter = cls.newInstance();
                counter.readFields(di);
                counters.put(counter.getId(), counter);
            } catch (Exception ex) {
                LOG.error("Could not read counter field into class " + className, ex);
            }
        }
    }

    /**
     * Falls back to DEFAULT_BASE_DIR when the key is unset.
     */
    public static String getBaseStatOutDirFromConfiguration(Configuration conf) {
        return conf.get(BASE_WRITE_OUT_DIR_REF, DEFAULT_BASE_DIR);
    }

    public String getStatFileName(TaskAttemptContext tac) {
        return tac.getTaskAttemptID().toString();
    }

    /**
     * Creates the base directory when it is missing and throws if creation reports failure.
     */
    public final void setBaseStatOutDirFromConfiguration(Configuration conf) throws IOException {
        this.baseDir = new Path(getBaseStatOutDirFromConfiguration(conf));

        if (!FileSystem.get(conf).exists(this.baseDir)) {
            boolean created = HdfsDir.createDir(FileSystem.get(conf), this.baseDir);
            if (!created) {
                throw new IOException("Base stat directory does not exist, but cannot be created.");
            }
        }
    }

    public static void setBaseStatOutDirToConfiguration(Configuration conf, String myBaseDir) {
        conf.set(BASE_WRITE_OUT_DIR_REF, myBaseDir);
    }

    /**
     * statDir is always set, even when create is false. A newly created directory is made
     * group-writable so other users' tasks in the group can add files; failure to change
     * permissions is ignored.
     */
    public void setStatOutDir(Configuration conf, String statOutDir, boolean create) throws IOException {

        this.statDir = new Path(this.baseDir, statOutDir);

        if (create && !FileSystem.get(conf).exists(this.statDir)) {
            boolean created = HdfsDir.createDir(FileSystem.get(conf), this.statDir);

            if (!created) {
                throw new IOException("Stat directory " + this.statDir + " does not exist, but cannot be created.");
            }
            try {
                HdfsDir d = new HdfsDir(FileSystem.get(conf), this.statDir);
                // Owner and group get rwx, others r-x.
                d.setPermission(new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.READ_EXECUTE));
            } catch (IOException ex) {
            } // no permission update ..
        }

    }

    /**
     * Always asks for the directory to be created when missing.
     */
    public void setStatOutDir(Configuration conf, String statOutDir) throws IOException {
        setStatOutDir(conf, statOutDir, true);
    }

    /**
     * Takes statFileName as a full path, not relative to statDir. A missing file leaves the
     * counters unchanged; an existing one replaces them through readFields.
     */
    public void readStatFromFile(Configuration conf, String statFileName) throws IOException {

        FileSystem fs = FileSystem.get(conf);
        Path path = new Path(statFileName);
        if (fs.exists(path)) {
            HdfsFile f = new HdfsFile(fs, path);
            FSDataInputStream in = f.getInputStream();
            readFields(in);
            in.close();
        }
    }

    public Path getStatDir() {
        return statDir;
    }

    public Path getBaseDir() {
        return baseDir;
    }

    /**
     * Returns the live map, so changes made by the caller affect this object.
     */
    public Map<String, StatCounter> getCounters() {
        return counters;
    }

    /**
     * Merges every counter of the other stat into this one by id, through addToCounter.
     */
    public void addWholeStat(OfflineStats stat) {
        for (StatCounter counter : stat.getCounters().values()) {
            this.addToCounter(counter);
        }
    }

    /**
     * Copies the counters into a sorted map and starts at the first key not less than prefix. Keys
     * sharing a prefix are contiguous in sorted order, so the loop stops at the first key without
     * it. With keys c2, long, p1.c1, p1.c3 and time and prefix "p1.", the walk takes p1.c1 and
     * p1.c3 and stops at time.
     */
    public Map<String, StatCounter> getAllCountersForPrefix(String prefix) {

        Map<String, StatCounter> res = new TreeMap<String, StatCounter>();
        Map<String, StatCounter> subMap = new TreeMap<String, StatCounter>(counters).tailMap(prefix, true);
        for (Map.Entry<String, StatCounter> e : subMap.entrySet()) {
            if (!e.getKey().startsWith(prefix)) {
                break;
            }
            res.put(e.getKey(), e.getValue());
        }

        return res;
    }

    /**
     * Maps each id to its sum only; counts are dropped.
     */
    public Map<String, Double> getCountersAsMap() {

        HashMap ret = new HashMap<String, Double>();
        for (Map.Entry<String, StatCounter> e : counters.entrySet()) {
            ret.put(e.getKey(), e.getValue().getSum());
        }
        return ret;
    }

    /**
     * Demo that builds several counters, writes them via materialize and reads them back. The
     * "long" counter receives Integer.MAX_VALUE twice; sums are doubles, so its sum is 4294967294
     * with no int overflow.
     */
    public static void main(String[] args) throws IOException {

        OfflineStats st = new OfflineStats();
        st.startCounter("time");
        st.addToCounter("p1.c1", 1);
        st.addToCounter("c2", 1);
        st.addToCounter("p1.c1", 3);
        st.addToCounter("p1.c3", 10);
        st.addToCounter("long", Integer.MAX_VALUE);
        st.addToCounter("long", Integer.MAX_VALUE);
        st.stopCounter("time");

        st.outCounters();
        TaskAttemptContext tac = new TaskAttemptContextImpl(new Configuration(), new TaskAttemptID("jt", 1, true, 2, 3));
        st.materialize(tac);

        System.out.println("-------------------");

        OfflineStats mt = new OfflineStats();
        mt.readStatFromFile(new Configuration(), st.getStatFileName(tac));
        mt.outCounters();
        System.out.println("-------------------");
        Map<String, StatCounter> allCountersForPrefix = mt.getAllCountersForPrefix("p1.");
        for (StatCounter stat : allCountersForPrefix.values()) {
            System.out.println(stat);
        }


    }
}
