/*
 * Sums term and document frequencies per n-gram key and writes each n-gram as a tab-separated
 * line, to a named side output when one is configured and to the task output otherwise. In
 * fixed-length mode each key is written once its summed tf reaches minFreq. In variable-length
 * mode the sorted keys drive a stack of terms whose counts roll up into their prefixes, so each
 * prefix gets the total of every key starting with it. Cleanup flushes the stack by passing an
 * empty key.
 */
package net.alribex.ngram.mapred;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;

public class SuffixReducer extends Reducer<Suffix, TFandDF, NullWritable, Writable> {

    protected int n;
    protected int minFreq;
    protected boolean variableLength;

    /**
     * The three stacks are parallel: position i holds the i-th term of the current path and the
     * counts gathered so far for the n-gram ending at that term.
     */
    protected List<Text> termStack;
    protected List<Long> tfStack;
    protected List<Long> dfStack;

    protected MultipleOutputs<NullWritable, Writable> multipleOutputs = null;
    protected String ngramOutputName = null;

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        super.setup(context);
        n = context.getConfiguration().getInt("net.alribex.ngram.n", 5);
        minFreq = context.getConfiguration().getInt("net.alribex.ngram.minFreq", 1);
        variableLength = context.getConfiguration().getBoolean("net.alribex.ngram.variableLength", false);
        termStack = new ArrayList<Text>(n);
        tfStack = new ArrayList<Long>(n);
        dfStack = new ArrayList<Long>(n);

        ngramOutputName = context.getConfiguration().get("im.platform.pipe.evaluates.ngramoutput");
        if (ngramOutputName != null) {
            multipleOutputs = new MultipleOutputs<NullWritable, Writable>(context);
        }
    }

    @Override
    protected void reduce(Suffix key, Iterable<TFandDF> values, Context context) throws IOException, InterruptedException {
        TFandDF sum = new TFandDF();
        for (TFandDF value : values) {
            sum.tf += value.tf;
            sum.df += value.df;
        }

        if (variableLength) {
            emitNGrams(context, key, sum);
        } else if (sum.tf >= minFreq) {
            emitNGram(context, Arrays.asList(key.get()), sum.tf, sum.df);
        }
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
        if (variableLength) {
            emitNGrams(context, new Suffix(new Text[0]), new TFandDF());
        }

        if (ngramOutputName != null && multipleOutputs != null)
            multipleOutputs.close();

        super.cleanup(context);
    }


    /**
     * Example with keys [b, a] (tf 2), [b] (tf 1), [a] (tf 5). The first key pushes b with 0 and a
     * with 2. The second has lcp 1, so it pops and writes "b a" with 2, adds 2 to b, then adds its
     * own 1 to make b 3. The third has lcp 0, so it pops and writes "b" with 3 and pushes a with
     * 5.
     */
    protected void emitNGrams(Context context, Suffix suffix, TFandDF tfAndDF) throws IOException, InterruptedException {
        List<Text> s = Arrays.asList(suffix.get());

        // Find longest common prefix
        int minLength = s.size() < termStack.size() ? s.size() : termStack.size();
        int lcp;
        for (lcp = 0; lcp < minLength && s.get(lcp).equals(termStack.get(lcp)); lcp++) ;

        // Backtrack stack and output ngrams
        while (lcp < termStack.size()) {
            int lastIndex = termStack.size() - 1;
            long tf = tfStack.get(lastIndex);
            long df = dfStack.get(lastIndex);

            if (tf >= minFreq) {
                emitNGram(context, termStack, tf, df);
            }

            termStack.remove(lastIndex);
            tfStack.remove(lastIndex);
            dfStack.remove(lastIndex);

            // Adding the popped counts to the parent makes each shorter n-gram's count include
            // every longer one that extends it; the parent is updated before it is popped in turn.
            if (--lastIndex >= 0) {
                tfStack.set(lastIndex, tfStack.get(lastIndex) + tf);
                dfStack.set(lastIndex, dfStack.get(lastIndex) + df);
            }
        }

        // Empty suffix marks the end of input
        if (s.size() == 0) { return; }

        // Backtrack is over, add new terms
        if (termStack.size() == s.size()) {
            int lastIndex = termStack.size() - 1;
            tfStack.set(lastIndex, tfStack.get(lastIndex) + tfAndDF.tf);
            dfStack.set(lastIndex, dfStack.get(lastIndex) + tfAndDF.df);
        } else {
            for (int i = lcp; i < s.size(); i++) {
                termStack.add(s.get(i));
                // Only the final term gets the key's counts; intermediate terms start at zero and
                // receive totals as their children are popped.
                tfStack.add(i == s.size() - 1 ? tfAndDF.tf : 0l);
                dfStack.add(i == s.size() - 1 ? tfAndDF.df : 0l);
            }
        }
    }

    // Reuse string builder
    protected StringBuilder buf = new StringBuilder();

    protected void emitNGram(Context context, List<Text> nGram, long tf, long df) throws IOException, InterruptedException {
        //ngram is composed of space separated terms then \t then frequency
        buf.setLength(0);
        for (int i = 0; i < nGram.size(); i++) {
            if (i != 0) buf.append(" ");
            buf.append(nGram.get(i).toString());
        }
        if (variableLength) {
            buf.append("\t").append(tf);
        } else {
            buf.append("\t").append(tf).append("\t").append(df);
        }
        Text text = new Text(buf.toString());

        if (ngramOutputName != null) {
            multipleOutputs.write(ngramOutputName, NullWritable.get(), text);
        } else {
            context.write(NullWritable.get(), text);
        }
    }
}
