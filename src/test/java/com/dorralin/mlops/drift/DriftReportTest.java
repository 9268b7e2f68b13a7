package com.dorralin.mlops.drift;

import com.dorralin.mlops.drift.metric.DriftMetricType;
import com.dorralin.mlops.drift.metric.FeatureDistribution;
import com.dorralin.mlops.drift.metric.MetricFactory;
import com.dorralin.mlops.stats.FeatureDescriptor;
import com.dorralin.mlops.stats.FeatureType;
import com.dorralin.mlops.stats.StatsAggregator;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DriftReportTest {

    private static final List<FeatureDescriptor> TYPES = Arrays.asList(
            new FeatureDescriptor("x", FeatureType.NUMERIC), new FeatureDescriptor("c", FeatureType.CATEGORY));

    private static StatsAggregator aggregate(int firstX, String... categories) {
        List<Object> x = new ArrayList<>();
        for (int i = firstX; i < firstX + 10; i++) {
            x.add(i);
        }
        StatsAggregator aggregator = new StatsAggregator();
        aggregator.aggregate(Map.of("x", x, "c", Arrays.asList((Object[]) categories)), TYPES, null, null, null);
        return aggregator;
    }

    /** S4: PSI report of a shifted numeric feature and a categorical feature with a new category. */
    @Test
    void computesPsiPerFeatureAndFindsDriftedFeatures() {
        StatsAggregator baseline = aggregate(0, "a", "a", "a", "a", "a", "b", "b", "b", "b", "b");
        StatsAggregator current = aggregate(5, "a", "a", "a", "a", "a", "z", "z", "z", "z", "z");

        DriftReport report = DriftReport.compute(baseline, current, TYPES);

        // x: baseline 0..9 fills the 10 bins once each; current 5..14 fills bins 6..10 once and
        // puts 5 above the baseline max. Bins 1..5: (1/11 - 2/11) ln(1/2); overflow bin: (5/11) ln 6
        assertEquals(5 * (1.0 / 11) * Math.log(2) + (5.0 / 11) * Math.log(6), report.getMetrics().get("x"), 1e-9);
        // c: bins a, b and <OOV>: ref [5, 5, 0], current [5, 0, 5]; two bins of (5/11) ln 6
        assertEquals(2 * (5.0 / 11) * Math.log(6), report.getMetrics().get("c"), 1e-9);
        assertEquals(Arrays.asList("a", "b", "<OOV>"), Arrays.asList(report.getDistribution("c").binValues));
        assertEquals(2, report.getDriftedFeatures().size());
        assertEquals(Collections.emptySet(), report.getDriftedFeatures(0.3, 11));
        assertTrue(report.toString().contains("PSI: "));
    }

    @Test
    void metricsScoreKnownHistogramsAsComputedByHand() {
        FeatureDistribution distribution = new FeatureDistribution("f", FeatureType.NUMERIC, new String[]{"1", "2", "3", "4"},
                new double[]{10, 20, 30, 40}, 100, new double[]{40, 30, 20, 10}, 100);
        // PSI: 2 * (0.3 ln 4 + 0.1 ln 1.5)
        assertEquals(0.9128696382935673, MetricFactory.getMetric(DriftMetricType.PSI).score(distribution), 1e-12);
        assertEquals(0.4564348191467835, MetricFactory.getMetric(DriftMetricType.KL_DIVERGENCE).score(distribution), 1e-12);
        assertEquals(0.33181629170877724, MetricFactory.getMetric(DriftMetricType.HELLINGER).score(distribution), 1e-12);
        assertEquals(0.10644013528622318, MetricFactory.getMetric(DriftMetricType.JS_DIVERGENCE).score(distribution), 1e-12);
        assertEquals(0.4, MetricFactory.getMetric(DriftMetricType.DISSIMILARITY).score(distribution), 1e-12);
        assertThrows(UnsupportedOperationException.class, () -> MetricFactory.getMetric(DriftMetricType.CUSTOM));
    }

    @Test
    void histogramsOfDifferentLengthAreRejected() {
        FeatureDistribution distribution = new FeatureDistribution("f", FeatureType.NUMERIC, new String[]{"1", "2"},
                new double[]{1, 2}, 3, new double[]{1, 2, 3}, 6);
        assertThrows(IllegalArgumentException.class, () -> MetricFactory.getMetric(DriftMetricType.PSI).score(distribution));
    }
}
