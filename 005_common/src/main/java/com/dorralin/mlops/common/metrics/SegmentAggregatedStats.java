package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.stats.CategoricalAggregate;
import com.dorralin.mlops.stats.NumericAggregate;
import com.dorralin.mlops.stats.SegmentAggregate;
import com.dorralin.mlops.stats.StatsAggregator;

import java.util.Map;

/**
 * The segment part of AggregatedStats: one SegmentAggregate per segment attribute, each holding a
 * StatsAggregator per segment value. merge() folds other instances into this one.
 */
public class SegmentAggregatedStats {

    private final Map<String, SegmentAggregate> segmentAggregateMap;

    public SegmentAggregatedStats(Map<String, SegmentAggregate> segmentAggregateMap) {
        this.segmentAggregateMap = segmentAggregateMap;
    }

    public Map<String, SegmentAggregate> getSegmentAggregateMap() {
        return segmentAggregateMap;
    }

    public boolean isEmpty() {
        return segmentAggregateMap == null || segmentAggregateMap.isEmpty();
    }

    /**
     * Per attribute and segment value, the incoming aggregates are combined with the existing
     * ones, or adopted by reference if new.
     */
    public void merge(SegmentAggregatedStats other) {
        if (other.segmentAggregateMap == null) {
            return;
        }
        other.segmentAggregateMap.forEach((attribute, otherSegment) -> {
            SegmentAggregate segment = segmentAggregateMap.putIfAbsent(attribute, otherSegment);
            if (segment == null) {
                return;
            }
            otherSegment.getSegmentValueAggregateMap().forEach((value, otherAggregator) -> {
                StatsAggregator aggregator = segment.getSegmentValueAggregateMap().putIfAbsent(value, otherAggregator);
                if (aggregator != null) {
                    otherAggregator.getFeaturesNumericAggregates().forEach((name, aggregate) ->
                            aggregator.getFeaturesNumericAggregates().merge(name, aggregate, NumericAggregate::merge));
                    otherAggregator.getFeaturesCategoricalAggregates().forEach((name, aggregate) ->
                            aggregator.getFeaturesCategoricalAggregates().merge(name, aggregate, CategoricalAggregate::merge));
                    otherAggregator.getPredictionsAggregates().forEach((name, aggregate) ->
                            aggregator.getPredictionsAggregates().merge(name, aggregate, NumericAggregate::merge));
                }
            });
        });
    }
}
