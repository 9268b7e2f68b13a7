/*
 * Deterministically samples rows by hashing each association id with BLAKE2b-512 and keeping the
 * row when that hash, read as an unsigned integer, falls below the requested fraction of the full
 * hash range. The same id always gets the same decision, so features, predictions and actuals
 * sampled in separate calls with the same percentage keep matching rows.
 * sampleFeaturesAndPredictions walks a column-oriented feature map row by row, and sampleActuals
 * filters a list of row maps. SampledData carries the sampled columns and predictions.
 */
package com.dorralin.mlops;

import com.dorralin.mlops.common.util.CopyData;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bouncycastle.jcajce.provider.digest.Blake2b;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoSampling {
    private static final Logger logger = LoggerFactory.getLogger(AutoSampling.class);

    /**
     * Static but set by every constructor to 2 raised to the digest size in bits; for the 64-byte
     * BLAKE2b-512 digest that is 2^512, one more than the largest possible hash.
     */
    private static BigDecimal MAX_HASH;
    private MessageDigest md = new Blake2b.Blake2b512();
    public AutoSampling() {
        // calculate MAX_HASH
        int res = md.getDigestLength();
        MAX_HASH = new BigDecimal(
            BigInteger.valueOf(2L).pow( res*8)
        );
    }
    private BigInteger getHash(String associationId) {
        byte[] messageDigest = md.digest(associationId.getBytes());
        // Signum 1 makes the digest non-negative, so the hash lies in 0 to MAX_HASH minus one.
        BigInteger h = new BigInteger(1, messageDigest);
        return h;
    }

    public boolean shouldbeSampled(String associationId, float fraction) {
        // The threshold is MAX_HASH times fraction, truncated. For example, fraction 0.25 gives
        // 2^510, so a hash passes when its top two bits are zero, which is about a quarter of
        // distinct ids.
        return (getHash(associationId).compareTo(MAX_HASH.multiply(BigDecimal.valueOf(fraction)).toBigInteger()) < 0 ) ? true : false;
    }

    public SampledData sampleFeaturesAndPredictions(Map<String, List<Object>> features,
                                                    List<?> predictions,
                                                    String associationIdColumnName,
                                                    float samplingPercentage) {
        // With null or empty features, or no id column, both parts of the result are null.
        if ((features == null) || (features.isEmpty()) || (!features.containsKey(associationIdColumnName)))
            return new SampledData(null, null);
        // Exactly 0 and 100 skip hashing: 0 yields nulls, and 100 yields copies of features and
        // predictions.
        if (samplingPercentage == 0) {
            return new SampledData(null, null);
        }
        else if (samplingPercentage == 100 ) {
            return new SampledData(CopyData.mapCopy(features), CopyData.listCopy(predictions));
        }
    
        // A percentage of 25 becomes the fraction 0.25.
        float fraction = samplingPercentage / 100;
        List<Object> associationIds = features.get(associationIdColumnName);
        int numRows = associationIds.size();
        // Every column gets an empty list, so the result keeps all columns even when no row is
        // chosen.
        Map<String, List<Object>> sampledFeatures = new HashMap<>();
        for (String key : features.keySet()) {
            sampledFeatures.put(key, new ArrayList<>());
        }
        List<Object> sampledPredictions = new ArrayList<>();
        for (int index = 0; index < numRows; index++) {
            Object associationId = associationIds.get(index);
            // Rows with a null id are never sampled when the percentage is between 0 and 100.
            if (associationId == null) continue;
            String assocIdString;
            // assume strings but convert to string regardless
            if (!(associationId instanceof String))
                assocIdString = associationId.toString();
            else
                assocIdString = (String)associationId;
            if (shouldbeSampled(assocIdString, fraction)) {
                // Add to our list of sampled features & predictions aka replicate this rows data/predictions!
                for (String key : features.keySet()) {
                    // Columns and predictions are read at the same index, so each must have at
                    // least as many entries as the id column.
                    sampledFeatures.get(key).add(features.get(key).get(index));
                }
                sampledPredictions.add(predictions.get(index));
            }
        }
        return new SampledData(sampledFeatures, sampledPredictions);
    }

    public List<Map<String, Object>> sampleActuals(List<Map<String, Object>> actualsList,
                                                  String associationIdColumnName,
                                                  float samplingPercentage) {
        // Returns null, not an empty list, for empty input or zero percent.
        if (actualsList.isEmpty() || (samplingPercentage == 0.0f) )
            return null;
        if (samplingPercentage == 100 ) {
            // At 100 percent the caller's own list is returned.
            return actualsList;
        }
    
        float fraction = samplingPercentage / 100;
        
        List<Map<String, Object>> sampledActuals = new ArrayList<>();
 
        for (Map<String, Object> actual: actualsList) {
            // Rows without the id key or with a null id are skipped.
            if (!actual.containsKey(associationIdColumnName) || actual.get(associationIdColumnName) == null) continue;
            Object associationId = actual.get(associationIdColumnName);
            String assocIdString;
            // assume strings but convert to string regardless
            if (!(associationId instanceof String))
                assocIdString = associationId.toString();
            else
                assocIdString = (String)associationId;
            if (shouldbeSampled(assocIdString, fraction)) {
                // Add to our list of actuals!
                sampledActuals.add(actual) ;
            }
        }
        return sampledActuals;
    }

    public static class SampledData {
        Map<String, List<Object>> features;
        List<?> predictions;

        public SampledData(Map<String, List<Object>> features, List<?> predictions) {
            this.features = features;
            this.predictions = predictions;
        }

        /**
         * Row count comes from whichever column the key set yields first, which relies on all
         * columns having equal length.
         */
        public int size() {
            if ((features != null) && (!features.isEmpty())) {
                String firstKey = features.keySet().iterator().next() ;
                return features.get(firstKey).size();
            }
            else
                return 0;
        }

        public List<String> getAssociationIds(String associationIdColumnName) {
            if ((features != null) && (!features.isEmpty()) && (features.containsKey(associationIdColumnName))) {
                return features.get(associationIdColumnName).stream().map(Object::toString).collect(Collectors.toList());
                
            }
            return null;
        }

        /**
         * Removes the column from the held map in place, and does nothing when it is absent.
         */
        public void dropFeature(String associationIdColumnName) {
            if ((features != null) && (!features.isEmpty()) && (features.containsKey(associationIdColumnName))) {
                features.remove(associationIdColumnName);
            }
        }

    }
}
