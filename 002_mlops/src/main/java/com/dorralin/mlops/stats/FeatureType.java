/*
 * Lists the feature kinds, each carrying a lowercase label used both as its Gson serialized name
 * and for lookup by fromString.
 */
package com.dorralin.mlops.stats;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Feature types tracked by the library.
 */
public enum FeatureType implements Serializable {
  @SerializedName("date")
  DATE("date"),
  @SerializedName("percentage")
  PERCENTAGE("percentage"),
  @SerializedName("length")
  LENGTH("length"),
  @SerializedName("currency")
  CURRENCY("currency"),
  @SerializedName("numeric")
  NUMERIC("numeric"),
  @SerializedName("category")
  CATEGORY("category"),
  @SerializedName("boolean")
  BOOLEAN("boolean"),
  @SerializedName("text-words")
  TEXT_WORDS("text-words"),
  @SerializedName("text-chars")
  TEXT_CHARS("text-chars");

  private final String name;

  private FeatureType(String name) {
    this.name = name;
  }

  /**
   * Matches the label case-insensitively, not the constant name: "Text-Words" gives TEXT_WORDS but
   * "TEXT_WORDS" gives null, as does null or any unknown string.
   */
  public static FeatureType fromString(String name) {
    if (name != null) {
      for (FeatureType featureType : FeatureType.values()) {
        if (name.equalsIgnoreCase(featureType.name)) {
          return featureType;
        }
      }
    }

    return null;
  }
}
