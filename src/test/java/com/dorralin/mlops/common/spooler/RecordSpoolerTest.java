package com.dorralin.mlops.common.spooler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRQueueException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.filesystem.FSRecordSpooler;
import com.dorralin.mlops.common.spooler.filesystem.MetaFile;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordSpoolerTest {

    private static Record record(int i) {
        return new Record.Builder()
                .setDeploymentId("deployment-" + i)
                .setData(("{\"n\":" + i + "}").getBytes())
                .setDataType(i % 2 == 0 ? DataType.DEPLOYMENT_STATS : DataType.PREDICTIONS_DATA)
                .setDataFormat(DataFormat.JSON)
                .build();
    }

    private static List<Record> records(int from, int to) {
        return IntStream.range(from, to).mapToObj(RecordSpoolerTest::record).collect(Collectors.toList());
    }

    private static List<String> texts(Collection<Record> records) {
        return records.stream().map(r -> r.getHeader().getDataType() + " " + r.getHeader().getDeploymentId()
                + " " + r.getMetricString()).collect(Collectors.toList());
    }

    private static List<String> ids(Collection<Record> records) {
        return records.stream().map(Record::getId).collect(Collectors.toList());
    }

    private static MappedConfig fsConfig(Path dir, String action) throws Exception {
        MappedConfig config = new MappedConfig();
        config.setValue("MLOPS_FILESYSTEM_DIRECTORY", dir.toString());
        config.setValue("MLOPS_SPOOLER_ACTION", action);
        config.setValue("MLOPS_FILESYSTEM_MAX_FILE_SIZE", 300);
        config.setValue("MLOPS_FILESYSTEM_MAX_NUM_FILES", 100);
        return config;
    }

    private static RecordSpooler open(MappedConfig config, SpoolerType type) throws DRCommonException {
        RecordSpooler spooler = RecordSpoolerFactory.create(config, type);
        spooler.open();
        return spooler;
    }

    // P1
    @Test
    void filesystemSpoolIsReadInOrderAndAckedRecordsStayReadAfterReopen(@TempDir Path dir) throws Exception {
        RecordSpooler producer = open(fsConfig(dir, "ENQUEUE"), SpoolerType.FILESYSTEM);
        assertEquals(5, producer.enqueueWithRetry(records(0, 5)));

        RecordSpooler consumer = open(fsConfig(dir, "DEQUEUE"), SpoolerType.FILESYSTEM);
        List<Record> first = new ArrayList<>(consumer.dequeueWithRetry());
        assertEquals(texts(records(0, 5)), texts(first));
        consumer.ackRecordsWithRetry(ids(first.subList(0, 3)));

        // the producer is still writing, into a second spool file
        assertEquals(5, producer.enqueueWithRetry(records(5, 10)));
        assertTrue(Files.exists(dir.resolve("fs_spool.2")));
        assertEquals(texts(records(5, 10)), texts(consumer.dequeueWithRetry()));
        consumer.close();

        RecordSpooler reopened = open(fsConfig(dir, "DEQUEUE"), SpoolerType.FILESYSTEM);
        Collection<Record> again = reopened.dequeueWithRetry();
        assertEquals(texts(records(3, 10)), texts(again));
        reopened.ackRecordsWithRetry(ids(again));
        assertFalse(Files.exists(dir.resolve("fs_spool.1")));
        producer.close();
        reopened.close();
        assertTrue(open(fsConfig(dir, "DEQUEUE"), SpoolerType.FILESYSTEM).dequeueWithRetry().isEmpty());
    }

    // P2
    @Test
    void memorySpoolersHandRecordsToAConsumerOfTheSameQueue() throws Exception {
        for (SpoolerType type : Arrays.asList(SpoolerType.MEMORY, SpoolerType.ASYNC_MEMORY)) {
            MappedConfig config = new MappedConfig();
            config.setValue("MLOPS_MEMORY_QUEUE_URL", "queue-" + type);
            RecordSpooler producer = open(config, type);
            RecordSpooler consumer = open(config, type);
            assertEquals(4, producer.enqueueWithRetry(records(0, 4)));
            producer.close();
            List<Record> got = new ArrayList<>(consumer.dequeueWithRetry());
            assertEquals(texts(records(0, 4)), texts(got), type.name());
            consumer.ackRecordsWithRetry(ids(got.subList(1, 4)));
            consumer.nackRecordsWithRetry(ids(got.subList(0, 1)));
            Collection<Record> again = consumer.dequeueWithRetry();
            for (int i = 0; again.isEmpty() && i < 50; i++) {
                Thread.sleep(20);
                again = consumer.dequeueWithRetry();
            }
            assertEquals(texts(got.subList(0, 1)), texts(again), type.name());
            assertTrue(consumer.dequeueWithRetry().isEmpty());
        }
    }

    // P3
    @Test
    void factoryLoadsTransportSpoolersByClassName() throws Exception {
        for (SpoolerType type : Arrays.asList(SpoolerType.SQS, SpoolerType.RABBITMQ, SpoolerType.PUBSUB)) {
            assertEquals(type, RecordSpoolerFactory.create(new MappedConfig(), type).getType());
        }
        DRCommonException e = assertThrows(DRCommonException.class,
                () -> RecordSpoolerFactory.create(new MappedConfig(), SpoolerType.KAFKA));
        assertTrue(e.getMessage().contains("class was not found"), e.getMessage());
        assertThrows(DRCommonException.class, () -> RecordSpoolerFactory.create(new MappedConfig(), SpoolerType.STDOUT));
    }

    @Test
    void nackedAndExpiredRecordsComeBackAndOnlyTheAckedPrefixMovesTheMetaFile(@TempDir Path dir) throws Exception {
        open(fsConfig(dir, "ENQUEUE"), SpoolerType.FILESYSTEM).enqueueWithRetry(records(0, 3));
        MappedConfig config = fsConfig(dir, "DEQUEUE");
        config.setValue("MLOPS_FILESYSTEM_ACKNOWLEDGEMENT_DEADLINE", 200);
        RecordSpooler consumer = open(config, SpoolerType.FILESYSTEM);
        List<Record> got = new ArrayList<>(consumer.dequeueWithRetry());
        assertEquals(3, got.size());

        consumer.nackRecordsWithRetry(ids(got.subList(0, 1)));
        consumer.ackRecordsWithRetry(ids(got.subList(1, 2)));
        assertEquals(texts(got.subList(0, 1)), texts(consumer.dequeueWithRetry()));
        // record 1 is acked but record 0 is not: nothing is committed yet
        assertFalse(Files.exists(dir.resolve("spool_meta.consumer")));

        consumer.ackRecordsWithRetry(ids(got.subList(0, 1)));
        long twoRecords = FSRecordSpooler.getRecordDumpSize(got.get(0)) + FSRecordSpooler.getRecordDumpSize(got.get(1));
        MetaFile meta = MetaFile.fromJson(dir.resolve("spool_meta.consumer"));
        assertEquals("fs_spool.1", meta.getFilename());
        assertEquals(twoRecords, meta.getOffset());

        Thread.sleep(400);
        assertEquals(texts(got.subList(2, 3)), texts(consumer.dequeueWithRetry()));
    }

    @Test
    void withoutAcksTheMetaFileFollowsEachDequeue(@TempDir Path dir) throws Exception {
        open(fsConfig(dir, "ENQUEUE"), SpoolerType.FILESYSTEM).enqueueWithRetry(records(0, 2));
        MappedConfig config = fsConfig(dir, "DEQUEUE");
        config.setValue("MLOPS_SPOOLER_DEQUEUE_ACK_RECORDS", false);
        assertEquals(2, open(config, SpoolerType.FILESYSTEM).dequeueWithRetry().size());
        assertTrue(open(config, SpoolerType.FILESYSTEM).dequeueWithRetry().isEmpty());
    }

    @Test
    void halfWrittenRecordIsReadOnceComplete(@TempDir Path dir) throws Exception {
        Record record = record(7);
        byte[] payload = record.serialize();
        ByteBuffer full = ByteBuffer.allocate(FSRecordSpooler.RECORD_VERSION_AND_LENGTH_BYTES + payload.length);
        full.putInt(FSRecordSpooler.MAGIC_NUMBER_RECORD).putInt(FSRecordSpooler.FS_SPOOLER_VERSION)
                .putInt(payload.length).putLong(FSRecordSpooler.computeCheckSum(record)).put(payload);
        byte[] bytes = full.array();
        Path file = dir.resolve("fs_spool.1");
        Files.write(file, Arrays.copyOf(bytes, 30));

        RecordSpooler consumer = open(fsConfig(dir, "DEQUEUE"), SpoolerType.FILESYSTEM);
        assertTrue(consumer.dequeueWithRetry().isEmpty());
        try (FileOutputStream out = new FileOutputStream(file.toFile(), true)) {
            out.write(bytes, 30, bytes.length - 30);
        }
        assertEquals(texts(List.of(record)), texts(consumer.dequeueWithRetry()));
    }

    @Test
    void payloadEndingInTheDelimiterDoesNotEndTheFileOnReopen(@TempDir Path dir) throws Exception {
        Record first = new Record.Builder().setDeploymentId("deployment-0")
                .setData(ByteBuffer.allocate(4).putInt(FSRecordSpooler.LAST_RECORD_DELIMITER).array())
                .setDataType(DataType.PREDICTIONS_DATA).setDataFormat(DataFormat.BYTE_ARRAY).build();
        open(fsConfig(dir, "ENQUEUE"), SpoolerType.FILESYSTEM).enqueueWithRetry(List.of(first, record(1)));
        RecordSpooler consumer = open(fsConfig(dir, "DEQUEUE"), SpoolerType.FILESYSTEM);
        List<Record> got = new ArrayList<>(consumer.dequeueWithRetry());
        assertEquals(2, got.size());
        consumer.ackRecordsWithRetry(ids(got.subList(0, 1)));
        consumer.close();

        RecordSpooler reopened = open(fsConfig(dir, "DEQUEUE"), SpoolerType.FILESYSTEM);
        assertEquals(texts(records(1, 2)), texts(reopened.dequeueWithRetry()));
    }

    @Test
    void nackThatCannotReEnqueueKeepsTheRecordsForALaterNack() throws Exception {
        MappedConfig config = new MappedConfig();
        config.setValue("MLOPS_MEMORY_QUEUE_URL", "queue-nack-closed");
        RecordSpooler spooler = open(config, SpoolerType.MEMORY);
        spooler.enqueueWithRetry(records(0, 2));
        List<String> got = ids(spooler.dequeueWithRetry());
        spooler.close();
        DRQueueException e = assertThrows(DRQueueException.class, () -> spooler.nackRecords(got));
        assertEquals(got, e.getRecordIdList());

        spooler.open();
        spooler.nackRecords(e.getRecordIdList());
        assertEquals(texts(records(0, 2)), texts(spooler.dequeueWithRetry()));
    }

    @Test
    void emptyAfterFiveFetchesWithoutRecordsUntilOneArrives() throws Exception {
        MappedConfig config = new MappedConfig();
        config.setValue("MLOPS_MEMORY_QUEUE_URL", "queue-empty");
        RecordSpooler spooler = open(config, SpoolerType.MEMORY);
        for (int i = 0; i < 4; i++) {
            spooler.dequeueWithRetry();
        }
        assertFalse(spooler.empty());
        spooler.dequeueWithRetry();
        assertTrue(spooler.empty());
        spooler.enqueueWithRetry(records(0, 1));
        spooler.dequeueWithRetry();
        assertFalse(spooler.empty());
    }
}
