/*
 * Holds process-wide static settings that init writes in one call and aggregators read. Each init
 * replaces every value.
 */
package com.dorralin.mlops.agent.aggregator;

public class AggregatorConfig {
    private static String mlocURL;
    private static String apiToken;
    private static boolean runOnce;
    private static String deploymentId;
    private static String modelId;
    private static boolean dryRun;

    public static void init(boolean runOnce, String deploymentId, String modelId, String mlocURL, String apiToken,
                            boolean dryRun) {
        AggregatorConfig.runOnce = runOnce;
        AggregatorConfig.deploymentId = deploymentId;
        AggregatorConfig.modelId = modelId;
        AggregatorConfig.mlocURL= mlocURL;
        AggregatorConfig.apiToken = apiToken;
        AggregatorConfig.dryRun = dryRun;
    }

    /**
     * In a dry run nothing is posted and no server version gates the data types.
     */
    static boolean isDryRun() {
        return AggregatorConfig.dryRun;
    }

    private static boolean isRunOnce() {
        return AggregatorConfig.runOnce;
    }

    public static String getDeploymentId() {
        return AggregatorConfig.deploymentId;
    }

    static String getModelId() {
        return AggregatorConfig.modelId;
    }

    static String getMlocURL() {
        return AggregatorConfig.mlocURL;
    }

    static String getApiToken() {
        return AggregatorConfig.apiToken;
    }

    /**
     * The override applies only in run-once mode with a deployment id set: runOnce true with id
     * "d1" sends all records under "d1", while runOnce false, or a null id, keeps each record's
     * own id.
     */
    static boolean doesUserOverride() {
        return isRunOnce() && getDeploymentId() != null;
    }
}
