/*
 * Holds the name of a spool file and an offset into it, and converts them to and from JSON with
 * Gson under the keys file_name and offset. Instances come from the Builder, from a JSON string,
 * or from a metadata file read as UTF-8. They are written back to disk as pretty-printed JSON.
 * validate checks that the name is present and the offset is not negative.
 */
package com.dorralin.mlops.common.spooler.filesystem;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

/**
 * A metadata JSON object that provides offset metadata about a long-lived named file into which records are
 * appended (i.e. a spooler file).
 */
public class MetaFile {

    @SerializedName("file_name")
    private String filename;

    @SerializedName("offset")
    private long offset;

    public static MetaFile fromJson(String json) {
        return (new Gson()).fromJson(json, MetaFile.class);
    }

    /**
     * Read failures and malformed JSON are both turned into a DRCommonException that names the
     * path. The underlying cause is dropped.
     */
    public static MetaFile fromJson(Path spoolMetaFile) throws DRCommonException {
        try {
            String content = FileUtils.readFileToString(spoolMetaFile.toFile(), Charset.forName("UTF-8"));
            return fromJson(content);
        } catch (IOException | JsonSyntaxException e) {
            throw new DRCommonException("Failed to read metadata file '" + spoolMetaFile + "'");
        }
    }

    public String getFilename() {
        return filename;
    }

    public long getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return toJson();
    }

    /**
     * Output is pretty-printed and spans several lines. fromJson reads it back the same as compact
     * JSON.
     */
    public String toJson() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(this);
    }

    /**
     * FileWriter replaces any existing content of the file, and try-with-resources closes it even
     * if write fails.
     */
    public void dumpToFile(File filename) throws IOException {
        try (FileWriter fileWriter = new FileWriter(filename)) {
            fileWriter.write(this.toJson());
            fileWriter.flush();
        }
    }

    public MetaFile(Builder builder) {
        this.filename = builder.filename;
        this.offset = builder.offset;
    }

    /**
     * The filename is checked first, so an object with an empty name and a negative offset reports
     * only the name. An offset of -1 alone gives "Invalid [-1] offset provided".
     */
    void validate() throws DRCommonException {
        if (this.filename == null || this.filename.isEmpty()) {
            throw new DRCommonException("Filename not provided or empty");
        }
        else if (this.offset < 0){
            throw new DRCommonException(String.format("Invalid [%d] offset provided", this.offset));
        }
    }

    /**
     * Unset fields default to null and 0. build does not call validate, so build() with no setters
     * yields an object that validate rejects for its missing filename.
     */
    public static class Builder{
        private String filename;
        private long offset;

        public MetaFile build() {
            return new MetaFile(this);
        }

        public Builder setFilename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder setOffset(long offset) {
            this.offset = offset;
            return this;
        }
    }
}
