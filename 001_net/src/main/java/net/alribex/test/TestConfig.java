/*
 * Timing experiments on Hadoop Configuration: testConf measures repeated boolean lookups, and main
 * measures FileInputFormat.addInputPaths on a list of 10,000 paths.
 */
package net.alribex.test;

import java.io.IOException;

import net.alribex.utils.TrackerNumber;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

public class TestConfig {

    Configuration conf = new Configuration();
    boolean defaultBool;

    void readConfig(String path) {
        conf.addResource(path);
    }

    void readBool(String bool) {
        // parseBoolean yields true only for "true" in any letter case; any other text, or null,
        // gives false.
        defaultBool = Boolean.parseBoolean(bool);
    }

    void testConf() {

        TrackerNumber testTracker = new TrackerNumber();
        boolean aBoolean = false;
        for (int i = 0; i < 10000; i++) {
            testTracker.startTrackerMilis("readConfBool");
            // conf is cleared and rebuilt on every round, so each timed step includes constructing
            // a new Configuration. Resources added through readConfig are no longer in conf
            // afterwards.
            conf = null;
            conf = (conf != null) ? conf : new Configuration();
            aBoolean = conf.getBoolean("mapreduce.ifile.readahead", defaultBool);
            testTracker.endTrackerMilis("readConfBool");
        }
        System.out.println("defaultBool: " + defaultBool);
        System.out.println("aBoolean: " + aBoolean);
        testTracker.outProgressAll();

        String get = conf.get("collection.too_large_dir_ignore");
        System.out.println("get: " + get);
    }

    public static void main(String[] args) throws IOException {
        TestConfig testConfig = new TestConfig();

        Job job = new Job(new Configuration());

        StringBuilder sb = new StringBuilder();

        // The joined list ends with a comma after path-9999.
        for (int i = 0; i < 10000; i++)
            sb.append("path-" + i).append(",");

        TrackerNumber tracker = new TrackerNumber();

        tracker.startTrackerMilis("time");
        FileInputFormat.addInputPaths(job, sb.toString());
        tracker.startTrackerMilis("end");
        
        tracker.outProgressAll();
    }
}
