/*
 * Describes a record's data: its deployment id, type, format and length. serialize writes a fixed
 * layout of id length, id bytes, type ordinal, format ordinal and dataLen, each int as four bytes,
 * and deserialize reads the same fields in the same order and validates them. serialize,
 * deserialize and the Builder setters are package-private, so headers are encoded and assembled by
 * code in this package such as Record. The constructor rejects a null id and the INVALID enum
 * values.
 */
package com.dorralin.mlops.common.records;

import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RecordHeader {
    private String deploymentId;
    private DataType dataType;
    private DataFormat dataFormat;
    private int dataLen;

    byte[] serialize() throws DRCommonException {
        try {
            ByteArrayOutputStream bsHeader = new ByteArrayOutputStream();
            DataOutputStream dsHeader = new DataOutputStream(bsHeader);
            // writeBytes writes one byte per char, its low eight bits, so the prefix taken from
            // length() equals the number of id bytes written. An id "abc" gives 4 + 3 + 12 = 19
            // header bytes.
            dsHeader.writeInt(deploymentId.length());
            dsHeader.writeBytes(deploymentId);
            // Ordinals are stored rather than names, so reordering or inserting constants in
            // DataType or DataFormat changes the meaning of headers that are already spooled.
            dsHeader.writeInt(dataType.ordinal());
            dsHeader.writeInt(dataFormat.ordinal());
            // dataLen is written as stored; it is matched against the actual data only by
            // Record.deserialize.
            dsHeader.writeInt(dataLen);
            dsHeader.flush();
            return bsHeader.toByteArray();
        } catch (IOException e) {
            throw new DRCommonException("Failed to serialize record - " + e.getMessage());
        }
    }

    static RecordHeader deserialize(byte[] headerByteArr) throws DRCommonException {
        try {
            ByteArrayInputStream bs = new ByteArrayInputStream(headerByteArr);
            DataInputStream ds = new DataInputStream(bs);
            int deploymentIdSize = ds.readInt();
            // The id length is checked against the remaining bytes before the array is allocated.
            if (deploymentIdSize < 0 || deploymentIdSize > ds.available()) {
                throw new DRCommonException("Invalid deployment id length: " + deploymentIdSize);
            }
            byte[] deploymentIdBytes = new byte[deploymentIdSize];
            int numRead = ds.read(deploymentIdBytes, 0, deploymentIdSize);
            assert(numRead == deploymentIdSize);

            // The id bytes are decoded with the platform default charset.
            String deploymentId = new String(deploymentIdBytes);
            int dataType = ds.readInt();
            int dataFormat = ds.readInt();
            // Input that ends before these three ints makes readInt throw EOFException, which is
            // reported below.
            int dataSize = ds.readInt();
            // The ordinals are range-checked before values() is indexed. The ordinal of INVALID
            // passes this check, but the constructor then throws IllegalArgumentException, which
            // is not an IOException and reaches the caller unchanged.
            if (dataType < 0 || dataType >= DataType.values().length) {
                throw new DRCommonException("Invalid record data type: " + dataType);
            }
            if (dataFormat < 0 || dataFormat >= DataFormat.values().length) {
                throw new DRCommonException("Invalid record data format: " + dataFormat);
            }
            // Only a negative length is refused here; Record.deserialize checks the upper bound
            // against the data that remains.
            if (dataSize < 0) {
                throw new DRCommonException("Invalid record data length: " + dataSize);
            }
            return new RecordHeader.Builder()
                    .setDeploymentId(deploymentId)
                    .setDataLen(dataSize)
                    .setDataFormat(DataFormat.values()[dataFormat])
                    .setDataType(DataType.values()[dataType])
                    .build();
        } catch (IOException e) {
            throw new DRCommonException("Failed to read data from byte stream");
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Deployment: ").append(deploymentId)
                .append(", Type: ").append(dataType)
                .append(", Format: ").append(dataFormat)
                .append(", Len: ").append(dataLen);
        return sb.toString();
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public int getDataLen() {
        return dataLen;
    }

    public DataFormat getDataFormat() {
        return dataFormat;
    }

    public DataType getDataType() {
        return dataType;
    }

    private RecordHeader(RecordHeader.Builder builder) {
        // Each check throws IllegalArgumentException, an unchecked exception, rather than
        // DRCommonException.
        if (builder.deploymentId == null) {
            throw new java.lang.IllegalArgumentException("Deployment ID cannot be 'null");
        }
        if (builder.dataFormat == DataFormat.INVALID) {
            throw new java.lang.IllegalArgumentException("Record DataFormat can not be: " + DataFormat.INVALID);
        }
        if (builder.dataType == DataType.INVALID) {
            throw new java.lang.IllegalArgumentException("Record DataType can not be: " + DataFormat.INVALID);
        }

        this.deploymentId = builder.deploymentId;
        this.dataLen = builder.dataLen;
        this.dataFormat = builder.dataFormat;
        this.dataType = builder.dataType;
    }

    public static class Builder {
        private String deploymentId = null;
        /**
         * The defaults make a build() with no setter calls fail on the null deployment id.
         */
        private int dataLen = 0;
        private DataFormat dataFormat = DataFormat.INVALID;
        private DataType dataType = DataType.INVALID;

        public RecordHeader build() {
            return new RecordHeader(this);
        }

        Builder setDeploymentId(String deploymentId) {
            this.deploymentId = deploymentId;
            return this;
        }

        Builder setDataLen(int setDataLen) {
            this.dataLen = setDataLen;
            return this;
        }

        Builder setDataFormat(DataFormat setDataFormat) {
            this.dataFormat = setDataFormat;
            return this;
        }

        Builder setDataType(DataType setDataType) {
            this.dataType = setDataType;
            return this;
        }
    }
}
