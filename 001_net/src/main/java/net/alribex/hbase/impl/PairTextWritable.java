/*
 * Ordered pair of Text values usable as a Hadoop key: it serializes the first field and then the
 * second, sorts on the first and then the second, and hashes and tests equality on both.
 */
package net.alribex.hbase.impl;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

public class PairTextWritable implements WritableComparable<PairTextWritable> {

    public PairTextWritable(){
    	this.first = new Text();
    	this.second = new Text();
    }
	
    public PairTextWritable(Text first, Text second){
    	this.first = first;
    	this.second = second;
    }


	
    Text first;
    Text second;
    
	@Override
	public void write(DataOutput d) throws IOException {
		first.write(d);
		second.write(d);
	}

	@Override
	public void readFields(DataInput di) throws IOException {
		// Fresh Text objects are made before reading, so a Text handed out earlier by getFirst or
		// getSecond keeps its old content instead of being overwritten.
		first = new Text();
		second = new Text();
		first.readFields(di);
		second.readFields(di);
	}

	
	public Text getFirst ( ){
		return this.first;
	}

	public Text getSecond ( ){
		return this.second;
	}
	
	@Override
	public int compareTo(PairTextWritable o) {
		int compareTo1 = this.first.compareTo(o.getFirst());
		if (0==compareTo1){
			int compareTo2 = this.second.compareTo(o.getSecond());
			
			return compareTo2;
		}
	
		return compareTo1;
	}

	@Override
	public int hashCode() {
		return first.hashCode() * 163 + second.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PairTextWritable)) {
			return false;
		}
		PairTextWritable other = (PairTextWritable) o;
		return first.equals(other.first) && second.equals(other.second);
	}
	
	public byte[] getBytes ( ) throws IOException{	
		// The two contents are joined with no separator or length, so pairs such as ("ab","c") and
		// ("a","bc") give the same bytes.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Text's backing array may be longer than its valid content
		baos.write(first.getBytes(), 0, first.getLength());
		baos.write(second.getBytes(), 0, second.getLength());
		return baos.toByteArray();
	}
	
	public static void main(String[] args) {
		Text str1 = new Text("aaa");
		Text str2 = new Text("bbb");
		PairTextWritable pair = new PairTextWritable(str1, str2);

		Text str3 = new Text("aa");
		Text str4 = new Text("bbb");
		PairTextWritable pair2 = new PairTextWritable(str3, str4);
		
		// "aaa" sorts after "aa" because it is longer with an equal prefix, giving a positive
		// result; the newline-joined Texts also compare positive, since 'a' is greater than '\n'
		// at the third byte.
		System.out.println("comparison: " + pair.compareTo(pair2) );
		
		Text p1 = new Text (str1.toString() + "\n" + str2.toString());
		Text p2 = new Text (str3.toString() + "\n" + str4.toString());
		System.out.println("comparison text: " + p1.compareTo(p2) );
		
	}

}
