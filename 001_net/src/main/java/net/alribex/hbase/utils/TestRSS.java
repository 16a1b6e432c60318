/*
 * Runs MIME-type detection on every entry of a directory to see how RSS files are classified.
 * processDir passes each entry to processFile, which counts the detected type in a NormMap. It
 * also records the names of files whose detection threw or returned null, and of those detected as
 * anything other than application/rss+xml. After the loop the detector is destroyed and the two
 * name sets and the type counts are printed, so one instance handles one directory.
 */
package net.alribex.hbase.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Set;
import java.util.TreeSet;

import net.alribex.IMConfiguration;
import net.alribex.extraction.impl.MimeTypeExtractor;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.utils.MimeDetection;
import net.alribex.utils.NormMap;

import org.apache.hadoop.conf.Configuration;

public class TestRSS {

    Extractor extractor;
    MimeDetection mimeDetect = new MimeDetection();
    int counter;
    int okCounter;
    int badCounter;
    int exceptionCounter = 0;
    NormMap normMap = new NormMap();
    /**
     * TreeSets, so the names print in sorted order.
     */
    Set<String> exceptionFiles = new TreeSet();
    Set<String> maldetectedFiles = new TreeSet();

    public TestRSS() {
        Configuration conf = IMConfiguration.create();

        extractor = new MimeTypeExtractor("test", conf);
    }

    /**
     * The finally block runs even after the catch returns, so a detection that throws is still
     * recorded: detectMimeType is null there, the name goes to exceptionFiles and the type is
     * counted as "null".
     */
    public void processFile(File file) throws FileNotFoundException, ExtractionException {
        counter++;

        FileInputStream fs = new FileInputStream(file);
        System.out.println(file);
        String detectMimeType = null;

        try {
            detectMimeType = mimeDetect.detectMimeType(fs);
        } catch (Exception ex) {
            exceptionCounter++;
            return;
        } finally {
            if (detectMimeType == null) {
                exceptionFiles.add(file.getName());
                detectMimeType = "null";
            } else if (!detectMimeType.equals("application/rss+xml")) {
                maldetectedFiles.add(file.getName());
            }

            System.out.println("detectMimeType: " + detectMimeType);
            normMap.putItem(detectMimeType);
        }

    }

    public void outSet(Set set) {
        for (Object obj : set) {
            System.out.println(obj);
        }
    }

    /**
     * listFiles also returns subdirectories; opening one throws FileNotFoundException, which ends
     * the run before the summary.
     */
    public void processDir(String dirName) throws FileNotFoundException, ExtractionException {
        File dir = new File(dirName);
        if (dir.isDirectory()) {
            File[] listFiles = dir.listFiles();
            for (File file : listFiles) {
                processFile(file);
            }
        } else {
            System.out.println("Provided path is not a directory: " + dirName);
        }

        mimeDetect.destroy();

        System.out.println(" -------------- EXCEPTIONS");
        outSet(exceptionFiles);
        System.out.println(" -------------- MALDETECTED");
        outSet(maldetectedFiles);
        System.out.println(" -------------- STAT");
        System.out.println(normMap);
    }

    public static void main(String[] args) throws FileNotFoundException, ExtractionException {

        TestRSS rss = new TestRSS();
        rss.processDir("/Users/tester/z-space/IMF/tests/RSS/RSStest-recall");
    }
}
