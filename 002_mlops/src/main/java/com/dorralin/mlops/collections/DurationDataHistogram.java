/*
 * Keeps the values of rows whose arrival times, taken from Instant.now, lie within duration of the
 * newest row. A timestamp is recorded before the base push so that preprocess sees the newest
 * time. Each column then drops one oldest value for every timestamp outside the window, and the
 * timestamp list itself is trimmed afterwards.
 */
package com.dorralin.mlops.collections;

import com.dorralin.mlops.stats.FeatureDescriptor;
import com.dorralin.mlops.stats.StatsAggregator;

import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class DurationDataHistogram extends BaseHistogram implements DataHistogram {

    /**
     * Holds one arrival time per pushed row, oldest first. It is trimmed only after all columns
     * are preprocessed, so every column starts from the same oldest time.
     */
    private final LinkedList<Instant> timestamps = new LinkedList<>();
    private final Duration duration;

    DurationDataHistogram(List<FeatureDescriptor> featureList, Duration duration, int histogramBinCount, int distinctCategoryCount)  {
        super(featureList, histogramBinCount, distinctCategoryCount);
        this.duration = duration;
    }

    @Override
    public void push(Map<String, ?> inputRow, Map<String, Double> prediction) {
        this.timestamps.add(Instant.now());
        super.push(inputRow, prediction);

        while (Duration.between(this.timestamps.getFirst(), this.timestamps.getLast()).compareTo(duration) > 0) {
            this.timestamps.removeFirst();
        }
    }

    @Override
    public void push(List<Map<String, ?>> inputRows, List<Map<String, Double>> predictions) {
        super.push(inputRows, predictions);
    }


    @Override
    public StatsAggregator get() {
        return super.get();
    }

    @Override
    protected <T> List<T> initialize() {
        return new LinkedList<>();
    }

    @Override
    protected <T> void preprocess(List<T> data) {
        Instant end = timestamps.getLast();
        Iterator<Instant> timestampsIterator = timestamps.iterator();
        Instant start = timestampsIterator.next();

        // Walks the timestamps from the oldest and removes one value for each timestamp more than
        // duration before the newest. Example: with a 10 s window and rows at 0 s, 5 s and 12 s,
        // the 0 s value is dropped (12 > 10) and the walk stops at 5 s (7 ≤ 10).
        while (Duration.between(start, end).compareTo(duration) > 0) {
            ((LinkedList<T>)data).removeFirst();
            start = timestampsIterator.next();
        }
    }

}
