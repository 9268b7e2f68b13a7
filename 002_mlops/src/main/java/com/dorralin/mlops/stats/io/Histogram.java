/*
 * Gson binding for one feature's JSON entry: declared type, type flags, category counts,
 * statistics and importance.
 */
package com.dorralin.mlops.stats.io;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

class Histogram {
    String dtype;
    Eda eda;

    @SerializedName("category_counts")
    HashMap<String, Integer> categoryCounts;

    Aggregation aggregation;
    Double importance;
}
