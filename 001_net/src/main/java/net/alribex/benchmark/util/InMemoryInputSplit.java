/*
 * Wraps a byte array as a Hadoop input split whose length is the array's length and whose single
 * location is the fixed label "in memory".
 */
package net.alribex.benchmark.util;

import java.io.IOException;

import org.apache.hadoop.mapreduce.InputSplit;

public class InMemoryInputSplit extends InputSplit{
  
  private byte data[];
  public InMemoryInputSplit(byte[] dat) {
    this.data = dat;
  }

  @Override
  public long getLength() throws IOException, InterruptedException {
    return data.length;
  }

  @Override
  public String[] getLocations() throws IOException, InterruptedException {
    return new String[] {"in memory"};
  }

}
