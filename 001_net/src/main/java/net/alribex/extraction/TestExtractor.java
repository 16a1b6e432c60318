/*
 * Emits a counter feature named result that cycles 1, 2, 3, 4, 1 across calls, for use in tests.
 */
package net.alribex.extraction;

import java.util.Random;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;

/**
 * Dummy extractor for tests purpose.
 *
 */
public class TestExtractor extends Extractor {

    Random randomGenerator = new Random();
    /**
     * This field is static, so the counter is shared by every instance in the JVM rather than kept
     * per extractor.
     */
    static Integer currentValue = 1;
    static Integer range = 4;

    public TestExtractor(String name, Configuration config) {
        super(name, config);
    }

    @Override
    protected void createOutputSchema() {
        addFeatureToOutputSchema("result", Integer.class.getCanonicalName());
    }

    @Override
    public ExtractionResult extract(ResourceVersion resVersion)
            throws ExtractionException {
        ExtractionResult result = new ExtractionResult(getOutputSchema());
        randomGenerator.nextInt(range);

        result.addFeature(new Feature("result", currentValue));
        currentValue = currentValue + 1;
        // Wraps once the value passes range: after 4 is emitted the counter becomes 5, so it
        // resets to 1.
        if (currentValue > range) {
            currentValue = 1;
        }
        return result;
    }
}
