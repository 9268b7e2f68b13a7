/*
 * Maps feature names to a FeatureType and an optional format string, and rebuilds
 * FeatureDescriptor objects from those two maps. The two add overloads require a format for DATE
 * and CURRENCY types. toList and subset turn the stored entries into descriptors or into a
 * narrower list.
 */
package com.dorralin.mlops.collections;

import com.dorralin.mlops.stats.FeatureDescriptor;
import com.dorralin.mlops.stats.FeatureType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeatureList {

    private final Map<String, FeatureType> featureTypes = new HashMap<>();
    /**
     * Formats are keyed by feature name; the three-argument add stores the given format for any
     * type, even when it is null.
     */
    private final Map<String, String> coversions = new HashMap<>();

    public FeatureList() {}

    public FeatureList(List<FeatureDescriptor> descriptors) {
        this();
        for (FeatureDescriptor descriptor: descriptors) {
            add(descriptor.getName(), descriptor.getFeatureType(), descriptor.getFormat());
        }
    }

    public boolean contains(String feature) {
        return featureTypes.containsKey(feature);

    }
    public Set<String> getFeatureNames() {
        return featureTypes.keySet();
    }

    /**
     * Rejects DATE and CURRENCY, which must use the overload that takes a format; adding a name
     * again overwrites its type.
     */
    public void add(String featureName, FeatureType type) {
        if (FeatureType.DATE == type || FeatureType.CURRENCY == type) {
           throw new IllegalArgumentException(
                   "Could not add feature [" + featureName + "] as type [" + type + "]. Please provide format.");
        }
        featureTypes.put(featureName, type);
    }

    /**
     * Types other than DATE and CURRENCY go through the two-argument add. DATE and CURRENCY skip
     * its check because a format is supplied here.
     */
    public void add(String featureName, FeatureType type, String format) {
        if (FeatureType.DATE != type && FeatureType.CURRENCY != type) {
           add(featureName, type);
        } else {
           featureTypes.put(featureName, type);
        }
        coversions.put(featureName, format);
    }

    public FeatureType getFeatureType(String featureName) {
        return featureTypes.get(featureName);
    }

    public FeatureDescriptor getFeatureDescription(String featureName) {
        String conversion = coversions.get(featureName);
        FeatureType dtype = featureTypes.get(featureName);
        return new FeatureDescriptor(featureName, dtype, conversion);
    }

    /**
     * The order follows HashMap iteration, not the order in which features were added.
     */
    public List<FeatureDescriptor> toList() {
        List<FeatureDescriptor> result = new ArrayList<>(featureTypes.size());
        for (String featureName : featureTypes.keySet()) {
            result.add(getFeatureDescription(featureName));
        }
        return result;
    }

    /**
     * Builds a new list from the named entries; a name that is not present here gets a null type,
     * because getFeatureType returns null for it.
     */
    public FeatureList subset(Collection<String> features) {
        FeatureList result = new FeatureList();
        for (String featureName : features) {
            String conversion = coversions.get(featureName);
            result.add(featureName, getFeatureType(featureName), conversion);
        }
        return result;
    }
}
