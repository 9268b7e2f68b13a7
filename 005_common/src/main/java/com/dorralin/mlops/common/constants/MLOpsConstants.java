/*
 * Key names for the fields of one actuals row; ActualsData uses the association id key when it
 * normalizes rows.
 */
package com.dorralin.mlops.common.constants;

public class MLOpsConstants {

    public static final String ACTUALS_ASSOCIATION_ID_KEY = "associationId";
    public static final String ACTUALS_WAS_ACTED_ON_KEY = "wasActedOn";
    public static final String ACTUALS_TIMESTAMP_KEY = "timestamp";
    public static final String ACTUALS_VALUE_KEY = "actualValue";

}
