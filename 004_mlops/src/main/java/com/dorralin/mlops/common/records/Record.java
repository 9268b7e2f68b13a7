/*
 * A spooled message: a RecordHeader plus a raw data array. Records are made through Builder, and
 * the private constructor derives the header, taking dataLen from the data array's length.
 * serialize writes a length-prefixed header followed by the data, and deserialize reads that
 * layout back, checking each length against the bytes that remain before rebuilding through
 * Builder. toJson and fromJson use Gson instead, and getId gives each object its own lazily
 * created UUID.
 */
package com.dorralin.mlops.common.records;

import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Message format used for operation with `Spooler` module.
 * <BR>
 * It consists of:
 * <PRE>{@code
 *      +-----------------------+--------------------+----------------+
 *      | <4 bytes: header_len> | <header_len bytes> | <n bytes data> |
 *      +-----------------------+--------------------+----------------+
 *      | Header length         | Header             | Data           |
 *      +-----------------------+--------------------+----------------+
 * }</PRE>
 */
public class Record {
    /**
     *  Header part of message
     */
    private RecordHeader header;

    /**
     * Data part of message
     */
    private byte[] data;

    /**
     * Identifies this record while it is pending ack in a spooler; not part of the spooled form.
     */
    private transient String id;

    /**
     * Serialize Record
     *
     * @return Serialized record. This can be deserialized by `deserialize` API
     * @throws DRCommonException
     */
    public byte[] serialize() throws DRCommonException {
        try {
            // The header is encoded first because its byte count is needed for the prefix.
            byte[] recordHeaderByteArray = header.serialize();
            ByteArrayOutputStream bsRecord = new ByteArrayOutputStream();
            DataOutputStream dsRecord = new DataOutputStream(bsRecord);
            // writeInt emits four big-endian bytes, so a 19-byte header gives the prefix 00 00 00
            // 13.
            dsRecord.writeInt(recordHeaderByteArray.length);
            dsRecord.write(recordHeaderByteArray);
            // The data has no prefix of its own; its length travels inside the header as dataLen.
            dsRecord.write(data);
            dsRecord.flush();
            return bsRecord.toByteArray();
        } catch (IOException e) {
            throw new DRCommonException("Failed to serialize record - " + e.getMessage());
        }
    }

    /**
     * Deserialize serialized Record
     *
     * @param recordByteArr Input Serialized Record
     * @return valid Record on success or exception otherwise
     * @throws DRCommonException
     */
    public static Record deserialize(byte[] recordByteArr) throws DRCommonException {
        try {
            ByteArrayInputStream bs = new ByteArrayInputStream(recordByteArr);
            DataInputStream ds = new DataInputStream(bs);
            // Input shorter than four bytes makes readInt throw EOFException, an IOException,
            // which ends up as the generic failure below.
            int headerSize = ds.readInt();
            // For a ByteArrayInputStream, available() is the exact count of unread bytes. For
            // example, a 10-byte input claiming a 100-byte header is rejected before anything is
            // allocated.
            if (headerSize < 0 || headerSize > ds.available()) {
                throw new DRCommonException("Invalid record header length: " + headerSize);
            }
            byte[] headerByteArray = new byte[headerSize];
            // The assertion only runs when assertions are enabled; the bounds check above is what
            // keeps the read within the input.
            int numRead = ds.read(headerByteArray, 0, headerSize);
            assert (numRead == headerSize);
            RecordHeader recordHeader = RecordHeader.deserialize(headerByteArray);
            // Bytes left after dataLen bytes are not read and cause no error.
            if (recordHeader.getDataLen() < 0 || recordHeader.getDataLen() > ds.available()) {
                throw new DRCommonException("Invalid record data length: " + recordHeader.getDataLen());
            }
            byte[] data = new byte [recordHeader.getDataLen()];
            numRead = ds.read(data, 0, recordHeader.getDataLen());
            assert (numRead == recordHeader.getDataLen());
            // Rebuilding through Builder recomputes dataLen from the array just read and repeats
            // the header checks.
            return new Record.Builder()
                    .setDeploymentId(recordHeader.getDeploymentId())
                    .setData(data)
                    .setDataType(recordHeader.getDataType())
                    .setDataFormat(recordHeader.getDataFormat())
                    .build();
        } catch (IOException e) {
            throw new DRCommonException("Failed to read data from byte stream");
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(header.toString());
        sb.append(", Data: ");
        switch (header.getDataFormat()) {
            case JSON:
                // The bytes are decoded with the platform default charset.
                sb.append(new String(getData()));
                break;
            case BINARY:
            case BYTE_ARRAY:
                // Each byte gives two lower-case hex digits, negative bytes included, so {0x0a,
                // -1} prints as "0aff".
                sb.append(byteArrayToHex(getData()));
                break;
            default:
                sb.append("<invalid>");
                break;
        }
        return sb.toString();
    }

    /**
     * Convert a record into json format.
     *
     * @return String with json format
     */
    public String toJson() throws DRCommonException {
        try {
            Gson gson = new Gson();
            // The transient id is skipped, so the JSON holds only header and data, with data
            // written as an array of numbers.
            String jsonInString = gson.toJson(this, Record.class);
            return jsonInString;
        } catch (Exception e) {
            throw new DRCommonException("Failed to convert record to json format - " + e.getMessage());
        }
    }

    /**
     * Convert json format to Record and return a valid Record.
     *
     * @param json a String with json format representing a record
     * @return Record on success or exception otherwise
     */
    public static Record fromJson(String json) throws DRCommonException {
        try {
            Gson gson = new Gson();
            // Gson fills the fields directly without going through Builder, so RecordHeader's
            // checks do not run and dataLen is taken from the JSON as written.
            Record record = gson.fromJson(json, Record.class);
            return record;
        } catch (Exception e) {
            throw new DRCommonException("Failed to convert json to record format - " + e.getMessage());
        }
    }
    private static String byteArrayToHex(byte[] bytes) {
        // The capacity is two characters per byte, matching the hex output exactly.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Synchronized so that concurrent first calls all receive the same UUID. The id then stays
     * fixed for this object, but a copy made by deserialize or fromJson gets a new one.
     */
    public synchronized String getId() {
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        return id;
    }

    /**
     * The data as text, decoded as Metric.toByteArr encoded it.
     */
    public String getMetricString() {
        return new String(data);
    }

    public RecordHeader getHeader() {
        return header;
    }

    private Record(Builder builder) {
        // A null data array fails here with NullPointerException. A null deployment id or an
        // INVALID type or format fails with IllegalArgumentException from RecordHeader.
        header = new RecordHeader.Builder()
                .setDeploymentId(builder.deploymentId)
                .setDataLen(builder.data.length)
                .setDataFormat(builder.dataFormat)
                .setDataType(builder.dataType)
                .build();
        // The array is kept as given, so later changes to it alter the data without updating the
        // header's dataLen.
        data = builder.data;
    }

    public static class Builder {
        private String deploymentId = null;
        private byte[] data = null;
        /**
         * Both defaults are INVALID, so build() fails unless the type and format are set.
         */
        private DataType dataType = DataType.INVALID;
        private DataFormat dataFormat = DataFormat.INVALID;

        public Record build() {
            return new Record(this);
        }

        public Builder setDeploymentId(String deploymentId) {
            this.deploymentId = deploymentId;
            return this;
        }

        public Builder setData(byte[] setData) {
            this.data = setData;
            return this;
        }

        public Builder setDataType(DataType setDataType) {
            this.dataType = setDataType;
            return this;
        }

        public Builder setDataFormat(DataFormat setDataFormat) {
            this.dataFormat = setDataFormat;
            return this;
        }
    }
}
