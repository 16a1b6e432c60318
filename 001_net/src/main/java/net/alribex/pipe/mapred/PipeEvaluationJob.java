/*
 * Configures and runs a Hadoop MapReduce job that evaluates a pipe over stored resources. create
 * serializes the pipe settings into the job configuration: the PipeInfo and agent list as JAXB
 * JSON, plus the data mapper class, the URL canonicalization rules and the output choices. The
 * Mapper runs the pipe's query against the full-text resource index and emits
 * reversed-URL/timestamp pairs, which Hadoop groups by URL. The reducer chosen in create rebuilds
 * the settings in setup, fetches each resource from HBase, runs the agent chain and writes JSON
 * lines and/or WARC records through named MultipleOutputs. Subclass setup must run after
 * AbstractReducer.setup, because it reads the fields that setup fills.
 */
package net.alribex.pipe.mapred;

import com.sun.jersey.api.json.JSONJAXBContext;
import com.yammer.metrics.core.MetricPredicate;
import com.yammer.metrics.reporting.ConsoleReporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import net.alribex.ftindex.FTDocument;
import net.alribex.ftindex.FTFactory;
import net.alribex.ftindex.FTFactory.IndexType;
import net.alribex.ftindex.searching.Response;
import net.alribex.ftindex.searching.Searcher;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.io.WarcRecordOutputStream;
import net.alribex.mapred.output.AbstractWarcOutputFormat.CompressionType;
import net.alribex.mapred.output.ResourceWithMetadataToWarcOutputFormat;
import net.alribex.mapred.output.ResourceWithMetadataToWarcOutputFormat.ContentsToWrite;
import net.alribex.mapred.output.ResourceWithMetadataToWarcOutputFormat.ResourceWithMetadata;
import net.alribex.pipe.AgentChain;
import net.alribex.pipe.DataAccess;
import net.alribex.pipe.DataAccess.ItemUrlFetcher;
import net.alribex.pipe.DataAccess.ResourceFetcher;
import net.alribex.pipe.Metrics;
import net.alribex.pipe.PipeOutputDataMapper;
import net.alribex.service.pipe.AgentServiceClient;
import net.alribex.service.pipe.PipeServiceClient;
import net.alribex.service.pipe.api.AgentInfo;
import net.alribex.service.pipe.api.AgentInfoList;
import net.alribex.service.pipe.api.DataSourceType;
import net.alribex.service.pipe.api.OutputContentsType;
import net.alribex.service.pipe.api.PipeInfo;
import net.alribex.utils.HostNameReverser;
import net.alribex.utils.url.Canonicalizer;
import net.alribex.utils.url.Rules;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipeEvaluationJob {

	/**
	 * Configuration keys written by create and read back in the task setup methods, so both sides
	 * must use these same constants.
	 */
	public static final String PIPE_INFO = "im.platform.pipe.evaluates.pipeinfo";
	public static final String AGENT_INFOS = "im.platform.pipe.evaluates.agentinfos";
	public static final String DATA_MAPPER = "im.platform.pipe.evaluates.datamapper";
	public static final String URL_CANONICALIZATION_RULES = "im.platform.pipe.evaluates.urlcanonicalizationrules";
	public static final String CONTENTS_TO_WRITE = "im.platform.pipe.evaluates.contentstowrite";
	public static final String OUTPUT_FILE_TYPE = "im.platform.pipe.evaluates.outputfiletype";
	public static final String JSON_OUTPUT_NAME = "im.platform.pipe.evaluates.jsonoutput";
	public static final String WARC_OUTPUT_NAME = "im.platform.pipe.evaluates.warcoutput";
	/**
	 * Counter names used inside the Mapper's counter group, which is named after the mapper class.
	 */
	public static final String MAPPER_TOTAL_HIT = "totalHit";
	public static final String MAPPER_INVALID_RECORD = "invalidRecord";
	/**
	 * MIME type recorded for the JSON metadata that writeToWarc attaches to WARC records.
	 */
	public static final String METADATA_MEDIA_TYPE = "application/json";

	/**
	 * warcAndJson writes both named outputs, and writeResource decides what each one receives.
	 */
	public enum OutputFileType {
		warc, json, warcAndJson
	}

	/**
	 * The casts require the service clients' contexts to be JSONJAXBContext instances, because
	 * jaxbMarshal and jaxbUnmarshal need their JSON marshallers.
	 */
	public static final JSONJAXBContext PIPEINFO_JAXB_CONTEXT = (JSONJAXBContext) PipeServiceClient.JAXB_CONTEXT;
	public static final JSONJAXBContext AGENT_JAXB_CONTEXT = (JSONJAXBContext) AgentServiceClient.JAXB_CONTEXT;

	/**
	 * Counters are pushed to Hadoop after every 10 records, and the full metrics report is logged
	 * when at least 60000 ms (one minute) have passed since the last report.
	 */
	private static final int REPORT_COUNT_EVERY = 10;
	private static final int REPORT_STATS_EVERY = 60000;

	/**
	 * Builds but does not submit the job, so the caller still has to run it; a non-positive
	 * fileSplitSize is normalised and a null rules list fails at toArray.
	 */
	public static Job create(Configuration conf, String jobName, PipeInfo pipeInfo,
			List<AgentInfo> agentInfos, Class<? extends PipeOutputDataMapper> dataMapperClass,
			List<String> urlCanonicalizationRules, int numOfReduceTask, String outputFilePrefix,
			OutputFileType outputFileType, CompressionType compressionType, long fileSplitSize,
			String outputDir) throws IOException {

		// Job works on its own copy of conf, so the next line rebinds conf to make every later
		// setting land in the job's configuration.
		Job job = new Job(conf, jobName);

		conf = job.getConfiguration();

		// Serialize the pipe settings into the job configuration
		job.setJarByClass(PipeEvaluationJob.class);
		// Stored as a JSON string, which both task types unmarshal in setup with the same context.
		conf.set(PIPE_INFO, jaxbMarshal(PIPEINFO_JAXB_CONTEXT, pipeInfo));

		// The agents are wrapped in one AgentInfoList so the reducer can unmarshal a single object
		// and call getAgents.
		conf.set(AGENT_INFOS, jaxbMarshal(AGENT_JAXB_CONTEXT, new AgentInfoList(agentInfos)));

		// setClass checks that the class extends PipeOutputDataMapper, and reducers create it with
		// newInstance, so it needs an accessible no-argument constructor.
		conf.setClass(DATA_MAPPER, dataMapperClass, PipeOutputDataMapper.class);

		conf.setStrings(URL_CANONICALIZATION_RULES,
				urlCanonicalizationRules.toArray(new String[0]));

		// Mapper
		job.setMapperClass(Mapper.class);
		// The mapper ignores the NullWritable key and value, and each map call runs the whole
		// query.
		job.setInputFormatClass(DummySingleRecordInputFormat.class);
		// Map key: URLs, Map value: timestamp
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(LongWritable.class);
		// Raw byte ordering puts identical URL keys next to each other, so each reduce call
		// receives every timestamp emitted for one URL.
		job.setSortComparatorClass(Text.Comparator.class);

		// Reducer
		DataSourceType sourceType = pipeInfo.getApplicableSources().contains(DataSourceType.content)
				? DataSourceType.content : DataSourceType.sources;
		// Example: applicable sources {content, sources} contains content, so ResourceUrlReudcer
		// is used; {sources} alone selects SourceUrlReudcer.
		job.setReducerClass(sourceType == DataSourceType.content ? ResourceUrlReudcer.class
				: SourceUrlReudcer.class);

		// Output
		job.setOutputFormatClass(LazyOutputFormat.class);
		// Reducers write only to named outputs, and LazyOutputFormat creates the default part file
		// only on a first write, so no empty default files appear.
		LazyOutputFormat.setOutputFormatClass(job, TextOutputFormat.class);
		job.setOutputKeyClass(NullWritable.class);
		job.setOutputValueClass(Writable.class);
		// Add named outputs for reduce tasks
		String namedOutputJson = "JSON" + outputFilePrefix;
		String namedOutputWarc = "WARC" + outputFilePrefix;
		MultipleOutputs.addNamedOutput(job, namedOutputJson, JsonOutputFormat.class,
				NullWritable.class, Text.class);
		MultipleOutputs.addNamedOutput(job, namedOutputWarc,
				ResourceWithMetadataToWarcOutputFormat.class, NullWritable.class, Text.class);
		// Reducers read these names back, because the prefix is not otherwise visible to them.
		conf.set(JSON_OUTPUT_NAME, namedOutputJson);
		conf.set(WARC_OUTPUT_NAME, namedOutputWarc);

		// Compression and split
		if (compressionType != CompressionType.none) {
			// Gzip applies to the text (JSON) output, while the WARC format receives its own
			// compression type on the next lines.
			FileOutputFormat.setCompressOutput(job, true);
			FileOutputFormat.setOutputCompressorClass(job, GzipCodec.class);
			ResourceWithMetadataToWarcOutputFormat.setCompressionType(job, compressionType);
		}
		// Any non-positive size becomes -1, for example 0 → -1 and -5 → -1.
		fileSplitSize = fileSplitSize > 0 ? fileSplitSize : -1L;
		ResourceWithMetadataToWarcOutputFormat.setFileSplitSize(job, fileSplitSize);
		// Set MIME type of metadata which will be attached to WARC file.
		ResourceWithMetadataToWarcOutputFormat.setMetadataMimeType(job, METADATA_MEDIA_TYPE);

		// File output format configuration
		FileOutputFormat.setOutputPath(job, new Path(outputDir));

		// Set number of reducers
		job.setNumReduceTasks(numOfReduceTask);

		// Determine file outputs
		EnumSet<OutputContentsType> contentsToOutput = pipeInfo.getContentsToOutput();
		// Example: contents and annotations gives resourceAndMetadata, contents alone gives
		// resourceOnly, and no contents gives metadataOnly whether or not annotations is present.
		ContentsToWrite contentsToWrite = contentsToOutput.contains(OutputContentsType.contents)
				? ( //
				contentsToOutput.contains(OutputContentsType.annotations) ? //
						ContentsToWrite.resourceAndMetadata//
						: ContentsToWrite.resourceOnly//
				) : ContentsToWrite.metadataOnly;
		// Stored by enum name; the reducer falls back to resourceAndMetadata and warcAndJson if
		// either key is missing.
		conf.setEnum(CONTENTS_TO_WRITE, contentsToWrite);
		conf.setEnum(OUTPUT_FILE_TYPE, outputFileType);

		return job;
	}

	/**
	 * Turns the search result into the job's key set of reversed URL → timestamp; the result is
	 * capped by the pipe's fetch number.
	 */
	public static class Mapper extends
			org.apache.hadoop.mapreduce.Mapper<NullWritable, NullWritable, Text, LongWritable> {

		private final Logger LOG = LoggerFactory.getLogger(getClass());

		protected final Metrics metrics = new Metrics();
		/**
		 * The reporter prints into this buffer rather than the console, so getDetailedReport can
		 * return the text to the log.
		 */
		private final ByteArrayOutputStream reportOut = new ByteArrayOutputStream();
		private final ConsoleReporter reporter = new ConsoleReporter(metrics.getMetrics(),
				new PrintStream(reportOut), MetricPredicate.ALL);

		private Searcher searcher;
		PipeInfo pipeInfo;
		// For STATISTICS
		private long count;
		private long lastReport;

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
			metrics.initializationStart();
			Configuration conf = context.getConfiguration();
			// The searcher is released in cleanup through terminateSearcher.
			searcher = FTFactory.newInstance(conf, IndexType.resource).createSearcher();
			pipeInfo = jaxbUnmarshal(PIPEINFO_JAXB_CONTEXT, conf.get(PIPE_INFO), PipeInfo.class);
			metrics.initializationFinish();
			setCounterValues(context);
			// For STATISTICS
			count = 0;
			lastReport = System.currentTimeMillis();
		}

		/**
		 * These writables are reused for every record; the framework serializes each pair when
		 * write is called, so overwriting them afterwards does not change earlier output.
		 */
		private LongWritable timestampWriteble = new LongWritable();
		private Text urlWritable = new Text();

		@Override
		protected void map(NullWritable key, NullWritable value, Context context) //
				throws IOException, InterruptedException {

			// Any failure, including a missing fetch number, is only logged, so the task ends
			// normally with whatever it emitted before the failure.
			try {
				// Search Resources
				metrics.dataSearchStart(pipeInfo.getQuery(), pipeInfo.getFetchNum());
				Response res = DataAccess.search(searcher, pipeInfo.getQuery(),
						DataSourceType.content, null, null, null);
				metrics.dataSearchFinish(res);
				// Record the total hit count as a counter.
				context.getCounter(getClass().getName(), MAPPER_TOTAL_HIT).setValue(res.getHitNum());
				Iterator<FTDocument> i = res.iterator();
				while (i.hasNext()) {
					metrics.searchResultFetchStart();
					FTDocument doc = i.next();
					metrics.searchResultFetchFinish();
					String url = null;
					try {
						// A missing, non-string or unreversible url field leaves url null, so the
						// record is skipped and counted as invalid without stopping the loop.
						url = HostNameReverser.reverse((String) doc.getFieldValue("url"));
					} catch (Exception ex) {
						// This record should be skipped.
					}
					if (url == null) {
						LOG.info(doc.getKey() + " was skipped due to lack of valid value in 'url' column");
						context.getCounter(getClass().getName(), MAPPER_INVALID_RECORD).increment(1L);
						continue;
					}
					// A document without a timestamp is emitted with 0.
					Long timestamp = (Long) doc.getFieldValue("timestamp");
					if (timestamp == null) {
						timestamp = 0L;
					}
					timestampWriteble.set(timestamp);
					urlWritable.set(url);
					// Key: URL Value: timestamp
					context.write(urlWritable, timestampWriteble);
					// For STATISTICS
					++count;
					// Reached the upper limit (-1 means unlimited)
					if (pipeInfo.getFetchNum().intValue() != -1
							&& pipeInfo.getFetchNum() <= count) {
						// Finish export search results
						break;
					}
					if (count % REPORT_COUNT_EVERY == 0) {
						LOG.info("Fetch " + count + " results");
						setCounterValues(context);
					}
					if (System.currentTimeMillis() - lastReport >= REPORT_STATS_EVERY) {
						lastReport = System.currentTimeMillis();
						LOG.info(getDetailedReport());
					}
				}
			} catch (Exception ex) {
				LOG.error("Failed to export search results. Terminate. Count: " + count, ex);
			}
		}

		/**
		 * Clearing the buffer first makes each returned report hold only the latest snapshot.
		 */
		protected String getDetailedReport() {
			reportOut.reset();
			reporter.run();
			return "\n" + reportOut.toString();
		}

		/**
		 * Metrics counters are copied into Hadoop counters grouped by the runtime class name, and
		 * because setValue overwrites, repeated calls never double count.
		 */
		protected void setCounterValues(Context context) {
			Map<String, Long> current = metrics.getCounterValues();
			for (Map.Entry<String, Long> e : current.entrySet()) {
				context.getCounter(getClass().getName(), e.getKey()).setValue(e.getValue());
			}
		}

		/**
		 * Counters are published before the searcher, reporter and metrics are shut down, so the
		 * final values are still readable.
		 */
		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
			LOG.info("Result fetch finish. " + count + " URLs will go to reduce tasks.");
			setCounterValues(context);
			LOG.info(getDetailedReport());
			if (searcher != null) {
				searcher.terminateSearcher();
			}
			reporter.shutdown();
			metrics.shutdown();
			super.cleanup(context);
		}

	}

	/**
	 * Shared reducer logic: setup restores the job settings, reduce feeds each URL/timestamp pair
	 * to processUrl, and writeResource routes the results to the named outputs. Subclasses must
	 * assign resourceFetcher in their own setup, because fetchResource and cleanup use it.
	 */
	protected static abstract class AbstractReducer extends
			Reducer<Text, LongWritable, NullWritable, Writable> {

		protected final Logger LOG = LoggerFactory.getLogger(getClass());

		protected final Metrics metrics = new Metrics();
		private final ByteArrayOutputStream reportOut = new ByteArrayOutputStream();
		private final ConsoleReporter reporter = new ConsoleReporter(metrics.getMetrics(),
				new PrintStream(reportOut), MetricPredicate.ALL);

		protected PipeInfo pipeInfo;
		protected List<AgentInfo> agentInfos;
		protected PipeOutputDataMapper dataMapper;
		protected Canonicalizer canonicalizer;
		protected ContentsToWrite contentsToWrite;
		protected OutputFileType outputFileType;
		protected AgentChain agentChain;
		protected List<RowSchema> schemaList;
		protected ResourceFetcher resourceFetcher;
		/**
		 * It can be injected through setMultipleOutputs before setup, and setup creates one only
		 * when none was set.
		 */
		private MultipleOutputs<NullWritable, Writable> multipleOutputs;
		protected String namedOutputJson;
		protected String namedOutputWarc;
		// For STATISTICS
		private long count;
		private long lastReport;

		void setMultipleOutputs(MultipleOutputs<NullWritable, Writable> multipleOutputs) {
			this.multipleOutputs = multipleOutputs;
		}

		/**
		 * Any initialization failure is rethrown unchecked and fails the task;
		 * initializationFinish sits in finally so the timing is closed even then.
		 */
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
			metrics.initializationStart();
			try {
				Configuration conf = context.getConfiguration();
				pipeInfo = jaxbUnmarshal(PIPEINFO_JAXB_CONTEXT, conf.get(PIPE_INFO),
						PipeInfo.class);
				agentInfos = jaxbUnmarshal(AGENT_JAXB_CONTEXT, conf.get(AGENT_INFOS),
						AgentInfoList.class).getAgents();
				// If the mapper class key is missing, getClass returns the null default and the
				// NullPointerException is wrapped like any other setup failure.
				dataMapper = conf.getClass(DATA_MAPPER, null, PipeOutputDataMapper.class)
						.newInstance();
				canonicalizer = new Canonicalizer(Rules.fromNamesToBitmap(Arrays.asList(conf
						.getStrings(URL_CANONICALIZATION_RULES, new String[0]))));
				contentsToWrite = (ContentsToWrite) conf.getEnum(CONTENTS_TO_WRITE,
						ContentsToWrite.resourceAndMetadata);
				outputFileType = (OutputFileType) conf.getEnum(OUTPUT_FILE_TYPE,
						OutputFileType.warcAndJson);
				agentChain = AgentChain.build(conf, pipeInfo, agentInfos, dataMapper, metrics);
				// Copied so that adding the WARC columns below does not change the list the agent
				// chain returned.
				this.schemaList = new ArrayList<RowSchema>(agentChain.getSchemaList());
				// Add the columns required for writing WARC records.
				if (contentsToWrite == ContentsToWrite.metadataOnly) {
					schemaList.add(WarcRecordOutputStream.REQUIRED_DATA_COLUMNS_FOR_METADATA);
				} else {
					schemaList.add(WarcRecordOutputStream.REQUIRED_DATA_COLUMNS);
				}
				if (multipleOutputs == null) {
					multipleOutputs = new MultipleOutputs<NullWritable, Writable>(context);
				}
				this.namedOutputJson = conf.get(JSON_OUTPUT_NAME);
				this.namedOutputWarc = conf.get(WARC_OUTPUT_NAME);
			} catch (Exception ex) {
				throw new RuntimeException("Failed to initialize reducer", ex);
			} finally {
				metrics.initializationFinish();
			}
			setCounterValues(context);
			// For STATISTICS
			count = 0;
			lastReport = System.currentTimeMillis();
		}

		/**
		 * Keys arrive in reversed form and are reversed back before fetching. Each timestamp is
		 * processed on its own, so a URL emitted twice with the same timestamp is fetched and
		 * written twice.
		 */
		@Override
		protected void reduce(Text urlText, Iterable<LongWritable> timestamps, Context context)
				throws IOException, InterruptedException {
			// Fetch Resource
			String url = HostNameReverser.reverse(urlText.toString());
			for (LongWritable t : timestamps) {
				long timestamp = t.get();
				// Process a URL with a specific timestamp
				processUrl(url, timestamp, context);
				// For STATISTICS
				++count;
				if (count % REPORT_COUNT_EVERY == 0) {
					LOG.info("Process " + count + " URLs.");
					setCounterValues(context);
				}
				if (System.currentTimeMillis() - lastReport >= REPORT_STATS_EVERY) {
					lastReport = System.currentTimeMillis();
					LOG.info(getDetailedReport());
				}
			}
		}

		/**
		 * Bytes read for this call are measured as the change in the fetcher's running total, for
		 * example 1000 before and 1500 after gives 500. A fetch failure fails the task, while a
		 * null resource is returned to the caller to skip.
		 */
		protected Resource fetchResource(String url, Long timestamp) {
			Resource resource = null;
			long lastSize = resourceFetcher.getTotalFetchSize();
			// Fetch Resource from HBase
			metrics.dataAccessStart();
			try {
				resource = resourceFetcher.fetch(url, timestamp);
			} catch (Exception ex) {
				throw new RuntimeException("Failed to fetch resource URL: " + url + " timestamp: "
						+ timestamp, ex);
			} finally {
				metrics.dataAccessFinish(url, resource,
						(resourceFetcher.getTotalFetchSize() - lastSize));
			}
			return resource;
		}

		/**
		 * Implementations fetch whatever the URL leads to and pass each result to writeResource.
		 */
		protected abstract void processUrl(String url, long timestamp, Context context)
				throws IOException, InterruptedException;

		/**
		 * Routing: metadataOnly sends the result to JSON, or to WARC alongside the resource when
		 * only WARC is chosen; resourceOnly writes bare resources to WARC and nothing when only
		 * JSON is chosen; resourceAndMetadata puts the metadata in the WARC record for warc, in
		 * JSON for json, and splits them for warcAndJson.
		 */
		protected void writeResource(Resource resource, Map<String, Object> result, Context context)
				throws IOException, InterruptedException {
			switch (contentsToWrite) {
			case metadataOnly:
				switch (outputFileType) {
				case json:
				case warcAndJson:
					writeToJson(null, result, context);
					break;
				case warc:
					// Write metadata along with the resource to WARC.
					writeToWarc(resource, result, context);
					break;
				}
				break;
			case resourceOnly:
				// Resources are written to WARC without metadata.
				switch (outputFileType) {
				case warcAndJson:
				case warc:
					writeToWarc(resource, null, context);
				}
				break;
			case resourceAndMetadata:
				switch (outputFileType) {
				case warc:
					// Write metadata with original resource.
					writeToWarc(resource, result, context);
					break;
				case json:
					writeToJson(null, result, context);
					break;
				case warcAndJson:
					// Resource without metadata goes to WARC, metadata
					// goes to JSON file only.
					writeToWarc(resource, null, context);
					writeToJson(null, result, context);
					break;
				}
				break;
			}
		}

		private final Text text = new Text();

		/**
		 * The resource argument is not used, and each result map becomes one JSON line in the
		 * named JSON output; the shared Text is reused between calls.
		 */
		@SuppressWarnings("unchecked")
		protected final void writeToJson(Resource resource, Map<String, Object> result,
				Reducer.Context context) throws IOException, InterruptedException {
			// Some agent chains might return null after filtering.
			if (result == null) {
				return;
			}
			String json = jacksonMarshal(result);
			text.set(json);
			multipleOutputs.write(namedOutputJson, NullWritable.get(), text);
		}

		private final ResourceWithMetadata resourceWithMetadata = new ResourceWithMetadata();

		/**
		 * The metadata is keyed by the timestamp of the resource's latest row version. The map is
		 * cleared on every call because the ResourceWithMetadata object is reused, so metadata
		 * from an earlier resource would otherwise be written again.
		 */
		protected final void writeToWarc(Resource resource, Map<String, Object> result,
				Reducer.Context context) throws IOException, InterruptedException {
			// Nothing to write without a resource.
			if (resource == null) {
				return;
			}
			ResourceVersion version = resource.getLatestRowVersion(ResourceVersion.class);
			long timestamp = version.getVersion().getTimestamp();
			resourceWithMetadata.setResource(resource);
			resourceWithMetadata.getMetadataMap().clear();
			if (result != null) {
				// result is comprised of Map<String, Object>
				String json = jacksonMarshal(result);
				// Stored as UTF-8 bytes of the Jackson JSON text.
				byte[] metadataBytes = json.getBytes("UTF-8");
				resourceWithMetadata.getMetadataMap().put(timestamp, metadataBytes);
			}
			multipleOutputs.write(namedOutputWarc, NullWritable.get(), resourceWithMetadata);
		}

		protected String getDetailedReport() {
			reportOut.reset();
			reporter.run();
			return "\n" + reportOut.toString();
		}

		protected void setCounterValues(Context context) {
			Map<String, Long> current = metrics.getCounterValues();
			for (Map.Entry<String, Long> e : current.entrySet()) {
				context.getCounter(getClass().getName(), e.getKey()).setValue(e.getValue());
			}
		}

		/**
		 * MultipleOutputs must be closed to finish its named-output writers; the fetcher is closed
		 * first.
		 */
		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
			LOG.info(count + " URLs were processed.");
			LOG.info(getDetailedReport());
			setCounterValues(context);
			resourceFetcher.close();
			reporter.shutdown();
			metrics.shutdown();
			if (multipleOutputs != null) {
				multipleOutputs.close();
			}
			super.cleanup(context);
		}

		/**
		 * Each reducer instance has its own mapper, used by both output paths.
		 */
		private final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

		/**
		 * Jackson IO errors are rethrown unchecked, which fails the task.
		 */
		protected String jacksonMarshal(Object toConvert) {
			try {
				return OBJECT_MAPPER.writeValueAsString(toConvert);
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		}

	}

	/**
	 * Handles content sources, where each map key is a resource URL that is fetched at the
	 * timestamp emitted for it.
	 */
	public static class ResourceUrlReudcer extends AbstractReducer {

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
			Configuration conf = context.getConfiguration();
			// A second initialization window is timed here, after the shared setup has closed its
			// own.
			metrics.initializationStart();
			try {
				ResourceColl resCol = new ResourceColl(conf);
				// The table name is the pipe's collection name as given.
				resCol.useTable(this.pipeInfo.getCollectionName());
				this.resourceFetcher = DataAccess.createResourceFetcher(resCol, schemaList, false,
						canonicalizer);
			} catch (Exception ex) {
				throw new RuntimeException("Failed to initialize reducer", ex);
			} finally {
				metrics.initializationFinish();
			}
			setCounterValues(context);
		}

		@Override
		protected void processUrl(String url, long timestamp, Context context) throws IOException,
				InterruptedException {
			// Fetch Resource from HBase
			Resource resource = fetchResource(url, timestamp);
			if (resource == null) {
				// Skip resources that could not be fetched.
				return;
			}
			// Apply agent chain to the resource
			Map<String, Object> result = agentChain.processOneResourceVersion(resource);
			writeResource(resource, result, context);
		}

	}

	/**
	 * Handles source pages: each key is a source URL whose item URLs are looked up in a companion
	 * table, and each item is then processed as a resource.
	 */
	public static class SourceUrlReudcer extends AbstractReducer {

		private ItemUrlFetcher itemUrlFetcher;

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
			Configuration conf = context.getConfiguration();
			metrics.initializationStart();
			try {
				ResourceColl sourceColl = new ResourceColl(conf);
				// Example: collection "news" reads item URLs from "news_sourcedb" and resources
				// from "news".
				sourceColl.useTable(this.pipeInfo.getCollectionName() + "_sourcedb");
				itemUrlFetcher = DataAccess.createItemUrlFetcher(sourceColl);
				ResourceColl resCol = new ResourceColl(conf);
				resCol.useTable(this.pipeInfo.getCollectionName());
				this.resourceFetcher = DataAccess.createResourceFetcher(resCol, schemaList, true,
						canonicalizer);
			} catch (Exception ex) {
				throw new RuntimeException("Failed to initialize reducer", ex);
			} finally {
				metrics.initializationFinish();
			}
			setCounterValues(context);
		}

		@Override
		protected void processUrl(String sourceUrl, long timestamp, Context context)
				throws IOException, InterruptedException {
			// SourceURL -> ItemURL
			List<String> itemUrls;
			metrics.itemUrlFetchStart();
			try {
				// The number of item URLs returned per source is limited by the pipe's
				// fetchItemNum; a lookup failure fails the task.
				itemUrls = itemUrlFetcher.fetch(sourceUrl, null, null, pipeInfo.getFetchItemNum());
			} catch (Exception ex) {
				throw new RuntimeException("Failed to fetch item URLs. Source URL: " + sourceUrl
						+ " Timestamp: " + timestamp, ex);
			} finally {
				metrics.itemUrlFetchFinish();
			}
			for (String itemUrl : itemUrls) {
				// itemURL -> Resource
				// Use the latest Resource version since the timestamp
				// belongs to the source URL
				Resource resource = fetchResource(itemUrl, DataAccess.TIMESTAMP_LATEST);
				if (resource == null) {
					// Skip resources that could not be fetched.
					continue;
				}
				// Apply agent chain to the resource
				Map<String, Object> result = agentChain.processOneResourceVersion(resource);
				// LinkedHashMap keeps sourceUrl as the first JSON field; if the agent result also
				// has a sourceUrl key, putAll replaces the value but the key keeps its first
				// position.
				if (result != null) {
					// Put the source URL in front of the agent results
					Map<String, Object> withItemUrl = new LinkedHashMap<String, Object>();
					withItemUrl.put("sourceUrl", sourceUrl);
					withItemUrl.putAll(result);
					result = withItemUrl;
				}
				writeResource(resource, result, context);
			}

		}
	}

	/**
	 * Produces the JSON string stored in the configuration; JAXB errors become unchecked
	 * exceptions.
	 */
	protected static String jaxbMarshal(JSONJAXBContext context, Object toConvert) {
		try {
			StringWriter writer = new StringWriter();
			context.createJSONMarshaller().marshallToJSON(toConvert, writer);
			return writer.getBuffer().toString();
		} catch (JAXBException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * The cast is unchecked, and the configuration key must be present because the JSON text is
	 * read through a StringReader.
	 */
	protected static <T> T jaxbUnmarshal(JSONJAXBContext context, String json, Class<T> classToBound) {
		try {
			return (T) context.createJSONUnmarshaller().unmarshalFromJSON(new StringReader(json),
					classToBound);
		} catch (JAXBException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Adds .json before the extension the text format passes in, for example .json.gz when gzip
	 * compression is on and plain .json otherwise.
	 */
	public static class JsonOutputFormat<K, V> extends TextOutputFormat<K, V> {

		@Override
		public Path getDefaultWorkFile(TaskAttemptContext context, String extension)
				throws IOException {
			return super.getDefaultWorkFile(context, ".json" + extension);
		}

	}

}
