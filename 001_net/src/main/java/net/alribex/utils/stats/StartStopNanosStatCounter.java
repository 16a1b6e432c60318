/*
 * Times an interval between two readings, by default from System.nanoTime, and serializes start,
 * stop and the state flags after the base StatCounter fields. setStart must come before setStop;
 * repeated or out-of-order calls only log a warning and keep the first values. The auto flag, set
 * by the no-argument setStart, tells the reporting methods that stored values are nanoseconds to
 * be scaled to milliseconds.
 */
package net.alribex.utils.stats;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StartStopNanosStatCounter extends StatCounter {

    /** offset between nanoTime and currentTimeMillis, in milliseconds */
    long correction = 0;
    /** time when the counter starts */
    long start = 0;
    long stop = 0;
    boolean started = false;
    boolean stopped = false;
    boolean auto = false;

    /**
     * Empty constructor for hadoop
     */
    public StartStopNanosStatCounter() {
        super();
        setCorrection();
    }

    public StartStopNanosStatCounter(String ID) {
        super(ID);
        setCorrection();
    }

    /**
     * Subtracts wall-clock milliseconds from the nanoTime reading in milliseconds and keeps the
     * result only when it is above 1. For example, 5000 ms against 1000 ms stores 4000; a zero or
     * negative offset leaves 0.
     */
    private void setCorrection() {
        long milis = System.currentTimeMillis();
        long nanos = System.nanoTime();
        long difference = (nanos / 1000000) - milis;

        if (difference > 1) {
            correction = difference;
        }
    }

    /**
     * Marks the readings as nanoTime values. The explicit setStart(long) leaves auto unchanged, so
     * its values are reported in the caller's own units.
     */
    public void setStart() {
        auto = true;
        setStart(System.nanoTime());
    }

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
     * With auto, converts the nanosecond gap to milliseconds, so 2500000 ns gives 2.5; otherwise
     * returns the raw difference.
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
                    + "(" + start + ":" + stop + ")";
        } else {
            str += "not started or stopped";
        }

        return str;

    }

    /**
     * Reads in the same order write uses; correction is not in the stream and comes from the
     * constructor instead.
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
        // Only the inherited sum and count are merged; the other counter's start, stop and flags
        // are ignored.
        super.addCounter(counter);
        Logger.getLogger(StartStopNanosStatCounter.class.getName()).log(Level.WARNING, "Adding to StartStopCounter not implemented.");
    }

    /**
     * Integer division truncates. With auto the result is the nanoTime reading in milliseconds;
     * otherwise the stored value is returned unchanged.
     */
    public long getStartMs() {
        if (auto) {
            return (start) / 1000000;
        }
        return start;

    }

    public long getStopMs() {
        if (auto) {
            return (stop) / 1000000;
        }
        
        return stop;
    }

    /**
     * Demo that times an empty loop and prints the raw and millisecond values.
     */
    public static void main(String[] args) {

        StartStopNanosStatCounter st = new StartStopNanosStatCounter("mystat");
        st.setStart();
        for (int i = 0; i < 100000; i++) {
            int j = 2400;
        }
        st.setStop();
        System.out.println(st.start);
        System.out.println(st.getStartMs());
        System.out.println(st.stop);
        System.out.println(st.getStopMs());
        System.out.println(st.getTimeDiff());


    }
}
