/*
 * Serializes lists of extraction results between mapper and reducer with its own byte layout
 * instead of Hadoop types. An instance built on the sending side holds ExtractionResult objects;
 * after readFields it holds plain feature lists, which become results only when asked for with an
 * optional schema. Each result is written as an int feature count and, per feature, the name, the
 * value's class name, an int byte length and the bytes encoded by TypesUtil, the whole preceded by
 * an int result count. The static iterables wrap a reducer's value iterable and convert lazily,
 * one writable per next call.
 */
package net.alribex.mapred.aggregation;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.ExtractionSchema;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.TypesUtil;

import org.apache.hadoop.io.Writable;

/**
 * We rather use our own binary encoding of values, not more dependent on
 * Hadoop Writables. Values are encoded using {@link TypesUtil}.
 */
public class ExtractionResultListWritable implements Writable {

    /**
     * Set by the constructors, or built later from featuresList; write sends it in preference to
     * featuresList.
     */
    private List<ExtractionResult> resultList = null;
    /**
     * Raw per-result features filled by readFields, kept without a schema since none travels on
     * the wire.
     */
    private List<List<Feature>> featuresList = null;

    public ExtractionResultListWritable(List<ExtractionResult> resultList) {
        this.resultList = resultList;
    }

    public ExtractionResultListWritable(ExtractionResult result) {
        this.resultList = new ArrayList<ExtractionResult>(1);
        resultList.add(result);
    }

    // need default constructor to call readFields()
    public ExtractionResultListWritable() {
    }

    /**
     * Reads one result's features in the per-feature layout that writeFeatures produces.
     */
    private List<Feature> readFeatures(DataInput in) throws IOException {
        int count = in.readInt();
        List<Feature> features = new ArrayList<Feature>(count);
        for (int i = 0; i < count; i++) {
            String name = in.readUTF();
            String clsName = in.readUTF();
            int valueLength = in.readInt();
            byte[] data = new byte[valueLength];
            in.readFully(data);

            try {
                Class<?> cls;
                // Class.getName gives "[B" for byte arrays, a name loadClass cannot resolve, so
                // byte[] is mapped directly.
                if (clsName.equals("[B"))
                    cls = byte[].class;
                else
                    cls = this.getClass().getClassLoader().loadClass(clsName);

                Object value = TypesUtil.getDecodedValueByClass(cls, data);
                features.add(new Feature(name, value));
            } catch (Exception e) {
                throw new RuntimeException("Could not instantiate feature class", e);
            }
        }
        return features;
    }

    private void writeFeatures(Collection<Feature> features, DataOutput out) throws IOException {
        out.writeInt(features.size());
        for (Feature feature : features) {
            out.writeUTF(feature.getKey());
            // The concrete runtime class name is stored so the reader can pick the same TypesUtil
            // decoder.
            out.writeUTF(feature.getValue().getClass().getName());

            byte[] value = TypesUtil.getEncodeValueByClass(feature.getValue().getClass(), feature.getValue());

            out.writeInt(value.length);
            out.write(value);

        }
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        int numResults = in.readInt();
        featuresList = new ArrayList<List<Feature>>(numResults);
        for (int i = 0; i < numResults; i++) {
            featuresList.add(readFeatures(in));
        }
        // Clearing resultList makes a reused instance convert the freshly read features instead of
        // returning results from an earlier record.
        resultList = null;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // on send soit resultList soit featuresList
        // result list requiert de connaitre le schema
        if (resultList != null) {
            out.writeInt(resultList.size());
            for (ExtractionResult result : resultList) {
                writeFeatures(result.getFeatures(), out);
            }
        } else if (featuresList != null) {
            out.writeInt(featuresList.size());
            for (List<Feature> features : featuresList) {
                writeFeatures(features, out);
            }
        } else
            out.writeInt(0);
    }

    private static final ExtractionSchema EMPTY_SCHEMA = new ExtractionSchema();
    
    private ExtractionResult mapFeaturesToExtractionResult(List<Feature> features, ExtractionSchema schema) {
        // A missing schema falls back to one shared empty schema; features are added unchecked
        // because nothing guarantees they match it.
        ExtractionResult result = new ExtractionResult(schema != null ? schema : EMPTY_SCHEMA);
        for (Feature feature : features) {
            result.addFeatureUnchecked(feature);
        }
        return result;
    }

    /**
     * Requires featuresList when resultList is unset; schemaList, if given, is matched by index
     * with the stored feature lists. The built list is cached, so later calls ignore a different
     * schemaList.
     */
    public List<ExtractionResult> getExtractionResultList(List<ExtractionSchema> schemaList) {
        if (resultList == null) {
            resultList = new ArrayList<ExtractionResult>(featuresList.size());
            for (int i = 0; i < featuresList.size(); i++) {
                ExtractionSchema schema = schemaList != null ? schemaList.get(i) : null;
                List<Feature> features = featuresList.get(i);
                resultList.add(mapFeaturesToExtractionResult(features, schema));
            }
        }
        return resultList;
    }

    public ExtractionResult getExtractionResult(ExtractionSchema schema) {
        // Reads only the first stored result, which is the whole content for writables the mapper
        // wrote one result at a time. Needs readFields to have run.
        return mapFeaturesToExtractionResult(featuresList.get(0), schema);
    }

    @Override
    public String toString() {
        return (resultList != null) ? resultList.toString() : (featuresList != null) ? featuresList
                .toString() : "(not initialized)";
    }

    public static Iterable<ExtractionResult> getExtractionResultIterable(
            Iterable<ExtractionResultListWritable> iterable, ExtractionSchema schema) {
        return new ResultIterable(iterable, schema);
    }

    public static Iterable<ExtractionResult> getExtractionResultIterable(
            Iterable<ExtractionResultListWritable> iterable) {
        return new ResultIterable(iterable, null);
    }

    private static class ResultIterable implements Iterable<ExtractionResult> {

        private final Iterable<ExtractionResultListWritable> iterable;
        private final ExtractionSchema schema;

        public ResultIterable(Iterable<ExtractionResultListWritable> iterable,
                ExtractionSchema schema) {
            this.iterable = iterable;
            this.schema = schema;
        }

        @Override
        public Iterator<ExtractionResult> iterator() {
            return new ResultIterator();
        }

        /**
         * Converts each writable only when next is called, so no full copy of the group is built.
         */
        private class ResultIterator implements Iterator<ExtractionResult> {

            private final Iterator<ExtractionResultListWritable> i;

            public ResultIterator() {
                i = iterable.iterator();
            }

            @Override
            public boolean hasNext() {
                return i.hasNext();
            }

            @Override
            public ExtractionResult next() {
                return i.next().getExtractionResult(schema);
            }

            @Override
            public void remove() {
            }

        }
    }

    public static Iterable<List<ExtractionResult>> getExtractionResultListIterable(
            Iterable<ExtractionResultListWritable> iterable, List<ExtractionSchema> schemaList) {
        return new ResultListIterable(iterable, schemaList);
    }

    public static Iterable<List<ExtractionResult>> getExtractionResultListIterable(
            Iterable<ExtractionResultListWritable> iterable) {
        return new ResultListIterable(iterable, null);
    }

    private static class ResultListIterable implements Iterable<List<ExtractionResult>> {

        private final Iterable<ExtractionResultListWritable> iterable;
        private final List<ExtractionSchema> schemaList;

        public ResultListIterable(Iterable<ExtractionResultListWritable> iterable,
                List<ExtractionSchema> schemaList) {
            this.iterable = iterable;
            this.schemaList = schemaList;
        }

        @Override
        public Iterator<List<ExtractionResult>> iterator() {
            return new ResultListIterator();
        }

        private class ResultListIterator implements Iterator<List<ExtractionResult>> {

            private final Iterator<ExtractionResultListWritable> i;

            public ResultListIterator() {
                i = iterable.iterator();
            }

            @Override
            public boolean hasNext() {
                return i.hasNext();
            }

            @Override
            public List<ExtractionResult> next() {
                return i.next().getExtractionResultList(schemaList);
            }

            @Override
            public void remove() {
            }

        }
    }

}
