/*
 * Holds a resume point for reading the spool: a spool file name and a byte offset into that file.
 * It is stored as pretty-printed JSON under the keys file_name and offset. Instances are built
 * with the Builder and written with dumpToFile, or read back with fromJson(Path). The reader wraps
 * I/O and JSON syntax errors in DRCommonException, and validate then rejects an empty name or a
 * negative offset.
 */
package com.dorralin.mlops.common.spooler.filesystem;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

public class MetaFile {

    @SerializedName("file_name")
    private String filename;

    @SerializedName("offset")
    private long offset;

    public static MetaFile fromJson(String json) {
        return new Gson().fromJson(json, MetaFile.class);
    }

    public static MetaFile fromJson(Path spoolMetaFile) throws DRCommonException {
        try {
            String content = FileUtils.readFileToString(spoolMetaFile.toFile(), Charset.forName("UTF-8"));
            return MetaFile.fromJson(content);
        }  catch (IOException | JsonSyntaxException e) {
            // Only the path goes into the message; the cause's own text is dropped.
            throw new DRCommonException("Fail to read metadata file '" + spoolMetaFile + "'");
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
        return this.toJson();
    }

    public String toJson() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(this);
    }

    /**
     * Replaces the file's whole content on every call rather than appending.
     */
    public void dumpToFile(File filename) throws IOException {
        FileUtils.writeStringToFile(filename, this.toJson(), Charset.forName("UTF-8"));
    }

    public static class Builder {
        private String filename;
        /**
         * Stays 0 if setOffset is never called, so the built value points at the file start.
         */
        private long offset;

        public MetaFile build() {
            return new MetaFile(this);
        }

        public MetaFile.Builder setFilename(String filename) {
            this.filename =  filename;
            return this;
        }

        public MetaFile.Builder setOffset(long offset) {
            this.offset = offset;
            return this;
        }
    }

    public MetaFile(MetaFile.Builder builder) {
        this.filename = builder.filename;
        this.offset = builder.offset;
    }

    /**
     * An offset of zero passes, since it is a valid start of file.
     */
    void validate() throws DRCommonException {
        if (this.filename == null || this.filename.isEmpty()) {
            throw new DRCommonException("Filename not provided or empty");
        }
        if (this.offset < 0) {
            throw new DRCommonException(String.format("Invalid [%d] offset provided", this.offset));
        }
    }
}
