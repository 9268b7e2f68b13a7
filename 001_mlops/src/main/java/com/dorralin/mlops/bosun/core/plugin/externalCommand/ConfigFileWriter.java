/*
 * Writes a plugin's config to a YAML file, along with environment and deployment details taken
 * from an optional action interface. The constructor captures the data in a private bean whose
 * properties become the file's top-level keys. writeConfig then serializes that bean in block
 * style, overwriting the named file.
 */
package com.dorralin.mlops.bosun.core.plugin.externalCommand;

import com.dorralin.mlops.bosun.core.plugin.BosunPluginActionInterface;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/*
 * Serializes config and writes it to the plugin configFile
 * The file content has the top-level keys:
 * pluginConfig, peInfo, deploymentInfo
 * */
public class ConfigFileWriter {
    private static final Logger logger = LoggerFactory.getLogger(ConfigFileWriter.class);
    private String configFileName;
    private ExternalCommandConfigFileStruct configStruct;

    public ConfigFileWriter(String configFileName, Map<String, Object> pluginConfig, BosunPluginActionInterface actionInterface){
        this.configFileName = configFileName;
        this.configStruct = new ExternalCommandConfigFileStruct(pluginConfig, actionInterface);
    }

    // Dumps yaml configuration into configFileName file
    public void writeConfig() throws IOException {
        logger.debug("Writing config file: '"+configFileName+"'");
        DumperOptions options = new DumperOptions();
        // Turns off wrapping of long scalars so that each value stays on one line.
        options.setSplitLines(false);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);


        Representer representer = new Representer(options);
        // Have to cast to MAP explicitly otherwise a class tag for ExternalCommandConfigFileStruct is written to file
        // instead of pure yaml config structure
        representer.addClassTag(ConfigFileWriter.ExternalCommandConfigFileStruct.class, Tag.MAP);

        Yaml yaml = new Yaml(representer, options);
        try{
            // A failure to open the file also reaches the catch below, so it is logged and
            // rethrown as well.
            FileWriter writer = new FileWriter(this.configFileName);
            try {
                yaml.dump(this.configStruct, writer);
                writer.flush();
            } finally {
                // Closes the writer even when the dump fails.
                writer.close();
            }
        }
        catch (IOException e){
            logger.error("Failed to dump config structure to yaml file '"+configFileName+"' Error: "+e.getMessage());
            throw e;
        }
    }

    /**
     * Serialized through its public getters and setters; the property names become the YAML keys.
     */
    private static class ExternalCommandConfigFileStruct{
        Map<String,Object> pluginConfig;
        Map<String,Object> peInfo;
        Map<String,Object> deploymentInfo;

        /**
         * A no-argument constructor lets the struct be created as a plain bean.
         */
        public ExternalCommandConfigFileStruct(){

        }

        // Without an action interface, peInfo and deploymentInfo stay unset
        public ExternalCommandConfigFileStruct(Map<String,Object> pluginConfig, BosunPluginActionInterface actionInterface){
            // The map is kept by reference, so later changes by the caller appear in the written
            // file.
            this.pluginConfig = pluginConfig;
            if(actionInterface != null) {
                this.peInfo = actionInterface.getPEInfo();
                this.deploymentInfo = actionInterface.getDeploymentInfo();
            }
        }

        public Map<String, Object> getPluginConfig() {
            return pluginConfig;
        }

        public void setPluginConfig(Map<String, Object> pluginConfig) {
            this.pluginConfig = pluginConfig;
        }

        public Map<String, Object> getDeploymentInfo() {
            return deploymentInfo;
        }

        public Map<String, Object> getPeInfo() {
            return peInfo;
        }

        public void setDeploymentInfo(Map<String, Object> deploymentInfo) {
            this.deploymentInfo = deploymentInfo;
        }

        public void setPeInfo(Map<String, Object> peInfo) {
            this.peInfo = peInfo;
        }
    }
}
