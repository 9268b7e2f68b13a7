/*
 * Rewrites feature value lists into doubles before aggregation, driven by each descriptor's type
 * and format string. convertFeaturesForAggregation walks the descriptors, rejects invalid ones,
 * and routes percentages, lengths, currencies and dates to their converters; other types are
 * copied through unchanged. Date formats written with % tokens are first translated into
 * DateTimeFormatter patterns. Values that cannot be parsed become NaN, so the aggregator counts
 * them as missing.
 */
package com.dorralin.mlops.stats;

import com.dorralin.mlops.stats.exceptions.StatsAggregationException;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TypeConversion {

	 /**
	  * Converts between unix and java date formatting.
	  *
	  * @param unixFormat
	  * @return an converted format string
	  */
	 public static String convertFormatDateUnixToJava(String unixFormat) {

		 // If the input is empty, the result is the empty string.
		 String javaFormat = "";
		 String pattern = unixFormat;
		 // HashMap iteration order is unspecified, but no replacement text contains any key, so
		 // the order does not change the result. For example, "%Y-%m-%dT%H:%M:%S" becomes
		 // "yyyy-MM-dd'T'HH:mm:ss".
		 Map<String, String> replaceMap = new HashMap<String, String>(){{
			  put("%Y","yyyy");
			  put("%y","yy");
			  put("%m","MM");
			  put("%d","dd");
			  put("%H","HH");
			  put("%M","mm");
			  put("%S","ss");
			  put("%f","SSSSSS");
			  put("T","'T'");
			  put("%p", "a");
			  put("Z", "XXX");
			  put("%I", "hh");
		 }};

		 // Each replacement is applied to the output of the previous one, so all tokens end up
		 // translated.
		 for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
			  javaFormat = pattern.replace(entry.getKey(), entry.getValue());
			  pattern = javaFormat;
		 }
		 return javaFormat;
	 }

	 /**
	  * Convert a map of `feature name` -> `feature values` for doubles (length, percent_double, and currency)
	  * and datetime (dates) to double representation.
	  *
	  * @param features A map of feature name to feature values.
	  * @param featureTypes A list of feature descriptors provided by the user
	  * @return a map of `feature name` -> `feature values` with updated type conversions when appropriate.
	  */
	 public static Map<String, List<Object>> convertFeaturesForAggregation(Map<String, List<Object>> features, List<FeatureDescriptor> featureTypes) throws StatsAggregationException {

		 // Null input is handed back unchanged, and the aggregator then skips feature aggregation.
		 if (features == null || featureTypes == null) return features;

		 Map<String, List<Object>> featuresOutput = new HashMap<>();
		 for (FeatureDescriptor featureDesc : featureTypes) {
			  // A single invalid descriptor aborts the whole conversion.
			  if (!featureDesc.valid()) throw new StatsAggregationException("Invalid feature type provided: " + featureDesc);

			  String featureName = featureDesc.getName();
			  FeatureType featureType = featureDesc.getFeatureType();
			  String format = featureDesc.getFormat();
			  List<Object> feature = features.get(featureName);
			  // Only features that are both described and present end up in the output map.
			  if (feature == null) continue;
			  switch (featureType) {
					case PERCENTAGE:
						 featuresOutput.put(featureName, convertPercentages(feature, format));
						 break;
					case LENGTH:
						 featuresOutput.put(featureName, convertLength(feature, format));
						 break;
					case CURRENCY:
						 // Without a format, a currency feature is left out of the output, so the
						 // aggregator skips it.
						 if (format != null && !format.isEmpty()){
							  featuresOutput.put(featureName, convertCurrency(feature, format));
						 }
						 break;
					case DATE:
						 if (format != null && !format.isEmpty()){
							  featuresOutput.put(featureName, convertDate(feature, format));
						 }
						 break;
					default:
						 featuresOutput.put(featureName, features.get(featureName));
						 break;
			  }
		 }
		 return featuresOutput;
	 }

	 private static Double parseDoubleOrNan(String number) {
		  try {
				return Double.parseDouble(number);
		  }
		  catch (NumberFormatException e){
				return Double.NaN;
		  }
	 }

	 private static List<Object> convertCurrency(List<Object> feature, String format) {
		  if (format == null || format.isEmpty() ) return null;

		  // The format is split on "__": the second part is the currency symbol and an optional
		  // third part is the cents separator.
		  String[] currencyFormat = format.split("__");
		  String currencySymbol;
		  String centsSeparator;

		  if (currencyFormat.length == 2) {
				currencySymbol = currencyFormat[1];
				centsSeparator = null;
		  }
		  else if (currencyFormat.length == 3) {
				currencySymbol = currencyFormat[1];
				centsSeparator = currencyFormat[2];
		  } else {
				currencySymbol = null;
				centsSeparator = null;
		  }

		  // Each value is converted independently with the symbol and separator resolved above.
		  return feature.stream().map(obj -> convertCurrency(obj, currencySymbol, centsSeparator)).collect(Collectors.toList());

	 }

	 private static Object convertCurrency(Object obj, String currencySymbol, String centsSeparator) {
		  // Numbers pass through as doubles; a null value falls through to the NaN return below.
		  if (obj instanceof Number) return ((Number) obj).doubleValue();
		  String val = (String) obj;

		  if (val == null || val.isEmpty()) return Double.NaN;

		  val = (currencySymbol == null ? val : val.replace(currencySymbol, "")).replace(" ", "");

			// With no cents separator, both "," and "." are stripped, so "1,234.56" becomes
			// 123456.0.
			if (centsSeparator == null){
				 val = val.replace(",", "").replace(".", "");
			}
			else if(centsSeparator.equals(",")) {
				 // With "," as the cents separator, "$1.234,56" with symbol "$" becomes
				 // "1.234,56", then "123456" and finally "1234.56", which parses to 1234.56.
				 val = val.replace(".", "").replace(",", ".");
			}
			else {
				 val = val.replace(",", "");
			}
			return parseDoubleOrNan(val);
	 }

	 /**
	  * Double and Integer values pass through; any other non-String type becomes NaN. Strings that
	  * fail to parse as numbers are read as feet (') and inches (") and converted to inches.
	  */
	 private static List<Object> convertLength(List<Object> feature, String format) {
		  return feature.stream().map(obj -> {
				if (obj instanceof Double) {
					 return obj;
				} else if (obj instanceof Integer) {
					 return (double)((Integer) obj);
				} else if (obj instanceof String) {
					 String objStr = (String) obj;
					String[] splitStr;
					 try {
						  return Double.parseDouble(objStr);
					 } catch (NumberFormatException e) {
						  if (objStr.contains("'") && objStr.contains("\"")) {
								splitStr = objStr.split("'");
								// For example, 5'11" splits into "5" and "11\"", giving 5 * 12 +
								// 11 = 71.
								return parseDoubleOrNan(splitStr[0]) * 12 + parseDoubleOrNan(splitStr[1].replace("\"", "") );
						  } else if (objStr.contains("'")){
								// For example, 6' gives 72.
								return parseDoubleOrNan(objStr.replace("'", "")) * 12;
						  } else {
								return parseDoubleOrNan(objStr.replace("\"", ""));
						  }
					 }
				} else {
					 return Double.NaN;
				}
		  }).collect(Collectors.toList());
	 }

	 private static List<Object> convertDate(List<Object> featureList, String format) {

		  if (format == null || format.isEmpty()) return null;

		  List<Object> convertedList = new ArrayList<>();
		  // A format containing % is treated as strftime-style and translated first.
		  if (format.contains("%")) {
				format = convertFormatDateUnixToJava(format);
		  }

		  for (Object obj : featureList) {
				if (obj instanceof Double) {
					 // In this function, `Double` must be the epoch timestamp
					 convertedList.add(obj);
				} else if (obj instanceof Integer) {
					 // In this function, `Integer` must be the epoch timestamp
					 convertedList.add((double) (int)obj);
				} else if (obj instanceof String) {
					 Double date = convertStringToDate((String) obj, format);
					 convertedList.add(date);
				} else {
					 convertedList.add(Double.NaN);
				}
		  }
		  return convertedList;
	 }

	 /**
	  * Three cases are chosen by the pattern. If it has minutes ("mm") but no year, the string is
	  * read as a time of day. If it has minutes and a year, it is read as a full date-time.
	  * Anything else is read as a date only. The first two cases return UTC epoch seconds; the
	  * date-only case returns a day count, so the units differ.
	  */
	 private static Double convertStringToDate(String dateStr, String format) {

		  LocalDate epoch = LocalDate.ofEpochDay(0);
		  long time;
		  DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
		  try {
				if (!format.contains("yy") && format.contains("mm")) {
					 LocalTime localTime;
					 // Check if hour is missing, if true append at the beginning with the default hour (00)
					 if ((!format.contains("H")) && (!format.contains("h"))){
						  DateTimeFormatter updateFormatter = DateTimeFormatter.ofPattern("HH:" + format);
						  localTime = LocalTime.parse("00:" + dateStr, updateFormatter);
					 }
					 else {
						  localTime = LocalTime.parse(dateStr, formatter);
					 }

					 // Default date when the format has no year
					 LocalDate dateZero = LocalDate.of(1900, 1, 1);
					 LocalDateTime date = LocalDateTime.of(dateZero, localTime);

					 time = date.toEpochSecond(ZoneOffset.UTC);
				}
				else if (format.contains("mm")) {
					 LocalDateTime date = LocalDateTime.parse(dateStr, formatter);
					 time = date.toEpochSecond(ZoneOffset.UTC);
				}
				else {
					 // For example, "1970-01-02" with "yyyy-MM-dd" is 1 day after the epoch, so
					 // the result is 719164.
					 LocalDate date = LocalDate.parse(dateStr, formatter);
					 // Add 719163 which represents days before January 1, 1970
					 time = ChronoUnit.DAYS.between(epoch, date) + 719163;
				}
		  } catch (DateTimeParseException e) {
				return Double.NaN;
		  }

		  return (double) time;
	 }

	 private static List<Object> convertPercentages(List<Object> feature, String format) {
		  return feature.stream().map(obj -> {
				if (obj instanceof Double) {
					 return obj;
				} else if (obj instanceof Integer) {
					 return (double) ((Integer) obj);
				} else if (obj instanceof String) {
					 String str = (String) obj;
					 // Only the "%" sign is removed and the number is not scaled, so "45%" becomes
					 // 45.0.
					 return parseDoubleOrNan(str.replace("%", ""));
				} else {
					 return Double.NaN;
				}
		  }).collect(Collectors.toList());
	 }

}
