/*
 * Gson binding for one feature's summary statistics, mapping snake_case JSON keys to fields; the
 * boxed fields stay null when a key is absent.
 */
package com.dorralin.mlops.stats.io;

import com.google.gson.annotations.SerializedName;

class Aggregation {
    @SerializedName("missing_count")
    Integer missingCount;

    @SerializedName("value_count")
    Integer valueCount;

    @SerializedName("text_words_count")
    Integer textWordsCount;

    /**
     * Min, max, sum and sum of squares are copied directly into NumericAggregate by HistogramIO.
     */
    @SerializedName("value_min")
    Double valueMin;

    @SerializedName("value_max")
    Double valueMax;

    @SerializedName("value_sum")
    Double valueSum;

    @SerializedName("value_sum_of_squares")
    Double valueSumOfSquares;

    // [[centroid,count],[centroid,count]]
    @SerializedName("value_bh_tt_histogram")
    double[][] valueBhTtHistogram;

    @SerializedName("value_histogram")
    int[] valueHistogram;
}
