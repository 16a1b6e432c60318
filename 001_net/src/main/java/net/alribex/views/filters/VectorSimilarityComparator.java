/*
 * Compares byte vectors written as bracketed comma-separated text by counting the positions that
 * differ. The constructor parses the reference text once; compareTo parses each cell value the
 * same way and returns the count when it is within maxDifferences, else -1. Serialization writes
 * the base value, then the vector and the limit, and readFields reads them back in that order.
 */
package net.alribex.views.filters;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.WritableByteArrayComparable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

public class VectorSimilarityComparator   extends WritableByteArrayComparable{

	/**
	 * Largest difference count that compareTo still reports as a count.
	 */
	private int maxDifferences;	
	private byte[] vector;

	public VectorSimilarityComparator() {
	}

	public VectorSimilarityComparator(byte[] value, int maxDifferences) {
		// The parsed bytes become the base class value, and vector is read back from getValue.
		super(extractVector(new String(value)));
		this.vector = getValue();
		this.maxDifferences = maxDifferences;
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		// Order must match write: base value, vector bytes, then the int.
		super.readFields(in);
		vector = Bytes.readByteArray(in);
		maxDifferences = in.readInt();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		super.write(out);
		Bytes.writeByteArray(out, vector);
		out.writeInt(maxDifferences);
	}

	

	@Override
	/**
	 * 
	 * @return the number of differing items if it is at most maxDifferences,
	 * 	       -1 otherwise
	 */
	public int compareTo(byte[] value, int offset, int length) {

		// The cell is decoded as text in the platform charset, so it must hold the same bracketed
		// form as the reference.
		String structFingerprint = new String(value, offset, length);
		Logger.getLogger(this.getClass()).info( "compare sourceVector= " + vector.toString() );

		byte[] otherVector =extractVector( structFingerprint );
		Logger.getLogger(this.getClass()).info(" To pageStructFingerprint = " + otherVector );
		
		// check we have two vectors of the same size
		if (otherVector.length != vector.length)
			throw new IllegalArgumentException("Incompatible vectors: Different length"); 

		// Calculate the number of differences
		int differences=0;
		// Counts by position: e.g. [50,7] against [50,77] gives 1.
		for(int i=0;i<vector.length;i++){
			if( vector[i]!=otherVector[i])  {
				differences++;
			}
		}

		System.out.println("differences: "+differences);
		// With FilterFactory's limit of 3, 0 to 3 differences return the count, and 4 or more
		// return -1.
		if( differences<=maxDifferences) 
			return differences;
		else
			return -1;
		

	}

	
	private static byte[] extractVector(String str) {
		
		// Drops the first and last characters, taken to be brackets; strings shorter than two
		// characters throw.
		String tmp = str.substring(1, str.length() - 1);
	
		// Entries must be plain integers from -128 to 127 with no spaces, or Byte.valueOf throws
		// NumberFormatException; "[]" throws too, since splitting an empty string yields one empty
		// entry.
		String[] values = tmp.split(",");
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			String value = values[i];
			byte byteValue = Byte.valueOf(value);
			result[i] = byteValue;
		}
		return result;
	}


	/**
	 * The reference and page vectors differ at index 4 (7 vs 77) and index 6 (12 vs -24), so both
	 * compareTo calls print 2, within the limit of 3.
	 */
	public static void main(String[] args) {
		
		String initial = "[50,-43,19,-110,77,78,-24,120]" ;
		byte[] structFingerprintPage =  Bytes.toBytes( initial );  
		String structFingerprintSource = "[50,-43,19,-110,7,78,12,120]" ;
		
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("value", structFingerprintSource);
		data.put("family", "baseline");
		data.put("qualifier", "structFingerprint");

		byte[] family = Bytes.toBytes(data.get("family"));
		byte[] qualifier = Bytes.toBytes(data.get("qualifier"));
		byte[] value = Bytes.toBytes(data.get("value"));
		
		 VectorSimilarityComparator vsc = new VectorSimilarityComparator(value, 3); 
		 
		 int passes = vsc.compareTo(structFingerprintPage, 0,  structFingerprintPage.length);
		 System.out.println("passes="+passes);
		 
		 int compareTo = vsc.compareTo( structFingerprintPage, 0, structFingerprintPage.length);
		System.out.println("nb differences="+compareTo);

		SimilarityFilter similarityFilter = new SimilarityFilter(family, qualifier, CompareFilter.CompareOp.EQUAL,
				vsc);

		 // filterRow runs on a filter that has seen no cells; the scan is then printed as JSON
		 // with the filter attached.
		 boolean filterCode = similarityFilter.filterRow();
		 System.out.println("filterCode: "+filterCode);
		 
		 org.apache.hadoop.hbase.client.Scan scan = new Scan();
		 scan.setFilter( similarityFilter );
		 
		 try {
			System.out.println("scan: "+scan.toJSON());
		} catch (IOException e) {
			
			Logger.getLogger(VectorSimilarityComparator.class.getName()).error(e);
		}
	}

}
