package com.dorralin.mlops.stats;

/**
 * One bucket of a CentroidHistogram: the mean of the values it holds and how many there are.
 */
public class CentroidBucket {
    private final double centroid;
    private final int count;

    public CentroidBucket(double centroid, int count) {
        this.centroid = centroid;
        this.count = count;
    }

    public double getCentroid() {
        return centroid;
    }

    public int getCount() {
        return count;
    }
}
