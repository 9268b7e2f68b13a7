/*
 * Key names for configuration settings, each a string constant with the prefix MLOPS_. When one is
 * passed to Config, a value set programmatically under that key wins, and otherwise the
 * environment variable with exactly that name is read, so each string is also the environment
 * variable name.
 */
package com.dorralin.mlops.common.constants;

public final class ConfigConstants {
    /**
     * Modes of operation
     */
    public static final String MLOPS_MODE = "MLOPS_MODE";

    /**
     * Deployment id
     */
    public static final String DEPLOYMENT_ID = "MLOPS_DEPLOYMENT_ID";
    /**
     * Model id
     */
    public static final String MODEL_ID = "MLOPS_MODEL_ID";

    /**
     * Path to spooler directory
     */
    public static final String SPOOLER_DIR_PATH = "MLOPS_SPOOLER_DIR_PATH";
    /**
     * When read through Config.getIntValue, these numeric settings are parsed as text and throw
     * DRInvalidValue if the text is not an integer.
     */
    public static final String SPOOLER_FILE_MAX_SIZE = "MLOPS_SPOOLER_FILE_MAX_SIZE";
    public static final String SPOOLER_MAX_FILES = "MLOPS_SPOOLER_MAX_FILES";

    /**
     * Output type config param
     */
    public static final String OUTPUT_TYPE = "MLOPS_OUTPUT_TYPE";


    /**
     * Asynchronous reporting
     */
    public static final String ASYNC_REPORTING = "MLOPS_ASYNC_REPORTING";
    public static final String REPORT_QUEUE_NUM_LISTS = "MLOPS_REPORT_QUEUE_NUM_LISTS";
    public static final String REPORT_QUEUE_LIST_SIZE = "MLOPS_REPORT_QUEUE_LIST_SIZE";

    public static final String INCLUDE_CHECKSUM = "MLOPS_INCLUDE_CHECKSUM";

    public static final String SQS_QUEUE_URL = "MLOPS_SQS_QUEUE_URL";
}
