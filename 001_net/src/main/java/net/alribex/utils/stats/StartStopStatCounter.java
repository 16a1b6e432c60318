/*
 * Start/stop timing like the nanosecond variant, but nanoTime readings are converted to
 * approximate wall-clock milliseconds using an offset measured at construction. Only the
 * no-argument setStart sets auto, and only then do getStartMs and getStopMs subtract the offset
 * and scale; explicit values pass through unchanged. Start, stop and the flags are serialized
 * after the base fields. correction is not serialized; each constructor recomputes it.
 */
package net.alribex.utils.stats;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Counter that stores start and stop 
 */
public class StartStopStatCounter extends StatCounter {

    /** correction between nanos and millis */
    long correction = 0;
    /** time when the counter starts */
    long start = 0;
    /** time when the counter stops */
    long stop = 0;
    boolean started = false;
    boolean stopped = false;
    boolean auto = false;

    /**
     * Empty constructor for hadoop
     */
    public StartStopStatCounter() {
        super();
        setCorrection();
    }

    public StartStopStatCounter(String ID) {
        super(ID);
        setCorrection();
    }

    /**
     * When nanoTime and currentTimeMillis differ by more than 1 ms, stores the offset in
     * nanoseconds. With 1000 ms and 5000000000 ns, correction becomes 5000000000 - 1000000000 =
     * 4000000000; otherwise it stays 0.
     */
    private void setCorrection() {
        
        long milis = System.currentTimeMillis();
        long nanos = System.nanoTime();
        long difference = (nanos / 1000000) - milis;

        if (Math.abs(difference) > 1) {
            correction = nanos - (milis * 1000000);
        }
    }

    public void setStart() {
        auto = true;
        setStart(System.nanoTime());
    }

    /**
     * The first start wins; a second call only logs a warning.
     */
    public void setStart(long start) {
        if (started) {
            Logger.getLogger(StatCounter.class.getName()).log(Level.WARNING, "Counter: " + id + " already started.");
        } else {
            this.start = start;
            started = true;
        }
    }

    public void setStop() {
        setStop(System.nanoTime());
    }

    /**
     * Needs a prior start and no earlier stop; otherwise it logs and keeps the current stop.
     */
    public void setStop(long stop) {
        if (!started) {
            Logger.getLogger(StatCounter.class.getName()).log(Level.WARNING, "Counter: " + id + " not started.");
        } else if (stopped) {
            Logger.getLogger(StatCounter.class.getName()).log(Level.WARNING, "Counter: " + id + " already stopped.");
        } else {
            this.stop = stop;
            stopped = true;
        }
    }

    /**
     * Values stored under auto are nanoseconds, so dividing by 1E6 gives milliseconds; explicit
     * values are subtracted as given.
     */
    private double getTimeDiff() {
        if (!auto) {
            return stop - start;
        } else {
            return (stop - start) / 1E6;
        }
    }


    @Override
    public String toString() {

        new DecimalFormat();
        String str;
        str = id + ": ";
        if (started && stopped) {
            str += getTimeDiff();
            str += " : " + getStartMs() + " : " + getStopMs()
                    +"("+ start+":"+stop + ")";
        } else {
            str += "not started or stopped";
        }

        return str;

    }

    /**
     * Reads in the same order write uses; correction is recomputed by the constructor rather than
     * read.
     */
    public void readFields(DataInput di) throws IOException {
        super.readFields(di);
        start = di.readLong();
        stop = di.readLong();

        started = di.readBoolean();
        stopped = di.readBoolean();
        auto = di.readBoolean();
    }

    public void write(DataOutput d) throws IOException {

        super.write(d);
        d.writeLong(this.start);
        d.writeLong(this.stop);
        d.writeBoolean(this.started);
        d.writeBoolean(this.stopped);
        d.writeBoolean(this.auto);
    }
    
    /** NOT Implemented now */
    @Override
    public void addCounter(StatCounter counter) {
        // Only the base sum and count are merged; the timing fields are left untouched.
        super.addCounter(counter);
        Logger.getLogger(StartStopStatCounter.class.getName()).log(Level.WARNING, "Adding to StartStopCounter not implemented.");
    }

    /**
     * Shifts a nanoTime reading onto the wall clock: with correction 4000000000, a start of
     * 5000500000 ns gives (5000500000 - 4000000000) / 1000000 = 1000 ms, truncated.
     */
    public long getStartMs() {
         if (auto) {
            return (start - correction) / 1000000;
        }
        return start;
        
    }

    public long getStopMs() {
        if (auto) {
            return (stop - correction) / 1000000;
        }
        return stop;
    }

    /**
     * Demo that also formats the start as a date, which relies on getStartMs returning wall-clock
     * milliseconds.
     */
    public static void main(String[] args)  {

        StartStopStatCounter st = new StartStopStatCounter("mystat");
        st.setStart();
        for (int i=0; i<100000; i++ ){
            int j=2400;
        }
        st.setStop();
        System.out.println(st.start);
        System.out.println(st.getStartMs());
        System.out.println(st.stop);
        System.out.println(st.getStopMs());
        
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        System.out.println(simpleDateFormat.format(new Date(st.getStartMs())));
        
        System.out.println(st.getTimeDiff());
        System.out.println("correction: "+ st.correction);


    }
}
