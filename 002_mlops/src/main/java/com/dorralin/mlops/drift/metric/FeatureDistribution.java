/*
 * Holds one feature's reference and compared histograms over shared bins, and renders them as
 * text. The metric classes read refHistogram and comHistogram directly from the public fields.
 * toString prints the header counts, and adds an aligned table with one row per bin only when the
 * system property withDistributions parses as true.
 */
package com.dorralin.mlops.drift.metric;

import com.dorralin.mlops.stats.FeatureType;

import java.util.Arrays;

public class FeatureDistribution {
    public final String featureName;
    public final FeatureType featureType;
    /**
     * Bin labels index both histograms: entry i of refHistogram and comHistogram belongs to
     * binValues[i], and the table loop reads both histograms up to binValues.length.
     */
    public final String[] binValues;
    public final double[] refHistogram;
    public final int expectedSampleSize;
    public final double[] comHistogram;
    public final int actualSampleSize;

    public FeatureDistribution(String featureName, FeatureType featureType, String[] binValues,
                               double[] refHistogram, int expectedSampleSize,
                               double[] comHistogram, int actualSampleSize) {
        this.featureName = featureName;
        this.featureType = featureType;
        this.binValues = binValues;
        this.refHistogram = refHistogram;
        this.expectedSampleSize = expectedSampleSize;
        this.comHistogram = comHistogram;
        this.actualSampleSize = actualSampleSize;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Feature Name: ").append(featureName).append(System.lineSeparator());
        sb.append("Feature Type: ").append(featureType).append(System.lineSeparator());
        sb.append("Expected Sample Size: ").append(expectedSampleSize).append(System.lineSeparator());
        sb.append("Actual Sample Size: ").append(actualSampleSize).append(System.lineSeparator());

        // The property is read on every call, so it can be switched at runtime; an unset property
        // parses as false and only the summary lines are returned.
        String withDestribution = System.getProperty("withDistributions");

        if (!Boolean.parseBoolean(withDestribution)) {
            return sb.toString();
        }

        sb.append(System.lineSeparator());

        sb.append("Distribution:").append(System.lineSeparator());

        // The label column is two spaces wider than the longest bin label, e.g. labels "low" and
        // "medium" give a width of 8.
        int maxLength = Arrays.stream(binValues).mapToInt(String::length).max().getAsInt();
        maxLength += 2;

        String[] expectedValues = toPrintable(refHistogram);
        int maxExpectedLength = Arrays.stream(expectedValues).mapToInt(String::length).max().getAsInt();
        // Value columns are at least 10 wide so the "Baseline" and "Actual" headers fit;
        // four-decimal values such as "0.2500" (6 chars) are padded out to 10.
        maxExpectedLength = Math.max(10, maxExpectedLength);

        String[] actualValues = toPrintable(comHistogram);
        int maxActualLength = Arrays.stream(actualValues).mapToInt(String::length).max().getAsInt();
        maxActualLength = Math.max(10, maxActualLength);

        fill(sb, 0, maxLength);
        sb.append("Baseline");
        fill(sb, 8, maxExpectedLength);
        sb.append("Actual");
        fill(sb, 6, maxActualLength);
        sb.append(System.lineSeparator());

        for (int i = 0; i < binValues.length; i++) {
            String binName = binValues[i];
            String expected = expectedValues[i];
            String actual = actualValues[i];
            sb.append(binName);
            fill(sb, binName.length(), maxLength);
            sb.append(expected);
            fill(sb, expected.length(), maxExpectedLength);
            sb.append(actual);
            fill(sb, actual.length(), maxActualLength);
            sb.append(System.lineSeparator());
        }

        return sb.toString();
    }

    /**
     * Appends total minus filled spaces, and nothing when filled already reaches total, so an
     * over-long cell just pushes later columns right.
     */
    private void fill(StringBuilder sb, int filled, int total) {
        for (int i = 0; i < total - filled; i++) {
            sb.append(" ");
        }
    }

    private String[] toPrintable(double[] values) {
        String[] result = new String[values.length];

        for (int i = 0; i < values.length; i++) {
            result[i] = String.format("%.4f", values[i]);
        }
        return result;
    }

}
