/*
 * Collects per-feature statistics for reporting and checks them against size and content limits.
 * addFeatureStatistic validates each FeatureStat, from its name through missingCount to the
 * numeric or categorical details, and drops with a warning any that fail. isValid re-checks the
 * whole set, including the feature cap, and returns null when all pass or else the first error
 * message. The nested Gson and Jackson serializers write the set as a bare JSON array of features.
 * The Gson deserializer reads that array back, picks numeric or categorical stats for each element
 * and feeds each one through addFeatureStatistic.
 */
package com.dorralin.mlops.common.metrics.predictionStats;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureStatistics implements StatisticsValidator {

    private static final Logger logger = LoggerFactory.getLogger(FeatureStatistics.class);

    /**
     * Upper bound on the number of features isValid accepts: 300 passes, while 301 fails with a
     * message carrying the actual size.
     */
    public static final int PREDICTION_API_POST_MAX_FEATURES = 300;

    /**
     * Stays null until the first addFeatureStatistic call; the serializers write null as an empty
     * array, and isEmpty treats null and empty alike.
     */
    private List<FeatureStat> features;

    public void addFeatureStatistic(FeatureStat featureStat) {
        // The list is created before validation, so even a rejected first feature leaves an empty
        // list rather than null, which matters to equals because a null list and an empty list
        // differ.
        if (features == null) {
            features = new ArrayList<>();
        }
        String error = featureStat.isValid();
        if (error != null) {
            logger.warn("Invalid feature statistics for the feature '" + featureStat.getName() + "': '" + error + "' not adding it for reporting");
            return;
        }
        features.add(featureStat);
    }

    @Override
    public String isValid() {
        // The size cap is checked before emptiness and before the per-feature checks, so an
        // oversized set reports only the count error even if some entries are also invalid.
        if (features != null && features.size() > PREDICTION_API_POST_MAX_FEATURES) {
            return "API currently supports posting only " + PREDICTION_API_POST_MAX_FEATURES + " number of features, input has " + features.size() + " total features";
        }
        if (isEmpty()) {
            return "Empty feature statistics";
        }
        // Entries were checked when added, but FeatureStat fields are public and getFeatures hands
        // out the live list, so they can change later; this loop reports the first failing index,
        // such as "Index: 3 Feature: 'x' ...".
        for (int i = 0; i < features.size(); i++) {
            FeatureStat featureStat = features.get(i);
            String error = featureStat.isValid();
            if (error != null) {
                return "Index: " + i + " Feature: '" + featureStat.getName() + "' " + error;
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return features == null || features.isEmpty();
    }

    /**
     * Returns the internal list itself, or null when nothing was added; changes made through it
     * bypass the validation in addFeatureStatistic.
     */
    public List<FeatureStat> getFeatures() {
        return features;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FeatureStatistics that = (FeatureStatistics) o;
        // Lists compare element by element, so the same features added in a different order make
        // two instances unequal.
        return Objects.equals(features, that.features);
    }

    @Override
    public int hashCode() {
        return Objects.hash(features);
    }

    /**
     * One named feature paired with its stats; both fields are public and mutable, and the Gson
     * deserializer builds it from the name and stats attributes.
     */
    public static class FeatureStat {
        public String name;
        public FeatureStats stats;

        public FeatureStat(String name, FeatureStats stats) {
            this.name = name;
            this.stats = stats;
        }

        public FeatureStats getStats() {
            return stats;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setStats(FeatureStats stats) {
            this.stats = stats;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FeatureStat that = (FeatureStat) o;
            return name.equals(that.name) &&
                    stats.equals(that.stats);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, stats);
        }

        public String isValid() {
            if (name == null || name.isEmpty()) {
                return "Feature name is null or empty string";
            }
            return stats.isValid();
        }
    }

    /**
     * Base for both kinds of stats, holding the missing-value count that each validates; equals
     * uses getClass, so a numeric and a categorical stats object are never equal even with the
     * same missingCount.
     */
    public static abstract class FeatureStats {
        public Long missingCount;

        public FeatureStats(Long missingCount) {
            this.missingCount = missingCount;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FeatureStats that = (FeatureStats) o;
            return missingCount.equals(that.missingCount);
        }

        @Override
        public int hashCode() {
            return Objects.hash(missingCount);
        }

        public String isValid() {
            // Zero is accepted, so a feature with no missing values is valid; only a null or
            // negative count fails.
            if (missingCount == null || missingCount < 0) {
                return "'missingCount' for the feature cannot be null or < 0";
            }
            return null;
        }
    }

    public static class NumericFeatureStats extends FeatureStats {
        public NumericStats numericStats;

        public NumericFeatureStats(Long missingCount, NumericStats numericStats) {
            super(missingCount);
            this.numericStats = numericStats;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            NumericFeatureStats that = (NumericFeatureStats) o;
            return numericStats.equals(that.numericStats);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), numericStats);
        }

        @Override
        public String isValid() {
            // The base check runs first, so a bad missingCount is reported before a missing
            // numericStats, and the final verdict comes from NumericStats.isValid.
            String error = super.isValid();
            if (error != null) {
                return error;
            }
            if (this.numericStats == null) {
                return "'numericStats' for the feature is missing";
            }
            return this.numericStats.isValid();
        }
    }

    public static class CategoricalFeatureStats extends FeatureStats {
        public Long count;
        public Long textWordCount;
        public Categories categories;

        public CategoricalFeatureStats(Long missingCount, Long count, Long textWordCount, Categories categories) {
            super(missingCount);
            this.count = count;
            this.textWordCount = textWordCount;
            this.categories = categories;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            CategoricalFeatureStats that = (CategoricalFeatureStats) o;
            return count.equals(that.count) &&
                    categories.equals(that.categories);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), count, categories);
        }

        @Override
        public String isValid() {
            String error = super.isValid();
            if (error != null) {
                return error;
            }
            // count may be zero; only null or negative values fail, and this check comes before
            // the categories are examined.
            if (count == null || count < 0) {
                return "'count' for the feature cannot be null or < 0";
            }
            return this.categories.isValid();
        }

        /**
         * Parallel lists: values.get(i) is a category label and counts.get(i) is its count, so
         * both lists must have the same length.
         */
        public static class Categories {

            public static final int MAX_CATEGORIES = 500;

            public List<String> values;
            public List<Long> counts;


            public Categories(List<String> values, List<Long> counts) {
                this.values = values;
                this.counts = counts;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                Categories that = (Categories) o;
                return values.equals(that.values) &&
                        counts.equals(that.counts);
            }

            @Override
            public int hashCode() {
                return Objects.hash(values, counts);
            }

            public String isValid() {
                // The checks run from cheapest to costliest: length match, non-empty, the 500 cap,
                // a per-index pass, and uniqueness last, once every label is known to be present.
                if (values.size() != counts.size()) {
                    return "Category values " + values.size() + " are not equal to corresponding count entries: " + counts.size();
                }
                if (values.size() == 0) {
                    return "Empty category values";
                }
                if (values.size() > MAX_CATEGORIES) {
                    return "API currently supports only " + MAX_CATEGORIES  + " number of categories, Input has " + values.size() + " categories";
                }
                // Labels go into a set so duplicates show up as a size gap: for values [a, b, a]
                // with counts [1, 2, 3], the set holds two labels against three values and the
                // check fails.
                Set<String> categoriesSet = new HashSet<>();
                for (int i = 0; i < values.size(); i++) {
                    String value = values.get(i);
                    if (value == null || value.isEmpty()) {
                        return "Index " + i + ": Category value is empty or null";
                    }
                    // A zero count is allowed and only negative ones fail; a null or empty label
                    // at the same index is reported first.
                    if (counts.get(i) < 0) {
                        return "Index " + i + ": Category value count is < 0";
                    }
                    categoriesSet.add(value);
                }
                if (categoriesSet.size() != values.size()) {
                    return "Category values are not unique";
                }
                return null;
            }
        }

    }

    /**
     * Gson adapter that writes a FeatureStatistics as a JSON array whose elements are the
     * FeatureStat objects serialized by the surrounding Gson context.
     */
    public static class FeatureStatisticsSerializer implements JsonSerializer {

        @Override
        public JsonElement serialize(Object featureStatsObj, Type type, JsonSerializationContext jsonSerializationContext) {
            // Any object other than a FeatureStatistics is logged and serialized as null instead
            // of failing.
            if (!(featureStatsObj instanceof FeatureStatistics)) {
                logger.warn("Received instance of type " + featureStatsObj.getClass() + " to serialize instead of FeatureStatistics, ignoring it");
                return null;
            }
            FeatureStatistics featureStatistics = (FeatureStatistics) featureStatsObj;
            JsonArray featureStatList = new JsonArray();
            // An instance that was never populated, with features still null, becomes an empty
            // array [].
            for (FeatureStat featureStat : featureStatistics.features == null ? new ArrayList<FeatureStat>() : featureStatistics.features) {
                featureStatList.add(jsonSerializationContext.serialize(featureStat));
            }
            return featureStatList;
        }
    }

    /**
     * Jackson counterpart that produces the same bare array shape, so output from either library
     * matches what FeatureStatisticsDeserializer reads.
     */
    public static class FeatureStatisticsJacksonSerializer extends StdSerializer<FeatureStatistics> {

        public FeatureStatisticsJacksonSerializer(Class<FeatureStatistics> t) {
            super(t);
        }

        public FeatureStatisticsJacksonSerializer() {
            this(null);
        }

        @Override
        public void serialize(FeatureStatistics featureStatistics, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
            jsonGenerator.writeStartArray();
            for (FeatureStat featureStat : featureStatistics.features == null ? new ArrayList<FeatureStat>() : featureStatistics.features) {
                jsonGenerator.writeObject(featureStat);
            }
            jsonGenerator.writeEndArray();
        }
    }

    /**
     * Reads the array written by the serializers back into a FeatureStatistics; each element must
     * be an object with a name string and a stats object.
     */
    public static class FeatureStatisticsDeserializer implements JsonDeserializer {

        private static final String FEATURE_STAT_NAME_ATTRIBUTE = "name";
        private static final String FEATURE_STAT_STATS_ATTRIBUTE = "stats";
        /**
         * Only the presence of this key inside stats is tested here; its content is left to the
         * Gson context when the categorical type is deserialized.
         */
        private static final String FEATURE_STAT_CATEGORIES_ATTRIBUTE = "categories";

        @Override
        public Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            FeatureStatistics featureStatistics = new FeatureStatistics();
            JsonArray jsonFeatureStatList = jsonElement.getAsJsonArray();
            for (JsonElement jsonStat : jsonFeatureStatList) {
                JsonObject jsonFeatureStat = jsonStat.getAsJsonObject();
                String name = jsonFeatureStat.get(FEATURE_STAT_NAME_ATTRIBUTE).getAsString();
                JsonObject statsObject = jsonFeatureStat.get(FEATURE_STAT_STATS_ATTRIBUTE).getAsJsonObject();
                FeatureStats featureStat;
                // Stats without a categories attribute are numeric
                if (statsObject.get(FEATURE_STAT_CATEGORIES_ATTRIBUTE) == null){
                    featureStat = jsonDeserializationContext.deserialize(statsObject, NumericFeatureStats.class);
                } else {
                    featureStat =  jsonDeserializationContext.deserialize(statsObject, CategoricalFeatureStats.class);
                }
                // Parsed entries go through addFeatureStatistic, so an invalid one is logged and
                // dropped rather than failing the parse; an empty input array leaves features
                // null.
                featureStatistics.addFeatureStatistic(new FeatureStat(name, featureStat));
            }
            return featureStatistics;
        }
    }
}
