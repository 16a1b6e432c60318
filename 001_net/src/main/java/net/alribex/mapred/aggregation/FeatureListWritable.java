/*
 * Carries the features of a single extraction result through Hadoop serialization. The layout is
 * an int feature count followed, per feature, by the UTF name, the UTF name of the value's class,
 * an int byte length and the TypesUtil-encoded bytes, the same per-result layout
 * ExtractionResultListWritable uses but without a leading result count. Reading rebuilds a result
 * against a new empty schema.
 */
package net.alribex.mapred.aggregation;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.ExtractionSchema;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.TypesUtil;

import org.apache.hadoop.io.Writable;

/**
 * We rather use our own binary encoding of values, not more dependent on
 * Hadoop Writables. Values are encoded using {@link TypesUtil}.
 */
public class FeatureListWritable implements Writable {

    private ExtractionResult extractionFeatures;

    public ExtractionResult getExtractionFeatures() {
        return extractionFeatures;
    }

    public void setExtractionFeatures(ExtractionResult extractionFeatures) {
        this.extractionFeatures = extractionFeatures;
    }

    // need default constructor to call readFields()
    public FeatureListWritable() {
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        int count = in.readInt();
        // A new result is created on each read, so results handed out earlier are not altered when
        // Hadoop reuses the instance.
        extractionFeatures = new ExtractionResult(new ExtractionSchema());
        for (int i = 0; i < count; i++) {
            String name = in.readUTF();
            String clsName = in.readUTF();
            int valueLength = in.readInt();
            byte[] data = new byte[valueLength];
            in.readFully(data);

            try {
                Class<?> cls;
                // "[B" is the JVM name of byte[], which loadClass cannot resolve, so it is mapped
                // directly.
                if (clsName.equals("[B"))
                    cls = byte[].class;
                else
                    cls = this.getClass().getClassLoader().loadClass(clsName);

                Object value = TypesUtil.getDecodedValueByClass(cls, data);
                extractionFeatures.addFeatureUnchecked(new Feature(name, value));
            } catch (Exception e) {
                throw new RuntimeException("Could not instantiate feature class", e);
            }
        }
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // extractionFeatures must be set before writing; the count written here is what readFields
        // loops over.
        out.writeInt(extractionFeatures.getFeatures().size());
        for (Feature feature : extractionFeatures.getFeatures()) {
            out.writeUTF(feature.getKey());
            out.writeUTF(feature.getValue().getClass().getName());

            byte[] value = TypesUtil.getEncodeValueByClass(feature.getValue().getClass(), feature.getValue());

            out.writeInt(value.length);
            out.write(value);

        }
    }
}
