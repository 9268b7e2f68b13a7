/*
 * Per-feature type flags bound from JSON; HistogramIO reads seven of them plus conversion to
 * choose a FeatureType.
 */
package com.dorralin.mlops.stats.io;

class Types {
    Object conversion;
    Boolean category;
    Boolean countdict;

    Boolean document;

    Boolean image;

    Boolean length;

    Boolean multicategorical;

    Boolean numeric;

    Boolean currency;

    Boolean date;

    Boolean percentage;

    Boolean text;

    Boolean nastring;
}
