package com.dorralin.mlops.stats;

import java.util.HashMap;
import java.util.Map;

/**
 * Running counts of a category or text feature. textWordCount is null for a plain category
 * feature and holds the number of counted tokens for a text feature.
 */
public class CategoricalAggregate {
    public Integer count;
    public Integer missingCount;
    public Integer textWordCount;
    public Map<String, Integer> categoryCounts = new HashMap<>();

    /**
     * Adds the other aggregate's counts into this one.
     *
     * @return this aggregate
     */
    public CategoricalAggregate merge(CategoricalAggregate other) {
        count += other.count;
        missingCount += other.missingCount;
        if (other.textWordCount != null) {
            textWordCount = textWordCount == null ? other.textWordCount : textWordCount + other.textWordCount;
        }
        other.categoryCounts.forEach((category, categoryCount) -> categoryCounts.merge(category, categoryCount, Integer::sum));
        return this;
    }
}
