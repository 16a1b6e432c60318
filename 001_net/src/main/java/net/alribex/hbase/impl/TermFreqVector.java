/*
 * Counts how often each string term occurs, in a Trove map from term to long. Counts are written
 * as an entry count followed by UTF term and long frequency pairs, and read back in the same order
 * into a cleared map. For indexing, each term is repeated as many times as its frequency.
 */
package net.alribex.hbase.impl;

import gnu.trove.iterator.TObjectLongIterator;
import gnu.trove.map.hash.TObjectLongHashMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import net.alribex.ftindex.indexing.Indexable;

import org.apache.hadoop.io.Writable;

public class TermFreqVector implements Writable, Indexable, Iterable<TermFreqVector.TermFreq> {
	
	private final TObjectLongHashMap<String> vector;

	public TermFreqVector() {
		vector = new TObjectLongHashMap<String>();
	}
	
	public TermFreqVector(int initialCapacity) {
		vector = new TObjectLongHashMap<String>(initialCapacity);
	}

	@Override
	public Iterator<TermFreq> iterator() {
		return new TermFreqImpl(vector.iterator());
	}

	public void ensureCapaticy(int capacity) {
		vector.ensureCapacity(capacity);
	}

	public long getFrequency(String term) {
		return vector.get(term);
	}

	public void setFrequency(String term, long freq) {
		vector.put(term, freq);
	}
	
	public void incrementFrequency(String term) {
		// Trove's increment returns false and adds nothing for an absent key, so the first
		// occurrence is stored as 1 here.
		if(!vector.increment(term)) {
			vector.put(term, 1L);
		}
	}
	
	/**
	 * A missing term starts from Trove's no-entry value, zero for the default constructor, so
	 * adding 3 to an unseen term stores 3.
	 */
	public long addFrequency(String term, long add) {
		long freq = vector.get(term);
		freq += add;
		vector.put(term, freq);
		return freq;
	}

    public void merge(TermFreqVector vect) {
        for (TermFreq tf : vect) {
            addFrequency(tf.getTerm(), tf.getFreq());
        }
    }

	@Override
	public String toStringForIndexing() {
		StringBuilder str = new StringBuilder();
		for (TermFreq tf : this) {
			// With counts {a=2, b=1} this yields "a a b " in the map's hash order, with a trailing
			// delimiter; a count of zero or less adds nothing.
			for (int i = 0; i < tf.getFreq(); i++) {
				str.append(tf.getTerm());
				str.append(TERM_DELIMITER_FOR_INDEXING);
			}				
		}
				
		return str.toString();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(vector.size());
		TObjectLongIterator<String> i = vector.iterator();
		while(i.hasNext()) {
			i.advance();
			// writeUTF fails for a term whose modified UTF-8 form exceeds 65535 bytes.
			out.writeUTF(i.key());
			out.writeLong(i.value());
		}
	}
	
	@Override
	public void readFields(DataInput in) throws IOException {
		// The current contents are cleared first, so reading into a used vector keeps no older
		// terms.
		vector.clear();
		int size = in.readInt();
		ensureCapaticy(size);
		
		String term;
		long freq;
		for (int i = 0; i < size; i++) {
			term = in.readUTF();
			freq = in.readLong();
			vector.put(term, freq);
		}
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder("[");
		Iterator<TermFreq> i = iterator();
		TermFreq tf;
		while(i.hasNext()) {
			tf = i.next();
			str.append(tf.getTerm()).append(":").append(tf.getFreq());
			if(i.hasNext()) str.append(", ");
		}
		str.append("]");
		return str.toString();
	}
	
	/**
	 * One object is both the iterator and every TermFreq it returns: next() only advances and
	 * returns this, so a TermFreq read after a later next() shows the new entry.
	 */
	private static class TermFreqImpl implements TermFreq, Iterator<TermFreq> {
		private final TObjectLongIterator<String> iterator;
		public TermFreqImpl(TObjectLongIterator<String> iterator) {
			this.iterator = iterator;
		}
		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}
		@Override
		public TermFreq next() {
			iterator.advance();
			return this;
		}
		@Override
		public void remove() {
			// not supported
		}
		@Override
		public String getTerm() {
			return iterator.key();
		}
		@Override
		public long getFreq() {
			return iterator.value();
		}
	}

	public static final String TERM_DELIMITER_FOR_INDEXING = " ";

	public static interface TermFreq {
		
		String getTerm();
		long getFreq();
		
	}

}
