/*
 * Reads documents from Elasticsearch as MapWritable records and measures their HTML and text
 * content without writing job output. ESMapper cleans each record's raw HTML with a shared
 * HtmlCleaner that drops comments and script tags. It records sizes and durations in a
 * TrackerNumber and adds them to Hadoop counters. The time between consecutive map calls is also
 * counted as read time. getConfiguration sets the Elasticsearch host and scroll settings, and main
 * exercises the same cleaning on up to 1000 search hits outside Hadoop.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.commons.searching.Query;
import net.alribex.commons.searching.SearchOption;
import net.alribex.ftindex.FTDocument;
import net.alribex.ftindex.impl.ResourceWContentDocument;
import net.alribex.ftindex.impl.elastic.ElasticSearchSearcher;
import net.alribex.ftindex.searching.Response;
import net.alribex.utils.TrackerNumber;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.elasticsearch.hadoop.mr.ESInputFormat;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleHtmlSerializer;
import org.htmlcleaner.TagNode;

/**
 * Input keys are Text and values are MapWritable maps of the document's fields.
 */
public class ESMapRed extends MapReduceTextOutSpec<Text, MapWritable, Text, Text, Text, Text, ESInputFormat<Text, MapWritable>> {

    @Override
    public Class<? extends Mapper<Text, MapWritable, Text, Text>> getMapperClass()
            throws ClassNotFoundException {
        return ESMapper.class;
    }

    @Override
    public Class getReducerClass()
            throws ClassNotFoundException {
        // The base Reducer passes pairs through unchanged; the mapper emits none, so results live
        // only in counters and stdout.
        return Reducer.class;
    }

    public static class ESMapper extends Mapper<Text, MapWritable, Text, Text> {

        /**
         * Each size is kept as a SUM and a NUM counter, so an average is SUM divided by NUM.
         */
        public static enum COUNTERS {

            READ_TIME,
            CLEAN_TIME,
            TEXT_CNT_NUM,
            TEXT_CNT_SUM,
            RAW_CNT_SUM,
            RAW_CNT_NUM,
            CLN_CNT_SUM,
            CLN_CNT_NUM
        };
        private static String READ_TIME_NAME = "readRecord";
        /**
         * Number of map calls so far; it decides when read time is counted and when progress is
         * printed.
         */
        long counter = 0L;
        TrackerNumber tracker = new TrackerNumber();
        /**
         * Static and shared, so initHtmlCleaner must run before cleanHtml in both the mapper and
         * main.
         */
        public static HtmlCleaner cleaner = new HtmlCleaner();

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            initHtmlCleaner();
        }

        public static void initHtmlCleaner() {
            CleanerProperties props = cleaner.getProperties();
            props.setOmitComments(true);
            // Script elements are removed entirely from the cleaned output.
            props.setPruneTags("script");
            System.out.println("props.getPruneTags(): " + props.getPruneTags());
        }

        /**
         * Cleans the given HTML and records sizes and timing in the tracker.
         *
         * @return the cleaned HTML, the raw HTML if serializing fails, or null if the input is null
         */
        public static String cleanHtml(String rawhtml, TrackerNumber tracker) {
            // Null input returns null and records nothing in the tracker. On a serialization error
            // the raw HTML is returned, so cleanedSize equals origSize.
            String cleanHtml = null;
            if (rawhtml != null) {
                tracker.startTrackerMilis("cleanHtmlTime");
                TagNode cleaned = cleaner.clean(rawhtml);
                StringWriter writer = new StringWriter();
                try {
                    new SimpleHtmlSerializer(cleaner.getProperties()).write(cleaned, writer, "utf-8");
                    cleanHtml = writer.toString();
                } catch (Exception ex) {
                    Logger.getLogger(ESMapRed.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage());
                    cleanHtml = rawhtml;
                }
                tracker.addSingleValue("cleanedSize", cleanHtml.length());
                tracker.addSingleValue("origSize", rawhtml.length());
                tracker.endTrackerMilis("cleanHtmlTime");
            }
            return cleanHtml;
        }

        @Override
        protected void map(Text key, MapWritable value,
                Context context) throws IOException, InterruptedException {
            // Read time runs from the end of one map call to the start of the next. The first call
            // has no timer running, so it prints that record's fields instead.
            if (counter != 0) {
                tracker.endTrackerMilis(READ_TIME_NAME);
                context.getCounter(COUNTERS.READ_TIME).increment(tracker.getLastTrackerValue(READ_TIME_NAME).longValue());
            } else {
                outMapWritable(value);
            }
            // Field name "rawContent" here differs in case from "rawcontent" used in main.
            Writable rawValue = value.get(new Text("rawContent"));

            if (rawValue != null) {
                String rawhtml = rawValue.toString();
                String cleanHtml = cleanHtml(rawhtml, tracker);
                // The tracker's last values are those just set by this cleanHtml call, so the
                // counters add this record's sizes and time.
                if (cleanHtml != null) {
                    context.getCounter(COUNTERS.RAW_CNT_NUM).increment(1L);
                    context.getCounter(COUNTERS.RAW_CNT_SUM).increment(tracker.getLastTrackerValue("origSize").longValue());
                    context.getCounter(COUNTERS.CLN_CNT_NUM).increment(1L);
                    context.getCounter(COUNTERS.CLN_CNT_SUM).increment(tracker.getLastTrackerValue("cleanedSize").longValue());

                    context.getCounter(COUNTERS.CLEAN_TIME).increment(tracker.getLastTrackerValue("cleanHtmlTime").longValue());
                }

            }
            Writable textValue = value.get(new Text("textContent"));
            if (textValue != null) {
                String textContent = textValue.toString();
                tracker.addSingleValue("textContentSize", textContent.length());
                context.getCounter(COUNTERS.TEXT_CNT_NUM).increment(1L);
                context.getCounter(COUNTERS.TEXT_CNT_SUM).increment(tracker.getLastTrackerValue("textContentSize").longValue());
            }
            // counter is checked before it is incremented, so progress prints on the 2nd, 1002nd,
            // 2002nd record and so on.
            if (counter % 1000 == 1) {
                tracker.outProgressAll(true);
                context.setStatus("numProcessed: " + counter);
            }
            // Starting the timer last makes the next call's end measure only the time spent
            // fetching the next record.
            tracker.startTrackerMilis(READ_TIME_NAME);
            counter += 1;

        }

        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            // Closes the read timer started after the final record, then prints all tracker
            // totals.
            tracker.endTrackerMilis(READ_TIME_NAME);
            tracker.outProgressAll(true);
        }

        public static void addToHCounter(Context context, String prefix, TrackerNumber tracker, String trackerName) {
        }

        /**
         * Prints each key and value of the record to stdout.
         */
        public static void outMapWritable(MapWritable value) {
            for (Map.Entry e : value.entrySet()) {
                System.out.println(e.getKey() + ": " + e.getValue());
            }
        }
    }

    @Override
    public Configuration getConfiguration() {
        JobConf conf = new JobConf();
        // Speculative map and reduce attempts are turned off, so each input split is read by one
        // attempt only.
        conf.setBoolean("mapred.map.tasks.speculative.execution", false);
        conf.setBoolean("mapred.reduce.tasks.speculative.execution", false);
        conf.set("es.host", "es-node.example");
        // Each scroll request fetches 50 documents, and the scroll context is kept for 20 seconds
        // between requests.
        conf.set("es.scroll.size", "50");
        conf.set("es.scroll.keepalive", "20s");
        return conf;
    }

    /**
     * Runs the cleaner locally on search hits for a fixed term, fetching 100 rows per request. It
     * stops after 1000 documents, prints progress every 100, and finally prints the last cleaned
     * HTML.
     */
    public static void main(String[] args) {
        String[] hosts = {"es-search.example"};
        ElasticSearchSearcher searcher = new ElasticSearchSearcher(hosts, "elasticsearch", "1millionnew_v6", "resource", ResourceWContentDocument.class);
        ESMapper.initHtmlCleaner();
        SearchOption options = new SearchOption();
        options.setRowsToFetch(100);
        Query query = searcher.createQueryFromText("frankfurt");
        Response response = searcher.search(query, options);
        TrackerNumber tracker = new TrackerNumber();
        System.out.println("response.getHitNum(): " + response.getHitNum());
        int counter = 0;
        String lastHtml = null;
        for (FTDocument r : response) {

            counter += 1;
            String rawhtml = (String) r.getFieldValue("rawcontent");
            String cleanHtml = ESMapper.cleanHtml(rawhtml, tracker);
            // Documents without raw content return null and leave lastHtml unchanged.
            if (cleanHtml != null) {
                lastHtml = cleanHtml;
            }
            if ((counter % 100) == 0) {
                tracker.outProgressAll(true);

            }
            if (counter >= 1000) {
                break;
            }
        }
        tracker.outProgressAll(true);
        System.out.println("---------------");
        System.out.println(lastHtml);
    }
}
