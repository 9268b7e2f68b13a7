/*
 * Holds a model package's identity and its model's name, location, description, execution type and
 * build environment. The fields are either copied from a deployment's model package struct or set
 * from an id and name alone, with the model id settable afterwards. A factory builds a package
 * from the fixed DOA constants.
 */
package com.dorralin.mlops.bosun.core;

import com.dorralin.mlops.bosun.core.deployment.BosunDeployment;

public class BosunModelPackage {
    public static final String DOA_MODEL_PACKAGE_ID = "deaddeaddeaddeaddeaddead";
    public static final String DOA_MODEL_PACKAGE_NAME = "Dead On Arrival Model Package";
    public static final String DOA_MODEL_ID = "cafecafecafecafecafecafe";

    private String id;
    private String name;
    private String modelId;
    private String modelName;
    private ModelExecutionType modelExecutionType;
    private String buildEnvironmentType;
    private String modelLocation;
    private String modelDescription;

    /**
     * Reads through modelPackageStruct.modelDescription, so that must be non-null, and the
     * execution type string must be non-null because it is lowercased; any unrecognised type
     * becomes INVALID.
     */
    public BosunModelPackage(BosunDeployment.DeploymentModelPackageStruct modelPackageStruct) {
        this.id = modelPackageStruct.id;
        this.name = modelPackageStruct.name;
        this.modelId = modelPackageStruct.modelId;
        this.modelExecutionType = ModelExecutionType.getModelExecutionType(modelPackageStruct.modelExecutionType);
        this.modelName = modelPackageStruct.modelDescription.modelName;
        this.modelLocation = modelPackageStruct.modelDescription.location;
        this.modelDescription = modelPackageStruct.modelDescription.description;
        this.buildEnvironmentType = modelPackageStruct.modelDescription.buildEnvironmentType;
    }

    /**
     * All other fields stay null, including the execution type.
     */
    public BosunModelPackage(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Only id, name and model id are set, so printModelInfo shows 'null' for the model name and
     * location.
     */
    public static BosunModelPackage buildDOAModelPackage() {
        BosunModelPackage modelPackage = new BosunModelPackage(DOA_MODEL_PACKAGE_ID, DOA_MODEL_PACKAGE_NAME);
        modelPackage.setModelId(DOA_MODEL_ID);
        return modelPackage;
    }

    public String getModelId() {
        return modelId;
    }

    public String getModelLocation() {
        return modelLocation;
    }

    /**
     * A null or empty location is shown as "<No Location>" rather than blank.
     */
    public String modelLocationForConfig() {
        return (modelLocation != null && !modelLocation.isEmpty()) ? modelLocation : "<No Location>";
    }

    /**
     * String concatenation renders null fields as the text null.
     */
    public String printModelInfo() {
        return "Name: '" + this.modelName + "' ID: '" + this.modelId + "' location: '" + this.modelLocation + "'";
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getModelName() {
        return this.modelName;
    }

    public String getModelDescription() {
        return this.modelDescription;
    }

    public ModelExecutionType getModelExecutionType() {
        return this.modelExecutionType;
    }

    public String getBuildEnvironmentType() {
        return this.buildEnvironmentType;
    }

    public enum ModelExecutionType {
        DEDICATED ("dedicated"),
        EXTERNAL ("external"),
        CUSTOM_MODEL ("custom_inference_model"),
        INVALID("invalid");

        private final String name;

        ModelExecutionType (String value) {
            this.name = value;
        }

        /**
         * Comparison is made on the lowercased input, so "Custom_Inference_Model" yields
         * CUSTOM_MODEL and "DEDICATED" yields DEDICATED; null input throws NullPointerException,
         * and "invalid" or any other text yields INVALID.
         */
        public static ModelExecutionType getModelExecutionType(String modelExecutionType) {
            if (modelExecutionType.toLowerCase().contentEquals(CUSTOM_MODEL.name)) {
                return CUSTOM_MODEL;
            } else if (modelExecutionType.toLowerCase().contentEquals(DEDICATED.name)) {
                return DEDICATED;
            } else if (modelExecutionType.toLowerCase().contentEquals(EXTERNAL.name)) {
                return EXTERNAL;
            } else {
                return INVALID;
            }
        }

        @Override
        public String toString() {
            return this.name;
        }
    }
}
