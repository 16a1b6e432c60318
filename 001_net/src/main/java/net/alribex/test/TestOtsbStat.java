/*
 * Sends text metric lines of the form "put <metric> <seconds> <value> <tags>" over a TCP
 * connection on port 4242 and times each send. writeTestStats writes 100 points about 10 ms apart
 * through writeStat, which reuses the connection held by getSocket. The timings go to a
 * TrackerNumber and are printed at the end.
 */
package net.alribex.test;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.hbase.utils.TestAtriumHBaseMeta;
import net.alribex.utils.TrackerNumber;

/**
 * Throw test scenario for metrics sending
 * @todo create nice test suite with JUnit e.g.
 */
public class TestOtsbStat {

    TrackerNumber tracker = new TrackerNumber();
    
    
    // try with the socket open and closing the connection at once
    String serverName = "203.0.113.24";
    /**
     * Field initializers run before the constructor body, so the connection opens when the object
     * is built and a refused connection makes the constructor throw.
     */
    Socket sock=new Socket(serverName, 4242);
    
    public TestOtsbStat() throws UnknownHostException, IOException {

    }

    public void writeStat(long value, String tags, String metricName) {

        // Seconds since the epoch, the unit written into each line.
        long timestamp = System.currentTimeMillis() / 1000;
        if (tags.equals("")) {
            tags = "host=metrics-host.example";
        }

        try {
            Socket sock = getSocket();
            
            // For value 10 and metric my.metric this gives "put my.metric <seconds> 10" plus the
            // tags, with the default host tag when none were passed; the newline ends the record.
            String point = "put " + metricName + " " + timestamp + " " + value + " " + tags + "\n";
            sock.getOutputStream().write(point.getBytes());
            
            if (this.sock==null){ // the second way
                sock.close();
            }
            
        } catch (UnknownHostException ex) {
            // Failures are only logged, so a lost connection drops that point and the caller's
            // loop continues.
            Logger.getLogger(TestAtriumHBaseMeta.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(TestAtriumHBaseMeta.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private Socket getSocket() throws UnknownHostException, IOException{
        // Returns the socket stored in the field when present; otherwise it opens one and stores
        // it so later calls reuse it.
        if (sock!=null){
            return sock;
        } else {
            return sock=new Socket(serverName, 4242);
        }
    }
    
    public void closeSocket(){
        if (sock!=null){
            try {
                sock.close();
            } catch (IOException ex) {
                Logger.getLogger(TestOtsbStat.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public synchronized void writeTestStats() throws InterruptedException{
        for (int i=0; i<100; i++){
            // wait needs this object's monitor, which the synchronized method holds; with no
            // notify, the call just pauses about 10 ms.
            wait(10);
            
            tracker.startTrackerMilis("tsdbWriteMilis");
            tracker.startTrackerNanos("tsdbWriteNanos");
            
            writeStat(10, "", "my.metric");
            
            tracker.endTrackerNanos("tsdbWriteNanos");
            tracker.endTrackerMilis("tsdbWriteMilis");
        }
        
        tracker.outProgressAll();
    }
    
    public static void main(String[] args) throws InterruptedException, UnknownHostException, IOException {

        TestOtsbStat test=new TestOtsbStat();
        
        test.writeTestStats();

    }
}
