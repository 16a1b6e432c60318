/*
 * Reads JVM-wide garbage collection and thread counters through the platform management beans,
 * with one static method per value. The two GC methods add up the figures of every collector bean
 * the JVM reports. Each call fetches the beans again, so every result is a fresh snapshot.
 */
package net.alribex.utils;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.List;

public class JMXStats {

    /**
     * Contains JMX information.
     */
    public enum JMXStatistics {
        GC_TIME,
        GC_COUNT,
        THREADS_PEAK,
        THREADS_STARTED;
    }
    
    /**
     * Sum of accumulated collection time in milliseconds over all collectors; the standard API
     * reports -1 for a collector that does not define the value, and that -1 is added as is.
     */
    public static long getTotalGCTime() {
        List<GarbageCollectorMXBean> gcMBeans = ManagementFactory.getGarbageCollectorMXBeans();
        long totalTime = 0;
        for (GarbageCollectorMXBean gcBean : gcMBeans) {
            totalTime += gcBean.getCollectionTime();
        }
        return totalTime;
    }
    
    /**
     * Same summing pattern as the time total, over collection counts.
     */
    public static long getTotalGCCount() {
        List<GarbageCollectorMXBean> gcMBeans = ManagementFactory.getGarbageCollectorMXBeans();
        long totalCount = 0;
        for (GarbageCollectorMXBean gcBean : gcMBeans) {
            totalCount += gcBean.getCollectionCount();
        }
        return totalCount;
    }
    
    /**
     * Peak number of live threads since JVM start or the last peak reset, widened from int to
     * long.
     */
    public static long getPeakThreadCount() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        return threads.getPeakThreadCount();
    }
    
    public static long getTotalStartedThreadsCount() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        return threads.getTotalStartedThreadCount();
    }
}
