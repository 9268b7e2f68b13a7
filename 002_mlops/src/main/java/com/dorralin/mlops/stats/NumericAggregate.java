package com.dorralin.mlops.stats;

/**
 * Running statistics of a numeric feature or prediction class. count holds the present values and
 * missingCount the missing ones; min and max are NaN while no value has been seen.
 */
public class NumericAggregate {
    public Integer count;
    public Integer missingCount;
    public Double min;
    public Double max;
    public Double sum;
    public Double sumOfSquares;
    public CentroidHistogram histogram;

    /**
     * Adds the other aggregate into this one. A NaN min or max on either side is skipped.
     *
     * @return this aggregate
     */
    public NumericAggregate merge(NumericAggregate other) {
        count += other.count;
        missingCount += other.missingCount;
        min = Double.isNaN(min) ? other.min : Double.isNaN(other.min) ? min : Math.min(min, other.min);
        max = Double.isNaN(max) ? other.max : Double.isNaN(other.max) ? max : Math.max(max, other.max);
        sum += other.sum;
        sumOfSquares += other.sumOfSquares;
        histogram.merge(other.histogram);
        return this;
    }
}
