/*
 * Extends the n-gram key with a language tag. The tag is written after the terms in serialized
 * form and compared only when the terms tie, so all languages of one n-gram sort next to each
 * other in ascending language order. Equality and hashing cover both the terms and the language.
 */
package net.alribex.ngram.mapred;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

import org.apache.hadoop.io.Text;

/**
 * This class put a text language in addition to a simple Suffix
 */
public class SuffixWithLanguage extends Suffix {

    public static final String ALL_LANGS = "_all";
    public static final String UNKNOWN_LANG = "unknown";

    private Text language;

    public SuffixWithLanguage() {
    }

    public SuffixWithLanguage(Text[] texts, Text language) {
        super(texts);
        this.language = language;
    }

    public SuffixWithLanguage(List<String> terms, String language) {
        super(terms);

        this.language = new Text(language);
    }

    /**
     * @return language
     */
    public Text getLanguage() {
        return language;
    }

    /**
     * @param language the new language
     */
    public void setLanguage(Text language) {
        this.language = language;
    }

    public void setLanguage(String language) {
        this.language = new Text(language);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        super.write(out);
        language.write(out);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        super.readFields(in);
        // A new Text is allocated per read, so a language taken from an earlier key is not
        // overwritten when the key object is refilled.
        language = new Text();
        language.readFields(in);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SuffixWithLanguage that = (SuffixWithLanguage) o;

        if (language != null ? !language.equals(that.language) : that.language != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (language != null ? language.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(Suffix o) {
        // The argument must itself be a SuffixWithLanguage; comparing against a plain Suffix fails
        // on this cast.
        return compareSuffixAndLanguage(this, (SuffixWithLanguage) o);
    }

    public static int compareSuffixAndLanguage(SuffixWithLanguage o1, SuffixWithLanguage o2) {
        int c = Suffix.compareSuffix(o1, o2);
        if (c != 0) return c;

        Text l1 = o1.getLanguage();
        Text l2 = o2.getLanguage();

        // Reached only when the terms are equal, and there both keys need a non-null language.
        return l1.compareTo(l2);
    }
}
