/*
 * Accumulates running summary statistics over batches of feature and prediction columns, merging
 * each batch into aggregates held per name in four maps. The public aggregate call validates input
 * and fills in default limits, then has TypeConversion turn typed features into doubles. It then
 * folds in predictions, features and, optionally, per-segment breakdowns, in that order.
 * Numeric-like features get counts, extremes, sums and a centroid histogram; categories and text
 * get per-value or per-token counts, capped to the most frequent entries. Because results merge
 * into existing entries, the instance carries state across calls, and the getters hand out the
 * live maps.
 */
package com.dorralin.mlops.stats;

import com.dorralin.mlops.stats.exceptions.StatsAggregationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.Row;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;

public class StatsAggregator {
    /**
     * Types besides NUMERIC that go down the numeric path, since TypeConversion or
     * parseStringToDouble turns their values (lengths, percentages, amounts, dates,
     * "true"/"false") into doubles.
     */
    private static Set<FeatureType> NUMERIC_TYPES = new HashSet<FeatureType>(
            Arrays.asList(FeatureType.LENGTH, FeatureType.PERCENTAGE, FeatureType.CURRENCY,FeatureType.DATE, FeatureType.BOOLEAN)
    );

    /**
     * Matched exactly and case-sensitively against raw values in the string and text paths; a
     * match is replaced by the empty string, which the string columns count as missing.
     */
    private static final Set<String> STRING_MISSING_VALUES =
            new HashSet<>(Arrays.asList(
                    "null", "na", "n/a",
                    "#N/A", "N/A", "?", ".", "Inf", "INF", "inf", "-inf",
                    "-Inf", "-INF", "-1.#IND", "1.#QNAN", "1.#IND",
                    "-1.#QNAN", "#N/A N/A", "NA", "#NA", "NULL", "NaN", "nan", " ", "None"));
    private static Logger logger = LoggerFactory.getLogger(StatsAggregator.class);

    private Map<String, NumericAggregate> featuresNumericAggregates;
    private Map<String, CategoricalAggregate> featuresCategoricalAggregates;
    private Map<String, NumericAggregate> predictionsAggregatesMap;
    private Map<String, SegmentAggregate> segmentAggregateMap;
    private List<FeatureDescriptor> descriptors;

    public StatsAggregator() {
        // The predictions map is a LinkedHashMap so that getPredictionClassNamesList reports class
        // names in the order they were first aggregated.
        this(new HashMap<>(), new HashMap<>(), new LinkedHashMap<>(), new HashMap<>(), new ArrayList<>());
    }

    /**
     * Maps are kept as passed rather than copied, so aggregates supplied here are what later
     * aggregate calls merge into.
     */
    public StatsAggregator(Map<String, NumericAggregate> featuresNumericAggregates, Map<String, CategoricalAggregate> featuresCategoricalAggregates, Map<String, NumericAggregate> predictionsAggregatesMap, Map<String, SegmentAggregate> segmentAggregateMap, List<FeatureDescriptor> descriptors) {
        this.featuresNumericAggregates = featuresNumericAggregates;
        this.featuresCategoricalAggregates = featuresCategoricalAggregates;
        this.predictionsAggregatesMap = predictionsAggregatesMap;
        this.segmentAggregateMap = segmentAggregateMap;
        this.descriptors = descriptors;
    }

    public List<FeatureDescriptor> getDescriptors() {
        return descriptors;
    }

    /**
     * Returns a fresh list of the class names, in the prediction map's iteration order.
     */
    public List<String> getPredictionClassNamesList() { return new ArrayList<>(predictionsAggregatesMap.keySet()); }

    private NumericAggregate aggregateNumericalFeature(List<Double> values, int histogramBinCount) {
        DoubleColumn column = DoubleColumn.create("value", values);
        return aggregateNumericalFeature(column, histogramBinCount);
    }

    /**
     * Missing entries (NaN) are counted apart and excluded from count, so for [1.0, NaN, 3.0]
     * missingCount is 1 and count is 2; the remaining statistics come from the Tablesaw column.
     */
    private NumericAggregate aggregateNumericalFeature(DoubleColumn column, int histogramBinCount) {
        NumericAggregate ng = new NumericAggregate();

        ng.missingCount = column.countMissing();
        ng.count = column.size() - ng.missingCount;
        ng.max = column.max();
        ng.sumOfSquares = column.sumOfSquares();
        ng.min = column.min();
        ng.sum = column.sum();


        ng.histogram = new CentroidHistogram(histogramBinCount);
        // Only non-NaN values reach the histogram, so missing values never occupy a bin.
        ng.histogram.push(column.filter((Double x) -> !Double.isNaN(x)));

        return ng;
    }

    private CategoricalAggregate aggregateCategoricalFeature(List<String> values) {
        StringColumn column = StringColumn.create("category", values);
        return aggregateCategoricalFeature(column);
    }

    /**
     * An empty string is Tablesaw's missing marker for string columns, so blanks count toward
     * missingCount and are filtered out before counting. For example, ["a", "", "a", "b"] gives
     * missingCount 1, count 3 and counts {a=2, b=1}.
     */
    private CategoricalAggregate aggregateCategoricalFeature(StringColumn column) {
        CategoricalAggregate cg = new CategoricalAggregate();

        cg.missingCount = column.countMissing();
        cg.count = column.size() - cg.missingCount;
        cg.textWordCount = null;

	    // Blanks removed so that no empty category shows up in categoryCounts.
	    StringColumn filtered = (StringColumn) column.filter(x -> !x.isEmpty());
	    Table countByCategory = filtered.countByCategory();

		 for (Row row : countByCategory) {
			String category = row.getString("Category");

			int count = row.getInt("Count");

			cg.categoryCounts.put(category, count);
		 }

        return cg;
    }

    /**
     * Builds token counts for free text: null and missing markers become empty, digits are
     * stripped and the text is lowercased. A value made only of digits therefore becomes empty and
     * counts as missing.
     */
    private CategoricalAggregate aggregateTextStatsFeature(List<Object> objList, FeatureType featureType) {
        List<String> stringList =  objList.stream().map(e -> (e == null || STRING_MISSING_VALUES.contains(e)) ? "" : e)
                .map(String::valueOf)
                .map(s -> s.replaceAll("\\d","").toLowerCase())
                .collect(Collectors.toList());

        StringColumn featureCount = StringColumn.create("category", stringList);

        CategoricalAggregate cg = new CategoricalAggregate();

        cg.missingCount = featureCount.countMissing();
        cg.count = featureCount.size() - cg.missingCount;

        StringColumn words = StringColumn.create("category");

        // Each value adds every distinct token at most once, so a count is the number of values
        // containing that token. For example, "The cat, the Cat2" becomes "the cat, the cat",
        // splits into [the, cat, the, cat] and adds the=1 and cat=1.
        stringList.forEach(sentence -> {
            List<String> splitStr;
            if (featureType == FeatureType.TEXT_WORDS){
                splitStr = Arrays.asList(sentence.split("\\W+"));
            } else {
                // TEXT_CHARS splits into single characters; an empty value yields one empty token,
                // which is dropped at the filter below.
                splitStr = Arrays.asList(sentence.split(""));
            }
            Set<String> uniqueWords = new HashSet<>(splitStr);
            words.addAll(new ArrayList<>(uniqueWords));
        });

        StringColumn filtered = (StringColumn) words.filter(x ->!x.isEmpty());

        Table countByCategory = filtered.countByCategory();

        // The total number of non-empty tokens added across all values, after each value's tokens
        // were made distinct.
        cg.textWordCount = filtered.size() - filtered.countMissing();

        for (Row row : countByCategory) {
            String category = row.getString("Category");
            int count = row.getInt("Count");
            cg.categoryCounts.put(category, count);
        }
        return cg;
    }

    /**
     * Each class's list is summarised alone and then merged into any aggregate kept from earlier
     * calls under the same class name.
     */
    protected void aggregatePredictions(Map<String, List<Double>> predictionsMap, int histogramBinCount) {
        predictionsMap.forEach((className, predictions) -> {
            NumericAggregate aggregate = aggregateNumericalFeature(predictions, histogramBinCount);
            NumericAggregate current = predictionsAggregatesMap.get(className);
            NumericAggregate insert = current != null ? current.merge(aggregate) : aggregate;
            predictionsAggregatesMap.put(className, insert);
        });
    }

    /**
     * Dispatches each described feature by type. Features missing from the converted map are
     * skipped, and that includes CURRENCY and DATE features without a format, which TypeConversion
     * leaves out. Types not handled here are only logged.
     */
    protected void aggregateFeatures(Map<String, List<Object>> features,
                                          List<FeatureDescriptor> featureTypes, int histogramBinCount,
                                          int distinctCategoryCount) {

        if (features == null || featureTypes == null) return;
        for (FeatureDescriptor featureDesc : featureTypes) {
            String featureName = featureDesc.getName();
            FeatureType featureType = featureDesc.getFeatureType();
	        logger.debug("Iterating over: " + featureName + " of type: " + featureType);
            List<Object> objList = features.get(featureName);

            if (objList == null || objList.isEmpty()){
                logger.debug("Skipping feature: " + featureName + " not in data");
                continue;
            }
            // NUMERIC and the types in NUMERIC_TYPES all share the double histogram path.
            if (featureType == FeatureType.NUMERIC || NUMERIC_TYPES.contains(featureType)) {
                List<Double> doubleList =  convertToListOfDouble(objList);
                updateNumericAggregate(featureName, aggregateNumericalFeature(doubleList, histogramBinCount));
            } else if (featureType == FeatureType.CATEGORY) {
                List<String> stringList = convertToListOfString(objList);
                updateCategoricalAggregate(featureName, aggregateCategoricalFeature(stringList), distinctCategoryCount);
            } else if (featureType == FeatureType.TEXT_WORDS || featureType == FeatureType.TEXT_CHARS) {
                updateCategoricalAggregate(featureName, aggregateTextStatsFeature(objList, featureType), distinctCategoryCount);

            } else {
                logger.warn("Aggregation not implemented for " + featureType);
            }
        }

    }

    private void updateNumericAggregate(String featureName, NumericAggregate aggregate) {
        NumericAggregate current = featuresNumericAggregates.get(featureName);
        NumericAggregate insert = current != null ? current.merge(aggregate) : aggregate;
        featuresNumericAggregates.put(featureName, insert);
    }

    /**
     * Merges the new batch into the stored aggregate before trimming. Counts for categories
     * dropped by the trim are therefore lost to later batches.
     */
    private void updateCategoricalAggregate(String featureName, CategoricalAggregate aggregate, int distinctCategoryCount) {
        CategoricalAggregate current = featuresCategoricalAggregates.get(featureName);
        CategoricalAggregate insert = current != null ? current.merge(aggregate) : aggregate;
        // Only the distinctCategoryCount most frequent categories are kept.
        if (insert.categoryCounts.size() > distinctCategoryCount) {
            // Sorts by count descending and breaks ties by name ascending; with {a=5, b=3, c=3,
            // d=1} and a limit of 2, a and b are kept. The collected map is a plain map, so the
            // sorted order is not retained.
            insert.categoryCounts = insert.categoryCounts.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                    .limit(distinctCategoryCount)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
        featuresCategoricalAggregates.put(featureName, insert);

    }

    /**
     * Null values and missing markers become "" so the categorical path counts them as missing;
     * other values are turned into text with String.valueOf.
     */
    private List<String> convertToListOfString(List<Object> objList){
        return objList.stream().map(e -> (e == null || STRING_MISSING_VALUES.contains(e)) ? "" : e)
                .map(String::valueOf)
                .collect(Collectors.toList());
    }


    /**
     * Strings are parsed, numbers are widened, and anything else, null included, becomes NaN and
     * so counts as missing.
     */
    private List<Double> convertToListOfDouble(List<Object> objList)  {
        return objList.stream().map(e -> {
            if (e instanceof String) {
                return parseStringToDouble((String) e);
            } else if (e instanceof Number) {
                return ((Number) e).doubleValue();
            } else {
                return Double.NaN;
            }
        }).collect(Collectors.toList());
    }

    /**
     * Only lowercase "nan" is matched here, while "true"/"false" match in any case and give
     * 1.0/0.0. Text that does not parse, such as "abc", gives NaN instead of throwing.
     */
    private Double parseStringToDouble(String input){
        if (input == null || input.equals("nan")){
            return Double.NaN;
        } else if (input.equalsIgnoreCase("true")){
            return 1D;
        } else if (input.equalsIgnoreCase("false")){
            return 0D;
        }
        try {
            return Double.parseDouble(input);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static <T> T getValueOrDefault(T value, T defaultValue) {
        return value == null ? defaultValue : value;
    }

    /**
     * Same as the full overload with no segment attributes and the default per-attribute segment
     * limit.
     */
    public void aggregate(Map<String, List<Object>> features, List<FeatureDescriptor> featureTypes, Map<String, List<Double> > predictions, Integer histogramBinCount, Integer distinctCategoryCount)  throws StatsAggregationException  {
        aggregate(features, featureTypes, predictions, histogramBinCount, distinctCategoryCount, null, null);
    }

    /**
     * Validation runs before any state changes, so an input that fails leaves all aggregates as
     * they were. A null limit falls back to 100 histogram bins, 10,000 categories or 10,000
     * segment values per attribute.
     */
    public void aggregate(Map<String, List<Object>> features, List<FeatureDescriptor> featureTypes, Map<String, List<Double> > predictions, Integer histogramBinCount, Integer distinctCategoryCount, List<String> segmentAttributes, Integer segmentValuePerAttrCount) throws StatsAggregationException {

        validateInput(features, featureTypes, predictions, histogramBinCount, distinctCategoryCount, segmentAttributes);

        int histBinCount = getValueOrDefault(histogramBinCount, 100);
        int distCatCount = getValueOrDefault(distinctCategoryCount, 10_000);
        int segValPerAttrCount = getValueOrDefault(segmentValuePerAttrCount, 10_000);

        Map<String, List<Object>> convertedFeatures;
        convertedFeatures = TypeConversion.convertFeaturesForAggregation(features, featureTypes);

        if (predictions != null) {
	        logger.debug("Aggregating predictions");
            aggregatePredictions(predictions, histBinCount);
        }

        if (convertedFeatures != null) {
	        logger.debug("Aggregating features");
            aggregateFeatures(convertedFeatures, featureTypes, histBinCount, distCatCount);
        }

        if (segmentAttributes != null) {
            for (String segmentAttribute : segmentAttributes) {

                // Segment values come from the raw features rather than the converted ones, so
                // segments are keyed on the original text. validateInput has already checked that
                // each attribute is present.
                List<String> segmentFeature =  convertToListOfString(features.get(segmentAttribute));

                CategoricalAggregate categoricalAggregate = aggregateCategoricalFeature(segmentFeature);
                SegmentAggregate segmentAggregate =
                        segmentAggregateMap.computeIfAbsent(segmentAttribute, k -> new SegmentAggregate());

                // The attribute's value list, its category counts and the same converted data and
                // limits are passed on for the per-segment aggregation.
                segmentAggregate.aggregate(
                    segmentFeature, categoricalAggregate, convertedFeatures,
                    featureTypes, predictions, histBinCount, distCatCount, segValPerAttrCount);
            }
        }
    }


    /**
     * Rejects inconsistent input by throwing StatsAggregationException. Null limits are accepted
     * here because the caller substitutes defaults.
     */
    private void validateInput(
        Map<String, List<Object>> featureData, List<FeatureDescriptor> featureTypes,
        Map<String, List<Double> > predictions, Integer histogramBinCount,
        Integer distinctCategoryCount, List<String> segmentAttributes
    ) throws StatsAggregationException{
        boolean featuresPresent = featureData != null && !featureData.isEmpty();
        boolean featureTypesPresent = featureTypes != null && !featureTypes.isEmpty();
        boolean predictionsPresent = predictions != null && !predictions.isEmpty();
        boolean segmentAttPresent = segmentAttributes != null && !segmentAttributes.isEmpty();

        int numFeatureRecords = 0;
        int numPredictions = 0;

        if (featuresPresent) {
            // Row counts are taken from the first entry each map yields, and only those two counts
            // are compared; for example, 100 feature rows against 99 predictions is rejected.
            numFeatureRecords = featureData.entrySet().iterator().next().getValue().size();
        }
        if (predictionsPresent) {
            numPredictions = predictions.entrySet().iterator().next().getValue().size();
        }

        if (featuresPresent && predictionsPresent && numFeatureRecords != numPredictions) {
            throw new StatsAggregationException(
                    "Different numbers of rows for features and predictions specified");
        }

        if (predictionsPresent) {
            for (List<Double> predictionList : predictions.values()) {
                // Null predictions are refused because the prediction lists feed straight into the
                // double column.
                if (predictionList.contains(null)) {
                    throw new StatsAggregationException(
                            "Missing values are not permitted in predictions");
                }
            }
        }

        if (featureTypesPresent) {
            if (!featuresPresent) {
                throw new StatsAggregationException(
                        "Features must be specified when FeatureTypes are specified");
            }
            // Collects every absent descriptor name so that one exception reports all of them
            // together.
            List<String> featuresNotPresent = new ArrayList<>();
            for (FeatureDescriptor featureType: featureTypes){
                if(!featureData.containsKey(featureType.getName())) {
                    featuresNotPresent.add(featureType.getName());
                }
            }
            if (!featuresNotPresent.isEmpty()){
                throw new StatsAggregationException(
                        "Feature types '" + String.join(", ", featuresNotPresent) + "' not present in provided dataset");
            }
        }
        if (segmentAttPresent) {
            if (!featuresPresent) {
                throw new StatsAggregationException(
                        "Features must be specified when segment attributes are specified");
            }
            // Each segment attribute must be a key of the raw feature map, because the segment
            // loop reads it from there.
            if (!segmentAttributes.stream().allMatch(featureData::containsKey)){
                throw new StatsAggregationException(
                        "All segment attributes must be specified in features");
            }
        }

        // Zero or negative bin counts are rejected; a null value passes and later defaults to 100.
        if (histogramBinCount != null && histogramBinCount <= 0) {
            throw new StatsAggregationException(
                "If specified, histogram_bin_count must be a positive integer");
        }

        if (distinctCategoryCount != null && distinctCategoryCount <= 0) {
            throw new StatsAggregationException(
                "If specified, distinct_category_count must be a positive integer");
        }

    }

    public Map<String, NumericAggregate> getPredictionsAggregates() { return this.predictionsAggregatesMap; }

    public Map<String, NumericAggregate> getFeaturesNumericAggregates() {
        return featuresNumericAggregates;
    }

    public Map<String, CategoricalAggregate> getFeaturesCategoricalAggregates() {
        return featuresCategoricalAggregates;
    }

    public Map<String, SegmentAggregate> getSegmentAggregateMap() {
        return segmentAggregateMap;
    }
}
