package com.dorralin.mlops.common.spooler.filesystem;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DREmptyBufferException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.RecordSpooler;
import com.dorralin.mlops.common.spooler.SpoolerOffsetManager;
import com.dorralin.mlops.common.spooler.SpoolerOffsetManager.OffsetMeta;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation that uses the file system to persistently spool records. It uses a set of numbered spool files
 * and refuses new records when the spool reaches its capacity.
 */

public class FSRecordSpooler extends RecordSpooler {
    // region vars

    private final static Logger logger = LoggerFactory.getLogger(FSRecordSpooler.class);

    /** events are spooled in spoolDirectoryPath until they are consumed **/
    private Path spoolDirectoryPath;

    /** spoolFileMaxSize expected max file size on FileSystem spooling. Must be > 0 for enqueue **/
    private long spoolFileMaxSize;
    
    /** maximum number of spool files **/
    private long spoolMaxFiles;

    /** computed check sum for dataRecord to confirm data integrity or not **/
    private boolean computeChecksum;

    /** marker written at the end of a full spool file **/
    public static final int LAST_RECORD_DELIMITER = 0xfeedcafe;

    /** default size of int value**/
    public static final int LAST_RECORD_BYTES = 4;

    /** marker written at the start of each record **/
    public static final int MAGIC_NUMBER_RECORD = 0xdeadbeef;

    /** default size of int value**/
    public static final int MAGIC_NUMBER_BYTES = 4;

    /** default value for the spool data version change**/
    public static final int FS_SPOOLER_VERSION = 1;

    public static final String FS_SPOOLER_BASENAME = "fs_spool";

    /** size of the dequeue read buffer {@value}**/
    public static final int BUFFER_SIZE = 10 * 1024 * 1024; //10 megabyte;

    /** default size of record version value per event {@value}**/
    public static final int RECORD_VERSION_BYTES = 4;

    /** default size of length of individual event: size if a BulkRecord with N events **/
    public static final int RECORD_LENGTH_BYTES = 4;

    /** default size of checksum value per event {@value}**/
    public static final int RECORD_CHECKSUM_BYTES = 8;

    /**
     * Header written before each payload is magic (4) + version (4) + payload length (4) +
     * checksum (8) = 20 bytes, all big-endian. A 100-byte serialized record therefore takes 120
     * bytes on disk.
     */
    public static final int RECORD_VERSION_AND_LENGTH_BYTES = MAGIC_NUMBER_BYTES + RECORD_VERSION_BYTES + RECORD_LENGTH_BYTES + RECORD_CHECKSUM_BYTES ;

    private static final String DEFAULT_DEQUEUE_SPOOL_META_FILENAME = "spool_meta.consumer";

    private static final String DEFAULT_ENQUEUE_SPOOL_META_FILENAME = "spool_meta.producer";

    /** records handed out per dequeue call **/
    private static final int FS_MAX_RECORDS_TO_DEQUEUE = 100;

    /** a dequeued record not acked within this time is handed out again **/
    private static final int DEFAULT_FS_ACK_DEADLINE_MS = 10 * 60 * 1000; // 10 minutes

    private Action action;

    /** Path to the spool metadata file, which holds the committed dequeue offset **/
    private Path spoolMetaFilePath;

    /** The constant contains the default endianness used when spooling records to the file system**/
    public static final ByteOrder DEFAULT_BYTE_ORDER = ByteOrder.BIG_ENDIAN;

    /** The enqueue variables **/
    private File enqueueCurrentFile;
    private FileOutputStream enqueueFileOutputStream;
    private long enqueueCurrentSize;

    /** The dequeue variables **/
    private Queue<File> dequeueFiles;
    private File dequeueCurrentFile;
    private long dequeueBytesRead;
    private ByteBuffer buffer;
    private int bufferOffset;
    private MetaFile metaFile;
    private boolean isEmpty;    // track flag to see buffer got empty
    private Set<File> doneFiles;

    /** Dequeued records are tracked by position: the file number in the high 32 bits, the offset in that file below **/
    private SpoolerOffsetManager offsetManager;
    private Map<String, OffsetMeta> pendingOffsets;
    private int ackDeadlineMs;
    /** position just after the last record that needs no more delivery, or -1 **/
    private long committedPosition;
    /** position and on-disk size of the record dequeueRecord returned last **/
    private long lastRecordPosition;
    private long lastRecordSize;

    // spool variable
    private long spoolCapacity;

    // endregion

    // region Initialization

    private void init() throws DRCommonException {

        File directoryPath = this.spoolDirectoryPath.toFile();

        if (!directoryPath.exists()) {
            throw new DRCommonException(String.format("Folder provided '%s' for FSRecordSpooler does not exists", directoryPath));
        }

        if (!directoryPath.isDirectory()) {
            throw new DRCommonException(String.format("Folder provided '%s' for FSRecordSpooler is not a directory", directoryPath));
        }

        if (!directoryPath.canRead()) {
            throw new DRCommonException(String.format("Permission denied to read folder '%s'", directoryPath));
        }

        // Both roles need an existing, readable directory. ENQUEUE additionally needs it writable.
        switch (this.action) {
            case ENQUEUE:
                this.initEnqueue();
                break;
            case DEQUEUE:
                this.initDequeue();
                break;
            case ENQUEUE_DEQUEUE:
                this.initDequeue();
                this.initEnqueue();
                break;
        }
    }

    private boolean metaFileExists() {
        return this.spoolMetaFilePath != null && this.spoolMetaFilePath.toFile().exists();
    }

    /**
     * Check if output is empty
     *
     * @return true if no more data was read
     */
    public boolean isEmpty() {
        return isEmpty;
    }

    private void setNonEmpty() {
        this.isEmpty = false;
    }

    private void setEmpty() {
        this.isEmpty = true;
    }

    private static boolean isNumeric(String strNum) {
        return strNum.matches("-?\\d+(\\.\\d+)?");
    }

    private List<File> loadSpoolFiles() {
        File directoryPath =  this.spoolDirectoryPath.toFile();

        File files[] = null;

        if(directoryPath.exists()) {
            // Only names starting with the base name and having a numeric extension count as spool
            // files. The meta files are excluded because their extensions are not numeric.
            files = directoryPath.listFiles((dir, name) -> name.startsWith(FS_SPOOLER_BASENAME) && isNumeric(FilenameUtils.getExtension(name)));
        }

        if (files == null) {
            return Collections.emptyList();
        }

        Arrays.sort(files, SpoolFileComparator.FS_SPOOLER_COMPARATOR);

        return Arrays.asList(files);
    }

    // endregion

    // region Enqueue

    private void initEnqueue() throws DRCommonException {

        File directoryPath = this.spoolDirectoryPath.toFile();

        if (!directoryPath.canWrite()) {
            throw new DRCommonException(String.format("Permission denied to write folder:'%s'", directoryPath));
        }

        if (this.spoolFileMaxSize <= 0) {
            throw new DRCommonException(String.format("Invalid value for spoolFileMaxSize '%d'", this.spoolFileMaxSize));
        }
        
        if (this.spoolMaxFiles <= 0) {
            throw new DRCommonException(String.format("Invalid value for spoolMaxFiles '%d'", this.spoolMaxFiles));
        }
 
        // E.g. 1,000,000-byte files × 10 files = 10,000,000 bytes. This is checked against the
        // summed size of all spool files, not per file.
        this.spoolCapacity = this.spoolFileMaxSize * this.spoolMaxFiles;

        // Producer and consumer default to different meta file names in the same directory, so
        // each keeps its own.
        if (this.spoolMetaFilePath == null) {
            this.spoolMetaFilePath = Paths.get(this.spoolDirectoryPath.toString(), DEFAULT_ENQUEUE_SPOOL_META_FILENAME);
        }

        try {
            List<File> spoolFileList = loadSpoolFiles();
            if (spoolFileList.isEmpty()) {
                this.enqueueCurrentFile = getNextEnqueueFile();
            } else {
                // get the most recent spool file
                File lastFile = spoolFileList.get(spoolFileList.size() - 1);
                // A file ending in the delimiter is complete and is never appended to again.
                // Otherwise the producer keeps appending to the newest file.
                if (containsLastRecord(lastFile)) {
                    this.enqueueCurrentFile = getNextEnqueueFile();
                } else {
                    this.enqueueCurrentFile = lastFile;
                }
            }
            this.enqueueFileOutputStream = new FileOutputStream(this.enqueueCurrentFile, true);
            calculateCurrentSize();
        } catch (IOException e) {
            throw new DRCommonException(String.format("Fail initialize spooler enqueue  - %s", e.getMessage()));
        }
    }

    private void calculateCurrentSize() {
        enqueueCurrentSize = 0;
        for (File spoolFile: loadSpoolFiles()) {
            enqueueCurrentSize += spoolFile.length();
            if (containsLastRecord(spoolFile)) {
                // Delimiters do not count as spooled data, so a completed file adds its length
                // minus 4.
                enqueueCurrentSize -= LAST_RECORD_BYTES;
            }
        }
    }

    private void initOutputStream() throws  FileNotFoundException {
        this.enqueueCurrentFile = getNextEnqueueFile();
        this.enqueueFileOutputStream = new FileOutputStream(this.enqueueCurrentFile, true);
    }

    private void updateEnqueueFile() throws DRCommonException {
        try {
            // Rotation happens after the write that reaches the limit, so a file can exceed
            // spoolFileMaxSize by up to one record plus the 4-byte delimiter. A null
            // enqueueCurrentFile makes the next enqueue open a new file.
            if (this.enqueueCurrentFile.length() >= this.spoolFileMaxSize) {
                this.enqueueFileOutputStream.close();
                writeLastRecordDelimiter(this.enqueueCurrentFile);
                this.enqueueCurrentFile = null;
            }
        } catch (IOException e) {
            throw new DRCommonException(String.format("Fail to set enqueue file - %s", e.getMessage()));
        }

    }

    public static void writeLastRecordDelimiter(File enqueueFile) throws IOException {

        // Append LAST_RECORD_DELIMITER to mark the file as complete
        ByteBuffer endRecord = ByteBuffer.allocate(LAST_RECORD_BYTES);
        endRecord.order(DEFAULT_BYTE_ORDER);
        endRecord.putInt(LAST_RECORD_DELIMITER);
        endRecord.flip();

        try (FileChannel out = new FileOutputStream(enqueueFile, true).getChannel()) {
            out.write(endRecord);
        }
    }

    public static boolean containsLastRecord(File file) {
        if (file.length() < LAST_RECORD_BYTES) {
            return false;
        }
        return containsLastRecord(file, file.length() - LAST_RECORD_BYTES);
    }

    private static boolean containsLastRecord(File file, long offset) {
        // A negative offset (e.g. a meta offset below 4) or one past the end reads as "no
        // delimiter" rather than failing.
        if (offset < 0 || file.length() < offset + LAST_RECORD_BYTES) {
            return false;
        }

        ByteBuffer lastRecord = ByteBuffer.allocate(LAST_RECORD_BYTES);
        lastRecord.order(DEFAULT_BYTE_ORDER);

        try (FileChannel fileChannel = new FileInputStream(file).getChannel()) {
            fileChannel.read(lastRecord, offset);
            lastRecord.flip();
            return lastRecord.getInt() == LAST_RECORD_DELIMITER;
        } catch (IOException e) {
            logger.warn(String.format("Fail to read last record of file %s", file.getName()));
            return false;
        }
    }

    private File getNextEnqueueFile() {
        int currentIndex = 0;
        for (File spoolFile : loadSpoolFiles()) {
            int fileIndex = Integer.parseInt(FilenameUtils.getExtension(spoolFile.getName()));
            currentIndex = Math.max(currentIndex, fileIndex);
        }

        // An empty directory yields fs_spool.1. Otherwise the name is one past the highest numeric
        // extension, e.g. fs_spool.3 and fs_spool.7 give fs_spool.8.
        String filename = FS_SPOOLER_BASENAME + "." + (currentIndex+1);
        return new File(this.spoolDirectoryPath.toFile(), filename);
    }

    // endregion

    // region Dequeue

    private boolean loadMetaFile() {
        if (metaFileExists()) {
            try {
                this.metaFile = MetaFile.fromJson(this.spoolMetaFilePath);
                this.metaFile.validate();
                return true;
            } catch (DRCommonException e) {
                logger.warn(String.format("Fail to load content of metafile - %s", e.getMessage()));
                return false;
            }
        } else {
            return false;
        }
    }

    private void initDequeue() throws DRCommonException {
        this.buffer = ByteBuffer.allocate(BUFFER_SIZE);
        this.buffer.order(DEFAULT_BYTE_ORDER);
        // With the position at the limit, the empty buffer looks fully consumed. With bufferOffset
        // at the limit, no partial record is carried into the first refill.
        this.buffer.position(this.buffer.limit());
        this.bufferOffset = this.buffer.limit();

        this.dequeueFiles = new LinkedList<>();
        this.dequeueBytesRead = 0;
        this.doneFiles = new HashSet<>();
        this.offsetManager = new SpoolerOffsetManager(this.ackDeadlineMs, Integer.MAX_VALUE);
        this.pendingOffsets = new ConcurrentHashMap<>();
        this.committedPosition = -1;

        if (this.spoolMetaFilePath == null) {
            this.spoolMetaFilePath = Paths.get(this.spoolDirectoryPath.toString(), DEFAULT_DEQUEUE_SPOOL_META_FILENAME);
        }

        for (File file : loadSpoolFiles()) {
            if (!this.dequeueFiles.contains(file)) {
                this.dequeueFiles.add(file);
            }
        }


        if (loadMetaFile()) {
            File lastSpoolFile = new File(this.spoolDirectoryPath.toFile(), metaFile.getFilename());
            // The meta offset is where the committed records end. If the 4 bytes starting at it are
            // the end delimiter, that file was read to its end. It and the meta file are then
            // deleted and reading moves to the next file; otherwise reading resumes at that
            // offset.
            if (containsLastRecord(lastSpoolFile, this.metaFile.getOffset())) {
                this.dequeueCurrentFile = lastSpoolFile;
                deleteSpoolAndMetaFile(lastSpoolFile);
                updateDequeueFile();
            } else {
                // The resumed file is still in dequeueFiles too. Once it is read to its end it
                // joins doneFiles, so it is not read again when it comes up.
                this.dequeueCurrentFile = lastSpoolFile;
                this.dequeueBytesRead = this.metaFile.getOffset();
                this.committedPosition = (getFileIndex(lastSpoolFile) << 32) + this.metaFile.getOffset();
            }
        } else {
            updateDequeueFile();
        }

        updateBuffer();
    }


    private boolean updateDequeueFile() {
        // A file read to its end stays on disk until its records are committed, and is not read
        // again.
        if (this.dequeueCurrentFile != null && this.dequeueCurrentFile.exists()) {
            this.doneFiles.add(this.dequeueCurrentFile);
        }
        this.dequeueBytesRead = 0;

        this.dequeueFiles.removeAll(this.doneFiles);
        if (this.dequeueFiles.isEmpty()) {
            // When the queue runs out, the directory is rescanned to pick up files the producer
            // created since. Returns false only when no unread spool file exists.
            this.dequeueFiles.addAll(loadSpoolFiles());
            this.dequeueFiles.removeAll(this.doneFiles);
        }
        this.dequeueCurrentFile = this.dequeueFiles.poll();
        return this.dequeueCurrentFile != null;
    }

    private void deleteSpoolAndMetaFile(File spoolFile) {
        try {
            logger.debug(String.format("Deleting spool file '%s'", spoolFile));
            FileUtils.forceDelete(spoolFile);
            FileUtils.forceDelete(this.spoolMetaFilePath.toFile());
        } catch (IOException e) {
            logger.warn(String.format("Fail to delete spool file - %s", spoolFile));
        }
    }

    private static long getFileIndex(File file) {
        return Long.parseLong(FilenameUtils.getExtension(file.getName()));
    }

    /**
     * Deletes the spool files whose records are all committed and that were read to their end.
     * The meta file goes with the committed file, so a later file of the same name starts at 0.
     */
    private void deleteConsumedFiles() {
        if (this.committedPosition < 0) {
            return;
        }
        File committedFile = new File(this.spoolDirectoryPath.toFile(),
                FS_SPOOLER_BASENAME + "." + (this.committedPosition >>> 32));
        if (!committedFile.exists()) {
            return;
        }
        for (File spoolFile : loadSpoolFiles()) {
            if (spoolFile.equals(committedFile)) {
                if (this.doneFiles.contains(spoolFile)
                        && containsLastRecord(spoolFile, this.committedPosition & 0xffffffffL)) {
                    deleteSpoolAndMetaFile(spoolFile);
                    this.doneFiles.remove(spoolFile);
                    this.committedPosition = -1;
                }
                break;
            }
            logger.debug(String.format("Deleting spool file '%s'", spoolFile));
            FileUtils.deleteQuietly(spoolFile);
            this.doneFiles.remove(spoolFile);
            this.dequeueFiles.remove(spoolFile);
        }
    }

    /**
     * Saves the committed position in the meta file, so a reopened consumer starts there.
     */
    private void commitPosition() {
        updateDequeueMetaFile(FS_SPOOLER_BASENAME + "." + (this.committedPosition >>> 32),
                this.committedPosition & 0xffffffffL);
        deleteConsumedFiles();
    }

    private void updateBuffer() throws DRCommonException {
        // With no readable current file and no next one, the buffer is drained and marked empty so
        // callers stop reading.
        if ((this.dequeueCurrentFile == null || !this.dequeueCurrentFile.exists()) && !updateDequeueFile()) {
            this.buffer.position(this.buffer.limit());
            this.bufferOffset = this.buffer.position();
            setEmpty();
            return;
        } 
        
        try (FileInputStream fileInputStream = new FileInputStream(this.dequeueCurrentFile)) {

            int newPosition = 0;

            // Bytes from bufferOffset (the start of the record being parsed) to the limit move to
            // the front, so a record split across two reads stays contiguous. The parse position
            // keeps its distance from that start. E.g. with bufferOffset = limit - 6 and position
            // = limit - 2, six bytes are kept and parsing resumes at 4.
            if (this.bufferOffset < this.buffer.limit()) {
                newPosition = this.buffer.position() >= this.bufferOffset ? this.buffer.position() - this.bufferOffset : 0;
                byte[] remaining = new byte[this.buffer.limit() - this.bufferOffset];
                this.buffer.position(this.bufferOffset);
                this.buffer.get(remaining);

                this.buffer.clear();
                this.buffer.put(remaining);
            } else {
                this.buffer.clear();
            }

            this.bufferOffset = 0;

            FileChannel fileChannel = fileInputStream.getChannel();
            // Shared lock over the region about to be read. Closing the channel below releases it.
            fileChannel.lock(this.dequeueBytesRead, this.buffer.limit(), true);

            int bytesRead = fileChannel.read(this.buffer, this.dequeueBytesRead);
            this.buffer.flip();
            fileChannel.close();

            this.buffer.position(newPosition);

            // A read of 0 or -1 (end of file) marks the spooler empty. Bytes kept from a partial
            // record stay in the buffer.
            if (bytesRead > 0) {
                setNonEmpty();
                this.dequeueBytesRead += bytesRead;
            } else {
                setEmpty();
            }

        } catch (IOException e) {
            if (e instanceof FileNotFoundException) {
                logger.error(
                    String.format(
                        "File - %s got deleted while DorraLin Agent was reading it",
                        this.dequeueCurrentFile.getAbsolutePath()
                    )
                );
            }
            throw new DRCommonException(String.format("Fail to read from file '%s' - %s", this.dequeueCurrentFile, e.getMessage()));
        }
    }

    private void updateDequeueMetaFile(String filename, long offset) {
        MetaFile metadataFile = new MetaFile.Builder()
                .setFilename(filename)
                .setOffset(offset)
                .build();
        try {
            metadataFile.dumpToFile(this.spoolMetaFilePath.toFile());
        } catch (IOException e) {
            logger.error(String.format("Fail to update metadata file for dequeue - %s", e.getMessage()));
        }
    }

    private void checkAndProcessLastRecord(int recordPrefix) throws DRCommonException {
        if (recordPrefix == FSRecordSpooler.LAST_RECORD_DELIMITER) {  //last message of file spool found
            updateDequeueFile();
            deleteConsumedFiles();
            updateBuffer();
        }
    }

    private Object readFromBuffer(int readBytes, Class cls) throws DRCommonException{
        // A value straddling the buffer end triggers a refill. If the refill still does not hold
        // it, e.g. a record the producer is still writing, the caller gets
        // DREmptyBufferException, which dequeue turns into null.
        if (this.buffer.remaining() < readBytes) {
            updateBuffer();

            if (isEmpty() || this.buffer.remaining() < readBytes) {
                throw new DREmptyBufferException(String.format("No more data to read from file - %s", this.spoolDirectoryPath));
            }
        }

        byte recordByteArr[] = new byte[readBytes];
        this.buffer.get(recordByteArr, 0, readBytes);
        // ByteBuffer.wrap is big-endian by default, matching DEFAULT_BYTE_ORDER used by the
        // writer.
        ByteBuffer wrapped = ByteBuffer.wrap(recordByteArr);
        if (cls.equals(Integer.class)) {
            return wrapped.getInt();
        }

        if (cls.equals(Long.class)) {
            return wrapped.getLong();
        }

        if (cls.equals(ByteBuffer.class)) {
            return wrapped;
        }

        throw new DRCommonException(String.format("Not supported class in file %s - %s", this.spoolDirectoryPath, cls.getName()));
    }

    private Record dequeueRecord() {

        try {

            do {
                // Remember where this record's marker starts, so a refill keeps it and a failure
                // can skip past it.
                this.bufferOffset = this.buffer.position();

                Integer recordMagic = (Integer) readFromBuffer(MAGIC_NUMBER_BYTES, Integer.class);

                // On the end delimiter, the next file is loaded into the buffer. The finished file
                // is deleted once its records are committed.
                checkAndProcessLastRecord(recordMagic);

                if (recordMagic == MAGIC_NUMBER_RECORD) {
                    break;
                }

                // skip one byte and search again, unless the next file was just loaded
                if (recordMagic != FSRecordSpooler.LAST_RECORD_DELIMITER) {
                    this.buffer.position(this.bufferOffset + 1);
                }
            } while (true);

            int recordVersion = (Integer) readFromBuffer(RECORD_VERSION_BYTES, Integer.class);
            if (recordVersion != FS_SPOOLER_VERSION) {
                throw new DRCommonException(String.format("version doest not match, record version: '%d'", recordVersion));
            }

            int recordSize = (Integer) readFromBuffer(RECORD_LENGTH_BYTES, Integer.class);
            // A length that can never fit the read buffer would otherwise wait forever.
            if (recordSize < 0 || recordSize > getMessageByteSizeLimit()) {
                throw new DRCommonException(String.format("Invalid record length '%d' in file %s", recordSize, this.dequeueCurrentFile));
            }

            long recordCheckSum = (Long) readFromBuffer(RECORD_CHECKSUM_BYTES, Long.class);

            int recordByteArrLen = recordSize;

            ByteBuffer recordByteBuffer = (ByteBuffer) readFromBuffer(recordByteArrLen, ByteBuffer.class);

            // A stored checksum of 0 means the producer did not compute one, so the payload is not
            // verified.
            if (recordCheckSum != 0) {
                long expectedCheckSum = computeCheckSum(recordByteBuffer.array());
                if (recordCheckSum != expectedCheckSum) {
                    throw new DRCommonException(String.format("Checksum mismatched, this is not a valid record in file %s -  actual: %d expected:%d", this.spoolDirectoryPath, recordCheckSum, expectedCheckSum));
                }
            }

            // Buffer index 0 holds the file byte at dequeueBytesRead - limit.
            this.lastRecordPosition = (getFileIndex(this.dequeueCurrentFile) << 32)
                    + this.dequeueBytesRead - this.buffer.limit() + this.bufferOffset;
            this.lastRecordSize = RECORD_VERSION_AND_LENGTH_BYTES + recordSize;
            return Record.deserialize(recordByteBuffer.array());
        } catch (DREmptyBufferException e) {
            // The record is not complete yet: the next call reads it again from its marker.
            this.buffer.position(this.bufferOffset);
            logger.debug(e.getMessage());
        } catch (DRCommonException e) {
            // On a bad version or checksum, skip past this record's magic number so the next call
            // scans forward for the next record.
            bufferOffset += MAGIC_NUMBER_BYTES;
            this.buffer.position(bufferOffset);
            logger.error(String.format("Fail to dequeue record - %s", e.getMessage()));
        }
        return null;
    }

    // endregion

    // region Enqueue


    public static int getRecordDumpSize(Record record) throws DRCommonException {
        return RECORD_VERSION_AND_LENGTH_BYTES + record.serialize().length;
    }

    private boolean enqueueRecord(Record record) throws DRCommonException {


        // Files deleted by the consumer are only noticed by rescanning the directory, so the
        // running total is recomputed once it passes 90% of capacity. E.g. with a capacity of
        // 10,000 bytes the rescan starts above 9,000.
        if (enqueueCurrentSize > 0.9 * spoolCapacity) {
            calculateCurrentSize();
        }

        byte[] recordByteArr = record.serialize();

        int recordDumpSize = RECORD_VERSION_AND_LENGTH_BYTES + recordByteArr.length;

        // A full spool is reported by returning false, not by throwing, and the record is not
        // written.
        if (enqueueCurrentSize + recordDumpSize > spoolCapacity) {
            // do not throw exception, just return false
            logger.debug(String.format("Filesystem spooler max capacity '%d' reached.", spoolCapacity));
            return false;
        }

        // 0 is stored when checksums are disabled, and dequeue treats 0 as unchecked.
        long checksum = this.computeChecksum ? computeCheckSum(recordByteArr) : 0;

        try {
            if (this.enqueueCurrentFile == null) {
                initOutputStream();
            }

            ByteBuffer recordBuffer = ByteBuffer.allocate(recordDumpSize);
            recordBuffer.order(DEFAULT_BYTE_ORDER);

            recordBuffer.putInt(MAGIC_NUMBER_RECORD);

            recordBuffer.putInt(FS_SPOOLER_VERSION);

            recordBuffer.putInt(recordByteArr.length);

            recordBuffer.putLong(checksum);
            recordBuffer.put(recordByteArr);

            recordBuffer.flip();

            FileChannel out = this.enqueueFileOutputStream.getChannel();
            out.write(recordBuffer);
            this.enqueueFileOutputStream.flush();

            // The counter grows by the full on-disk size, header included.
            this.enqueueCurrentSize += recordDumpSize;

            updateEnqueueFile();

            setNonEmpty();
            return true;
        } catch (IOException e) {
            logger.debug(String.format("Exception while writing a record: %s", e.getMessage()));
        }

        return false;
    }

    public static long computeCheckSum(Record record) throws DRCommonException {
        return computeCheckSum(record.serialize());
    }

    /**
     * CRC32 of the serialized payload. The value fits in 32 bits but is stored in the 8-byte
     * checksum field.
     */
    private static long computeCheckSum(byte[] recordByteArr) {
        CRC32 crc = new CRC32();
        crc.reset();
        crc.update(recordByteArr);
        return crc.getValue();
    }

    // endregion

    // region RecordSpooler

    /**
     * Touches no disk: the configuration is read and checked by open().
     */
    public FSRecordSpooler(MappedConfig config) {
        super(config);
        this.isEmpty = true;
    }

    @Override
    public SpoolerType getType() {
        return SpoolerType.FILESYSTEM;
    }

    @Override
    public List<String> getRequiredConfigKeys() {
        ArrayList<String> requiredKeys = new ArrayList<>();
        requiredKeys.add("MLOPS_FILESYSTEM_DIRECTORY");
        requiredKeys.add("MLOPS_SPOOLER_ACTION");
        return requiredKeys;
    }

    @Override
    public List<String> getOptionalConfigKeys() {
        ArrayList<String> optionalKeys = new ArrayList<>();
        optionalKeys.add("MLOPS_FILESYSTEM_MAX_FILE_SIZE");
        optionalKeys.add("MLOPS_FILESYSTEM_MAX_NUM_FILES");
        optionalKeys.add("MLOPS_FILESYSTEM_METADATA_FILE");
        optionalKeys.add("MLOPS_FILESYSTEM_ACKNOWLEDGEMENT_DEADLINE");
        optionalKeys.add("MLOPS_SPOOLER_CHECKSUM");
        return optionalKeys;
    }

    /**
     * Sizes default to 0, so ENQUEUE fails in open() unless both limits are set. A relative
     * metadata file name is taken inside the spool directory.
     */
    @Override
    public void verifyConfig() throws DRCommonException {
        List<String> missingKeys = FindMissingConfigKeys();
        if (missingKeys.size() > 0) {
            throw new DRCommonException("Missing required configuration for: " + missingKeys);
        }
        this.spoolDirectoryPath = Paths.get(config.getStringValue("MLOPS_FILESYSTEM_DIRECTORY"));
        String metaFileName = config.getValueWithDefault("MLOPS_FILESYSTEM_METADATA_FILE", (String) null);
        this.spoolMetaFilePath = metaFileName == null ? null : this.spoolDirectoryPath.resolve(metaFileName);
        this.spoolFileMaxSize = config.getValueWithDefault("MLOPS_FILESYSTEM_MAX_FILE_SIZE", 0);
        this.spoolMaxFiles = config.getValueWithDefault("MLOPS_FILESYSTEM_MAX_NUM_FILES", 0);
        this.computeChecksum = config.getValueWithDefault("MLOPS_SPOOLER_CHECKSUM", true);
        this.ackDeadlineMs = config.getValueWithDefault("MLOPS_FILESYSTEM_ACKNOWLEDGEMENT_DEADLINE",
                DEFAULT_FS_ACK_DEADLINE_MS);
        try {
            this.action = Action.valueOf(config.getStringValue("MLOPS_SPOOLER_ACTION"));
        } catch (IllegalArgumentException e) {
            throw new DRCommonException("MLOPS_SPOOLER_ACTION must have a value in " + Arrays.toString(Action.values()));
        }
    }

    /**
     * Validation runs here, so any directory or setting problem is thrown as DRCommonException.
     */
    @Override
    public void open() throws DRCommonException {
        verifyConfig();
        this.isEmpty = true;
        this.init();
    }

    /**
     * The current spool file is left open for appending: a reopened producer goes on writing it.
     */
    @Override
    public void close() {
        if (this.enqueueFileOutputStream != null) {
            try {
                this.enqueueFileOutputStream.close();
            } catch (IOException e) {
                logger.warn(String.format("Fail to close spool file - %s", e.getMessage()));
            }
            this.enqueueFileOutputStream = null;
        }
    }

    /**
     * A record must fit in the dequeue read buffer together with its header.
     */
    @Override
    public int getMessageByteSizeLimit() {
        return BUFFER_SIZE - RECORD_VERSION_AND_LENGTH_BYTES;
    }

    @Override
    public boolean needsRetry() {
        return false;
    }

    /**
     * Writing stops at the first record refused, e.g. on a full spool; it and the records after it
     * travel with the thrown DRQueueException.
     */
    @Override
    public synchronized int enqueue(Collection<Record> records) throws DRQueueException {
        int enqueued = 0;
        Iterator<Record> iterator = records.iterator();
        while (iterator.hasNext()) {
            Record record = iterator.next();
            boolean written;
            try {
                written = enqueueRecord(record);
            } catch (DRCommonException e) {
                logger.error(String.format("Fail to enqueue record - %s", e.getMessage()));
                written = false;
            }
            if (!written) {
                List<Record> failedRecordList = new ArrayList<>();
                failedRecordList.add(record);
                iterator.forEachRemaining(failedRecordList::add);
                throw new DRQueueException("Failed to enqueue records to " + this.spoolDirectoryPath, failedRecordList);
            }
            enqueued++;
        }
        return enqueued;
    }

    /**
     * Records whose ack deadline passed, or that were nacked, are handed out again before new ones.
     * Without acks, the meta file moves past every record handed out.
     */
    @Override
    public synchronized Collection<Record> dequeue() throws DRQueueException {
        List<Record> records = new ArrayList<>();
        OffsetMeta expired;
        while (records.size() < FS_MAX_RECORDS_TO_DEQUEUE
                && (expired = this.offsetManager.findNextExpiredOffset(this.ackDeadlineMs)) != null) {
            this.offsetManager.trackOffsetRecord(expired);
            records.add((Record) this.recordsPendingAck.get(expired.getRecordId()));
        }
        while (records.size() < FS_MAX_RECORDS_TO_DEQUEUE) {
            Record record = dequeueRecord();
            if (record == null) {
                break;
            }
            records.add(record);
            if (this.enableDequeueAckRecord) {
                OffsetMeta offsetMeta = new OffsetMeta(this.lastRecordPosition, this.lastRecordSize, record.getId());
                this.offsetManager.trackOffsetRecord(offsetMeta);
                this.pendingOffsets.put(record.getId(), offsetMeta);
                addPendingRecord(record.getId(), record);
            } else {
                this.committedPosition = this.lastRecordPosition + this.lastRecordSize;
            }
        }
        if (!this.enableDequeueAckRecord && !records.isEmpty()) {
            commitPosition();
        }
        updateEmptyCount(records.size());
        return records;
    }

    /**
     * The meta file moves past the leading run of acked records, and spool files left behind are
     * deleted.
     */
    @Override
    public synchronized void ackRecords(Collection<String> recordIdList) throws DRQueueException {
        if (!this.enableDequeueAckRecord) {
            return;
        }
        for (String recordId : recordIdList) {
            OffsetMeta offsetMeta = this.pendingOffsets.remove(recordId);
            if (offsetMeta != null) {
                this.offsetManager.ackRecord(offsetMeta.getOffset());
            }
        }
        super.ackRecords(recordIdList);
        LinkedList<OffsetMeta> doneOffsets = this.offsetManager.findNextOffsetSinglePartition();
        if (doneOffsets != null && !doneOffsets.isEmpty()) {
            OffsetMeta last = doneOffsets.getLast();
            this.offsetManager.setLastCommittedOffset(last);
            this.committedPosition = last.getOffset() + last.getRecordSize();
            commitPosition();
        }
    }

    /**
     * A nacked record is handed out again by the next dequeue, as if its ack deadline had passed.
     */
    @Override
    public synchronized void nackRecords(Collection<String> recordIdList) throws DRQueueException {
        if (!this.enableDequeueAckRecord) {
            return;
        }
        for (String recordId : recordIdList) {
            OffsetMeta offsetMeta = this.pendingOffsets.get(recordId);
            if (offsetMeta != null) {
                offsetMeta.setTimestamp(0);
            }
        }
    }

    // endregion


}
