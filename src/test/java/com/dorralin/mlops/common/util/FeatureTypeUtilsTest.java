package com.dorralin.mlops.common.util;

import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.stats.FeatureDescriptor;
import com.dorralin.mlops.stats.FeatureType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class FeatureTypeUtilsTest {

    /** S5: feature types read from a JSON file; descriptors failing valid() are rejected. */
    @Test
    void readsFeatureTypesAndRejectsInvalidOnes(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("types.json");
        Files.write(file, ("[{\"name\": \"age\", \"feature_type\": \"numeric\"},"
                + " {\"name\": \"day\", \"feature_type\": \"date\", \"format\": \"%Y-%m-%d\"},"
                + " {\"name\": \"note\", \"feature_type\": \"text-words\"}]").getBytes());

        assertEquals(Arrays.asList(new FeatureDescriptor("age", FeatureType.NUMERIC),
                        new FeatureDescriptor("day", FeatureType.DATE, "%Y-%m-%d"),
                        new FeatureDescriptor("note", FeatureType.TEXT_WORDS)),
                FeatureTypeUtils.getFeatureTypesFromFile(file.toString()));
        assertThrows(DRApiException.class,
                () -> FeatureTypeUtils.getFeatureTypesFromJson("[{\"name\": \"x\", \"feature_type\": \"color\"}]"));
        assertThrows(DRApiException.class, () -> FeatureTypeUtils.getFeatureTypesFromJson("[{\"name\": \"x\"]"));
    }
}
