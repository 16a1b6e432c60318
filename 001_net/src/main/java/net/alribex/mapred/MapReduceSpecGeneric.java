/*
 * Describes a MapReduce job through its generic type arguments and turns that description into a
 * configured Hadoop Job. A concrete subclass supplies the mapper and reducer classes and binds the
 * eight type parameters. On first use, initTypes walks the subclass's generic superclass chain and
 * stores each bound argument in the types map under its type parameter name, and the class getters
 * read from that map. setupJobBasic copies the mapper, reducer, optional combiner, key/value
 * classes and format classes into the Job, stamps the ingestion time, platform build and
 * coprocessor flag, and then applies any entries from getConfiguration. A static map holds job
 * parameters shared by every spec in the JVM.
 */
package net.alribex.mapred;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.alribex.IMConfiguration;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.Reducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.reflect.generics.reflectiveObjects.ParameterizedTypeImpl;

/**
 *
 * <p>Generic MapReduce task description
 * Use this class to implement a MapReduce application
 * <p/>
 */
public abstract class MapReduceSpecGeneric
        <MAP_KEY_IN extends Writable,
        MAP_VALUE_IN extends Writable,
        MAP_KEY_OUT extends Writable,
        MAP_VALUE_OUT extends Writable,
        REDUCE_KEY_OUT extends Writable,
        REDUCE_VALUE_OUT extends Writable,
        INPUT_FORMAT extends InputFormat<MAP_KEY_IN, MAP_VALUE_IN>,
        OUTPUT_FORMAT extends OutputFormat<REDUCE_KEY_OUT, REDUCE_VALUE_OUT>>
{
    private static final Logger LOG = LoggerFactory.getLogger(MapReduceSpecGeneric.class);

    /**
     * Prefix of the toString of the parameterized MapReduceSpecGeneric supertype; getSuperType
     * stops climbing once a superclass's generic form starts with it.
     */
    public static final String TOP_GENERIC_CLASS_NAME = "net.alribex.mapred.MapReduceSpecGeneric<";
    public static final String INGESTION_TIME_PARAM = "net.alribex.ingestion.time";
    public static final String PLATFORM_BUILD_PARAM = "net.alribex.platform.build";
    public static final String WITH_COPROCESSOR_PARAM = "net.alribex.coprocessor.activated";

    /**
     * Keyed by type parameter name, which matches the string constants at the end of the class,
     * and filled lazily by initTypes. Because safePut never replaces a non-null entry, the first
     * binding found, from the most derived class, wins.
     */
    private Map<String, Type> types = new HashMap<String, Type>(); // Order of string defined below

    /**
     * Job setup hook, empty by default
     * @param job to setup
     */
    public void setupJob(Job job) {}

    /**
     * Basic Job setup: setup Mapper, Reducer, combiner (if not null), Input format,
     * and Output format.
     * Set intermediate output as snappy file.
     * @param job
     */
    public void setupJobBasic(Job job) throws ClassNotFoundException {
        // Resolves the type arguments up front; each getter used below would also do so on first
        // use.
        initTypes();

        setupJobBasic(job, true);
    }

    /**
     * Basic Job setup: setup Mapper, Reducer, combiner (if not null), Input format,
     * and Output format.
     * @param job
     * @param compression
     *          true if we have to compress the intermediate result
     * @throws java.lang.ClassNotFoundException
     */
    public void setupJobBasic(Job job, boolean compression) throws ClassNotFoundException {
        job.setJarByClass(getClass());
        job.setMapperClass(getMapperClass());
        job.setReducerClass(getReducerClass());
        // getCombinerClass is called twice here. The default returns null, so no combiner is set
        // unless a subclass overrides it.
        if (getCombinerClass() != null) {
            job.setCombinerClass(getCombinerClass());
        }
        job.setMapOutputKeyClass(getMapOutputKeyClass());
        job.setMapOutputValueClass(getMapOutputValueClass());

        job.setInputFormatClass(getInputFormatClass());
        job.setOutputFormatClass(getOutputFormatClass());

        job.setOutputKeyClass(getOutputKeyClass());
        job.setOutputValueClass(getOutputValueClass());

        // When compression is on, map output is compressed with the Snappy codec in block mode,
        // using the mapred.* property names.
        if (compression) {
            //Compressing map output
            System.out.println("Setting up compression for intermediate results..");
            job.getConfiguration().set("mapred.compress.map.output", "true");
            job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
            job.getConfiguration().set("mapred.map.output.compression.codec",
                    "org.apache.hadoop.io.compress.SnappyCodec");
        }
        // Stamped once at setup time, so every task of the job reads the same ingestion time in
        // milliseconds since the epoch.
        job.getConfiguration().setLong(INGESTION_TIME_PARAM, System.currentTimeMillis());
        job.getConfiguration().set(PLATFORM_BUILD_PARAM, IMConfiguration.getPlatformBuild());
        job.getConfiguration().setBoolean(WITH_COPROCESSOR_PARAM, this.withCoProcessor());

        // Uses the jar chosen from getClass(), so the job jar is the one holding the concrete
        // spec class.
        job.setJarByClass(getClass());

        // Applied last, so any key the subclass configuration shares with the settings above
        // overrides them, such as the compression keys or INGESTION_TIME_PARAM.
        if (getConfiguration() != null) {
            Iterator<Map.Entry<String, String>> i = getConfiguration().iterator();

            while (i.hasNext()) {
                Map.Entry<String, String> next = i.next();
                job.getConfiguration().set(next.getKey(), next.getValue());
            }
        }

        LOG.info("Job jar: " + job.getJar());

    }

    /**
     * Map containing MR parameters
     */
    protected static HashMap<String, Object> jobParams = new HashMap<String, Object>();

    /**
     * Defaults to the fully qualified name of the concrete spec class.
     */
    public String getJobName() {
        return getClass().getName();
    }

    public abstract Class<? extends Mapper<MAP_KEY_IN, MAP_VALUE_IN, MAP_KEY_OUT, MAP_VALUE_OUT>> getMapperClass()
            throws ClassNotFoundException;

    public abstract Class<? extends Reducer<MAP_KEY_OUT, MAP_VALUE_OUT, REDUCE_KEY_OUT, REDUCE_VALUE_OUT>>
            getReducerClass() throws ClassNotFoundException;

    /**
     * Optional; returning null makes setupJobBasic skip the combiner.
     */
    public Class<? extends Reducer<MAP_KEY_OUT, MAP_VALUE_OUT, REDUCE_KEY_OUT, REDUCE_VALUE_OUT>> getCombinerClass()
            throws ClassNotFoundException {
        return null;
    }

    /**
     * Reads the argument at position iArg of the immediate generic superclass only. Precondition:
     * the direct superclass is parameterized; otherwise the cast throws ClassCastException.
     */
    protected Type getParameterType(int iArg) {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[iArg];
    }

    /**
     * Returns the class bound to REDUCE_KEY_OUT. The raw cast holds only when that binding is a
     * plain Class, which the safePut order provides when intermediate classes reuse the same
     * parameter names.
     */
    public final Class<REDUCE_KEY_OUT> getOutputKeyClass() throws ClassNotFoundException {
        initTypes();

        return (Class) types.get(REDUCE_KEY_OUT);
    }

    public final Class<REDUCE_VALUE_OUT> getOutputValueClass() throws ClassNotFoundException {
        initTypes();

        return (Class) types.get(REDUCE_VALUE_OUT);
    }

    public final Class<MAP_KEY_OUT> getMapOutputKeyClass() throws ClassNotFoundException {
        initTypes();

        return (Class) types.get(MAP_KEY_OUT);
    }

    public final Class<MAP_VALUE_OUT> getMapOutputValueClass() throws ClassNotFoundException {
        initTypes();

        return (Class) types.get(MAP_VALUE_OUT);
    }

    /**
     * A format argument written with its own type arguments, such as TextOutputFormat<K, V>, is
     * stored as a ParameterizedType, so its raw class is returned instead.
     */
    public Class<INPUT_FORMAT> getInputFormatClass() throws ClassNotFoundException {
        initTypes();

        if (types.get(INPUT_FORMAT) instanceof ParameterizedType) {
            return (Class) ((ParameterizedType) types.get(INPUT_FORMAT)).getRawType();
        }

        return (Class) types.get(INPUT_FORMAT);
    }

    public Class<OUTPUT_FORMAT> getOutputFormatClass() throws ClassNotFoundException {
        initTypes();

        if (types.get(OUTPUT_FORMAT) instanceof ParameterizedType) {
            return (Class) ((ParameterizedType) types.get(OUTPUT_FORMAT)).getRawType();
        }

        return (Class) types.get(OUTPUT_FORMAT);
    }

    /**
     * Default false; setupJobBasic stores this value under WITH_COPROCESSOR_PARAM.
     */
    public boolean withCoProcessor() {
        return false;
    }

    /**
     * Returns a PathFilter object which enables to filter input files.
     * Default filter return simply true for all files.
     */
    public PathFilter getPathFilter() {
        return new PathFilter() {
            @Override
            public boolean accept(Path path) {
                return true;
            }
        };
    }

    /**
     * Set a job parameter in the static parameter map.
     */
    public static void setJobParam(String paramName, Object value) {
        // The map is static, so a value set here is visible to every spec in the same JVM and
        // stays until it is overwritten.
        jobParams.put(paramName, value);
    }

    /**
     * Returns a job parameter saved for this job
     *
     * @throws Exception raised when there is no such parameter
     */
    public static Object getJobParam(String paramName) throws Exception {
        // Uses containsKey rather than a null check, so a parameter stored with a null value
        // returns null instead of throwing.
        if (jobParams.containsKey(paramName)) {
            return jobParams.get(paramName);
        } else {
            throw new Exception("Cannot get the MapReduce parameter " + paramName);
        }
    }

    /**
     * Resolution runs only while the map is empty. The map is never cleared, so the first call
     * fixes the bindings for this instance.
     */
    private void initTypes() {
        if (types.isEmpty()) {
            getSuperType(getClass());
        }
    }

    /**
     * Climbs from clazz toward MapReduceSpecGeneric, recording each parameterized superclass's
     * arguments. For NormalizeUrls, the superclass MapReduceTextInTextOutSpec<Text, Text, Text,
     * Text> maps MAP_KEY_OUT through REDUCE_VALUE_OUT to Text. The next step,
     * MapReduceSpecGeneric<LongWritable, Text, MAP_KEY_OUT, ...>, adds MAP_KEY_IN = LongWritable,
     * MAP_VALUE_IN = Text and the two formats; safePut ignores its type-variable arguments, and
     * the prefix test then ends the walk.
     */
    private ParameterizedType getSuperType(Class clazz) {
        // A non-generic superclass contributes no arguments and is stepped over.
        if (clazz.getGenericSuperclass() instanceof Class) {
            return getSuperType((Class) clazz.getGenericSuperclass());
        }
        if (clazz.getGenericSuperclass() instanceof ParameterizedType) {
            ParameterizedType genericSuperclass = (ParameterizedType) clazz.getGenericSuperclass();

            extractTypes(genericSuperclass, clazz.getSuperclass());

            if (genericSuperclass.toString().startsWith(TOP_GENERIC_CLASS_NAME)) {
                return genericSuperclass;
            } else if (genericSuperclass.toString().equals("java.lang.Object")) {
                return null;
            }

            return getSuperType(clazz.getSuperclass());
        }
        // Reached for Object, whose generic superclass is null; this ends a walk that met no
        // parameterized supertype.
        return null;
    }

    private static void safePut(Map<String, Type> map, String key, Type value) {
        if (map.get(key) == null) {
            map.put(key, value);
        }
    }

    /**
     * Pairs the i-th actual argument with the i-th declared type parameter of clazz, whose
     * toString is the parameter's name, such as MAP_KEY_OUT.
     */
    private void extractTypes(ParameterizedType type, Class clazz) {
        int index = 0;

        for (Type t : type.getActualTypeArguments()) {
            if (t instanceof ParameterizedTypeImpl) {
                safePut(types, clazz.getTypeParameters()[index].toString(), t);
            } else {
                safePut(types, clazz.getTypeParameters()[index].toString(), t);
            }

            index++;
        }
    }

    /**
     * Returns the field itself, so a caller that modifies the map changes what the class getters
     * return.
     */
    public Map<String, Type> getTypes() {
        initTypes();

        return types;
    }

    /**
     * Names of this class's eight type parameters, used as keys into types; lookups resolve only
     * because the declarations above use exactly these names.
     */
    public static final String MAP_KEY_IN = "MAP_KEY_IN";
    public static final String MAP_VALUE_IN = "MAP_VALUE_IN";
    public static final String MAP_KEY_OUT = "MAP_KEY_OUT";
    public static final String MAP_VALUE_OUT = "MAP_VALUE_OUT";
    public static final String REDUCE_KEY_OUT = "REDUCE_KEY_OUT";
    public static final String REDUCE_VALUE_OUT = "REDUCE_VALUE_OUT";
    public static final String INPUT_FORMAT = "INPUT_FORMAT";
    public static final String OUTPUT_FORMAT = "OUTPUT_FORMAT";

    public static final String TABLE_NAME_PARAM = "tableName";

    public Configuration getConfiguration() {
        return null;
    }
}
