/*
 * Writes, for each n-gram and language, the summed tf and df as a tab-separated line headed by the
 * language. After each run of languages for the same n-gram it adds one _all line with their
 * combined counts. It depends on keys sorted in SuffixWithLanguage order, which places all
 * languages of an n-gram in consecutive reduce calls. lastSuffix and sumOfAll carry the running
 * n-gram and its total across those calls, and cleanup writes the total for the final n-gram.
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

/**
 * This class calculate the ngram with a language
 */
public class SuffixWithLanguageReducer extends Reducer<SuffixWithLanguage, TFandDF, NullWritable, Writable> {

    protected int n;
    protected int minFreq;
    protected boolean variableLength;

    protected TFandDF sumOfAll;
    protected List<Text> lastSuffix;

    protected MultipleOutputs<NullWritable, Writable> multipleOutputs = null;
    protected String ngramOutputName = null;


    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        super.setup(context);

        n = context.getConfiguration().getInt("net.alribex.ngram.n", 5);
        minFreq = context.getConfiguration().getInt("net.alribex.ngram.minFreq", 1);
        variableLength = context.getConfiguration().getBoolean("net.alribex.ngram.variableLength", false);

        sumOfAll = new TFandDF();
        lastSuffix = null;

        ngramOutputName = context.getConfiguration().get("im.platform.pipe.evaluates.ngramoutput");
        if (ngramOutputName != null) {
            multipleOutputs = new MultipleOutputs<NullWritable, Writable>(context);
        }
    }


    @Override
    protected void reduce(SuffixWithLanguage key, Iterable<TFandDF> values, Context context) throws IOException, InterruptedException {

        // Need to make a copy of suffix, because key.get() returns a pointer
        if (!Arrays.asList(key.get()).equals((lastSuffix))) {
            // The previous n-gram's total has to be written and reset before lastSuffix moves on,
            // or it would be lost or merged into the next n-gram.
            if (lastSuffix != null) {
                emitNGram(context, lastSuffix, SuffixWithLanguage.ALL_LANGS, sumOfAll.tf, sumOfAll.df);
                sumOfAll.df = sumOfAll.tf = 0;
            }
            lastSuffix = new ArrayList<Text>(Arrays.asList(key.get()));
        }

        TFandDF sum = new TFandDF();
        for (TFandDF value : values) {
            sum.tf += value.tf;
            sum.df += value.df;
        }

        // Only languages that pass minFreq on their own count toward the _all total. Example with
        // minFreq 3: en with tf 2 and fr with tf 4 give a single fr line and an _all line with 4.
        if (sum.tf >= minFreq) {

            sumOfAll.tf += sum.tf;
            sumOfAll.df += sum.df;

            String lang = key.getLanguage().toString();

            emitNGram(context, Arrays.asList(key.get()), lang, sum.tf, sum.df);

        }
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
        if (lastSuffix != null) {
            emitNGram(context, lastSuffix, SuffixWithLanguage.ALL_LANGS, sumOfAll.tf, sumOfAll.df);
        }

        if (ngramOutputName != null && multipleOutputs != null)
            multipleOutputs.close();

        super.cleanup(context);
    }

    protected void emitNGrams(Context context, SuffixWithLanguage SuffixWithLanguage, TFandDF tfAndDF) throws IOException, InterruptedException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    // Reuse string builder
    protected StringBuilder buf = new StringBuilder();

    protected void emitNGram(Context context, List<Text> nGram, String language, long tf, long df) throws IOException, InterruptedException {

        // This check also filters the _all lines, which are written only when the combined tf
        // reaches minFreq.
        if (tf < minFreq) return;

        //language then \t then space separated terms then \t then frequency
        buf.setLength(0);
        buf.append(language);
        buf.append("\t");
        for (int i = 0; i < nGram.size(); i++) {
            if (i != 0) buf.append(" ");
            buf.append(nGram.get(i).toString());
        }
        if (variableLength) {
            buf.append("\t").append(tf);
        } else {
            buf.append("\t").append(tf).append("\t").append(df);
        }
        // Emit
        Text text = new Text(buf.toString());

        // With a named output configured, lines go through MultipleOutputs, which cleanup closes;
        // otherwise they go to the task's own output.
        if (ngramOutputName != null) {
            multipleOutputs.write(ngramOutputName, NullWritable.get(), text);
        } else {

            context.write(NullWritable.get(), text);
        }
    }
}
