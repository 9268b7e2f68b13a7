/*
 * Names a feature with its type and an optional format, with Gson field names for JSON mapping and
 * value equality over all three fields.
 */
package com.dorralin.mlops.stats;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

/** Describes a feature */
public class FeatureDescriptor implements Serializable {
  @SerializedName("name")
  private String name;

  @SerializedName("feature_type")
  private FeatureType featureType;

  @SerializedName("format")
  private String format;

  public FeatureDescriptor(String name, FeatureType type, String format) {
    this.name = name;
    this.featureType = type;
    this.format = format;
  }

  /**
   * Leaves format null, which equals and hashCode handle through Objects.
   */
  public FeatureDescriptor(String name, FeatureType type) {
    this(name, type, null);
  }

  public String getName() {
    return this.name;
  }

  public FeatureType getFeatureType() {
    return this.featureType;
  }

  public String getFormat() {
    return this.format;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;

    if (o == null) {
      return false;
    }

    // Requires the exact same class, so an instance never equals a subclass instance even when the
    // fields match.
    if (getClass() != o.getClass()) {
      return false;
    }

    FeatureDescriptor other = (FeatureDescriptor) o;

    return Objects.equals(this.name, other.name)
        && Objects.equals(this.featureType, other.featureType)
        && Objects.equals(this.format, other.format);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, featureType, format);
  }

  // Checks if it is a usable object with the defaults
  public boolean valid() {
    return name != null && !name.isEmpty() && featureType != null;
  }

  @Override
  public String toString() {
    // Format is left out of the text even though it takes part in equality.
    final StringBuilder sb = new StringBuilder();
    sb.append("name: ").append(name).append(" type: ").append(featureType);
    return sb.toString();
  }
}
