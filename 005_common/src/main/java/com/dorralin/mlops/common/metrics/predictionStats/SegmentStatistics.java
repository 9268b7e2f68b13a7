/*
 * Holds per-segment statistics and validates them and converts them to JSON. Each segment has a
 * name and a list of attribute values, and each value carries its own feature and prediction
 * statistics. Entries are checked on the way in: addSegmentStat and addSegmentAttributeStatistics
 * log and drop any entry whose isValid returns a message, and the Gson deserializer feeds every
 * parsed entry through addSegmentStat. isValid walks the same tree top down and returns the first
 * error message it finds, or null when all levels pass. Both serializers write the segment list as
 * a bare JSON array rather than an object with a segments field.
 */
package com.dorralin.mlops.common.metrics.predictionStats;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.beans.Transient;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SegmentStatistics implements StatisticsValidator {

    private static final Logger logger = LoggerFactory.getLogger(SegmentStatistics.class);
    /**
     * Upper bound checked by isValid. addSegmentStat does not refuse extra entries, so the list
     * can exceed this until it is validated.
     */
    public static final int MAX_SEGMENT_STATISTICS = 10;

    /**
     * Stays null until the first add, and both serializers treat null like an empty list.
     */
    private List<SegmentStat> segments;

    public void addSegmentStat(SegmentStat segmentStat) {
        // The list is created before validation, so after one rejected add it is empty rather than
        // null; isEmpty reports both cases the same way.
        if (segments == null) {
            segments = new ArrayList<>();
        }

        // segmentStat must be non-null, since its isValid is called directly.
        String validationError = segmentStat.isValid();
        if (validationError != null) {
            logger.warn("Invalid segment statistics for the segment '" + segmentStat.getName() + "': '" + validationError + "' not adding it for reporting");
            return;
        }
        segments.add(segmentStat);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SegmentStatistics that = (SegmentStatistics) o;
        return Objects.equals(segments, that.segments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(segments);
    }

    @Override
    public String isValid() {
        // The size limit is checked first, so 11 segments fail with a message naming 10 and 11
        // even when every segment is valid.
        if (segments != null && segments.size() > MAX_SEGMENT_STATISTICS) {
            return "API currently supports posting only " + MAX_SEGMENT_STATISTICS + " number of segment statistics, " +
                    "input has " + segments.size() + " total segment statistics";
        }

        if (isEmpty()) {
            return "Empty segment statistics";
        }
        // Segments are checked in order and only the first failure is reported, prefixed with its
        // index and name. For example, a bad third segment gives "Index: 2 ...".
        for (int i = 0; i < segments.size(); i++) {
            SegmentStat segmentStat = segments.get(i);
            String validationError = segmentStat.isValid();
            if (validationError != null) {
                return "Index: " + i + " Segment: '" + segmentStat.getName() + "' " + validationError;
            }
        }
        return null;
    }

    public List<SegmentStat> getSegments() {
        return segments;
    }

    public boolean isEmpty() {
        return segments == null || segments.isEmpty();
    }

    public static class SegmentStatisticsSerializer implements JsonSerializer {
        @Override
        public JsonElement serialize(Object segmentStatsObj, Type type, JsonSerializationContext jsonSerializationContext) {
            if (!(segmentStatsObj instanceof SegmentStatistics)) {
                logger.warn("Received instance of type " + segmentStatsObj.getClass() + " to serialize instead of SegmentStatistics, ignoring it");
                return null;
            }
            SegmentStatistics segmentStatistics = (SegmentStatistics) segmentStatsObj;
            JsonArray segmentStatList = new JsonArray();
            // Gson reflects over each SegmentStat and its attribute entries. Nested
            // FeatureStatistics and PredictionStatistics values use the adapters registered on the
            // same builder.
            for (SegmentStat segmentStat : segmentStatistics.isEmpty() ? new ArrayList<SegmentStat>() : segmentStatistics.segments) {
                segmentStatList.add(jsonSerializationContext.serialize(segmentStat));
            }
            return segmentStatList;
        }
    }

    public static class SegmentStatisticsJacksonSerializer extends StdSerializer<SegmentStatistics> {

        public SegmentStatisticsJacksonSerializer(Class<SegmentStatistics> t) {
            super(t);
        }

        public SegmentStatisticsJacksonSerializer() {
            this(null);
        }

        @Override
        public void serialize(SegmentStatistics segmentStatistics,
                              JsonGenerator jsonGenerator,
                              SerializerProvider serializerProvider)
                throws IOException {
            jsonGenerator.writeStartArray();
            for (SegmentStat segmentStat : segmentStatistics.isEmpty() ? new ArrayList<SegmentStat>() : segmentStatistics.segments) {
                // writeObject hands each SegmentStat to the generator's codec, so nested
                // statistics use the serializers registered on the mapper's module.
                jsonGenerator.writeObject(segmentStat);
            }
            jsonGenerator.writeEndArray();
        }
    }

    public static class SegmentStatisticsDeserializer implements JsonDeserializer {
        @Override
        public Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            // A non-array element makes getAsJsonArray throw IllegalStateException. An empty array
            // yields an object whose list is still null.
            SegmentStatistics segmentStatistics = new SegmentStatistics();
            JsonArray jsonSegmentStatList = jsonElement.getAsJsonArray();
            for (JsonElement jsonSegmentStat : jsonSegmentStatList) {
                // Going through addSegmentStat means invalid entries are logged and dropped, so
                // the result may hold fewer segments than the JSON array.
                segmentStatistics.addSegmentStat(
                        (SegmentStatistics.SegmentStat) jsonDeserializationContext.deserialize(
                                jsonSegmentStat, SegmentStatistics.SegmentStat.class));
            }
            return segmentStatistics;
        }
    }


    public static class SegmentStat {
        /**
         * Limit on attribute entries per segment, enforced only by isValid.
         */
        public static final int MAX_SEGMENT_ATTRIBUTE_STATISTICS = 10000;
        public String name;
        public List<SegmentAttributeStats> data;

        public SegmentStat(String name, List<SegmentAttributeStats> data) {
            this.name = name;
            this.data = data;
        }

        public String getName() {
            return name;
        }

        public List<SegmentAttributeStats> getData() {
            return data;
        }

        /**
         * Starts with an empty list, which addSegmentAttributeStatistics needs in order to append.
         * The two-argument constructor keeps the given list as is.
         */
        public SegmentStat(String segmentName) {
            name = segmentName;
            data = new ArrayList<>();
        }

        /**
         * A rejected entry is logged by its value and skipped, leaving the list unchanged.
         */
        public void addSegmentAttributeStatistics(SegmentAttributeStats segmentAttributeStats) {
            String validationError = segmentAttributeStats.isValid();
            if (validationError != null) {
                logger.warn("Invalid segment attribute statistics for the segment attribute'" + segmentAttributeStats.getValue() + "': '" + validationError + "' not adding it for reporting");
                return;
            }
            data.add(segmentAttributeStats);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SegmentStat that = (SegmentStat) o;
            // Name and data are compared by value, so two segments built from equal attribute
            // entries in the same order are equal.
            return name.equals(that.name) && data.equals(that.data);
        }

        @Transient
        public boolean isEmpty() {
            return data == null || data.isEmpty();
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, data);
        }

        /**
         * Checks run in the order name, emptiness, size, then each attribute entry, and the first
         * failure is returned. For instance, a named segment with no entries gets the emptiness
         * message.
         */
        public String isValid() {
            if (name == null || name.isEmpty()) {
                return "Segment name is null or empty string";
            }
            if (data == null || data.isEmpty()) {
                return "Empty segment attribute statistics";
            }

            if (data.size() > MAX_SEGMENT_ATTRIBUTE_STATISTICS) {
                return "API currently supports posting only " + MAX_SEGMENT_ATTRIBUTE_STATISTICS + " number of segment " +
                        "attribute statistics, input has " + data.size() + " total segment attribute statistics";
            }

            // Attribute errors are prefixed with the entry's index and value. The segment-level
            // check in SegmentStatistics.isValid then adds the segment's own index and name in
            // front.
            for (int i = 0; i < data.size(); i++) {
                SegmentAttributeStats segmentAttributeStats = data.get(i);
                String validationError = segmentAttributeStats.isValid();
                if (validationError != null) {
                    return "Index: "+i+" Segment Attribute: '" + segmentAttributeStats.getValue() + "' " + validationError;
                }
            }
            return null;
        }
    }

    public static class SegmentAttributeStats {
        /**
         * Identifies the attribute within its segment and must be non-empty for isValid to pass.
         */
        public String value;
        private FeatureStatistics features;
        private PredictionStatistics predictions;

        public SegmentAttributeStats(String value, FeatureStatistics features, PredictionStatistics predictions) {
            this.value = value;
            this.features = features;
            this.predictions = predictions;
        }

        public String getValue() {
            return value;
        }

        public FeatureStatistics getFeatures() {
            return features;
        }

        public PredictionStatistics getPredictions() {
            return predictions;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SegmentAttributeStats that = (SegmentAttributeStats) o;
            return value.equals(that.value) && Objects.equals(features, that.features) &&
                    Objects.equals(predictions, that.predictions);
        }

        @Override
        public int hashCode() {
            return Objects.hash(value, features, predictions);
        }

        public String isValid() {
            if (value == null || value.isEmpty()) {
                return "Segment attribute value is null or empty string";
            }

            // An entry needs at least one source: non-empty features or any predictions object.
            // Empty features with null predictions fail here, while empty features with
            // predictions go on to the predictions check.
            if ((features == null || features.isEmpty()) && predictions == null) {
                return "Both feature and prediction statistics missing for segment attribute " + value;
            }

            // Features are validated only when non-empty, so empty features never produce a
            // features error.
            if (features!=null && !features.isEmpty()) {
                String validationError = features.isValid();
                if (validationError != null) {
                    return validationError;
                }
            }
            // The predictions result is returned as is, so null here means the entry is valid.
            if (predictions != null) {
                return predictions.isValid();
            }
            return null;
        }
    }
}
