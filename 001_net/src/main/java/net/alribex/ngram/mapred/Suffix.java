/*
 * Holds an n-gram as an array of Hadoop Text terms so it can serve as a MapReduce key. It
 * serializes as a term count followed by each term. Keys are ordered in reverse lexicographic
 * order term by term, and a longer array is placed before any array it starts with. SuffixReducer
 * relies on that order, which delivers every extension of a prefix before the prefix itself.
 */
package net.alribex.ngram.mapred;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

/**
 * WritableComparable version of Text Array
 */
public class Suffix implements WritableComparable<Suffix> {

    private Text[] texts;

    public Suffix() {
    }

    public Suffix(Text[] texts) {
        set(texts);
    }

    public Suffix(List<String> terms) {
        texts = new Text[terms.size()];
        for (int i = 0; i < terms.size(); i++) {
            texts[i] = new Text(terms.get(i));
        }
    }

    public Text[] get() {
        return texts;
    }

    public void set(Text[] texts) {
        this.texts = texts;
    }

    public void set(List<String> terms) {
        Text[] texts = new Text[terms.size()];
        for (int i = 0; i < terms.size(); i++) {
            texts[i] = new Text(terms.get(i));
        }
        set(texts);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(texts.length);
        for (Text text: texts) {
            text.write(out);
        }
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        // Allocates a fresh array and fresh Text objects on every call, so Text references taken
        // from an earlier key stay intact when Hadoop refills the same key object.
        int length = in.readInt();
        texts = new Text[length];
        for (int i = 0; i < length; i++) {
            Text text = new Text();
            text.readFields(in);
            texts[i] = text;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Suffix suffix = (Suffix) o;

        if (!Arrays.equals(texts, suffix.texts)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return texts != null ? Arrays.hashCode(texts) : 0;
    }

    @Override
    public int compareTo(Suffix o) {
        return compareSuffix(this, o);
    }

    /**
     * Example: [b] sorts before [a] because the term comparison is negated, and [a, b] sorts
     * before [a] because the tie falls to the length difference 1 - 2 = -1.
     */
    public static int compareSuffix(Suffix o1, Suffix o2) {
        Text[] s1 = o1.get();
        Text[] s2 = o2.get();

        int minLength = s1.length < s2.length ? s1.length : s2.length;
        for (int i = 0; i < minLength; i++) {
            int c = s1[i].compareTo(s2[i]);
            if (c != 0) {
                return c * -1;
            }
        }

        return s2.length - s1.length;
    }
}
