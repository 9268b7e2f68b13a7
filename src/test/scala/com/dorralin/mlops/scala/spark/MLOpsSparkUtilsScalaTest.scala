/*
 * Runs the Scala reporting object and the Java MLOpsSparkUtils entry points on a local two-thread
 * Spark session, then reads their output back from a temporary filesystem spool. Each test passes
 * a two-slice DataFrame and a channel string naming its own temp directory to a reporting call. It
 * then drains every spooled record, keeps those of one data type and parses their metric strings
 * as JSON. One session serves all tests, because the per-class lifecycle lets the BeforeAll and
 * AfterAll hooks be instance methods.
 */
package com.dorralin.mlops.scala.spark

import com.dorralin.mlops.common.config.MappedConfig
import com.dorralin.mlops.common.enums.{DataType, SpoolerType}
import com.dorralin.mlops.common.records.Record
import com.dorralin.mlops.common.spooler.RecordSpoolerFactory
import com.dorralin.mlops.spark.MLOpsSparkUtils
import com.google.gson.{JsonObject, JsonParser}
import java.nio.file.Path
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.types.{DataTypes, StructType}
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows, assertTrue}
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.io.TempDir
import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

/**
 * The Scala object's jobs, and 004's Java MLOpsSparkUtils over it, on a local Spark with DataFrames
 * in more than one partition, read back from the filesystem spool.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MLOpsSparkUtilsScalaTest {
  /**
   * Set by startSpark and shared by every test, so it is null until the BeforeAll hook has run.
   */
  private var spark: SparkSession = _

  @BeforeAll
  def startSpark(): Unit = {
    spark = SparkSession.builder().master("local[2]").appName("MLOpsSparkUtilsScalaTest")
      .config("spark.ui.enabled", "false").config("spark.driver.host", "localhost")
      .config("spark.driver.bindAddress", "127.0.0.1").getOrCreate()
  }

  @AfterAll
  def stopSpark(): Unit = spark.stop()

  private def channelConfig(dir: Path): String =
    // Semicolon-separated key=value pairs that point a filesystem spooler at the test's directory.
    s"spooler_type=FILESYSTEM;directory=$dir;max_file_size=1048576;max_num_files=5"

  private def dataFrame(schema: StructType, rows: Seq[Row]): DataFrame =
    // Two slices spread the rows over two partitions, and the first test expects two prediction
    // messages for its six rows.
    spark.createDataFrame(spark.sparkContext.parallelize(rows, 2), schema)

  /** Six rows of id, the "no" class, f1, the "yes" class: classes not in target column order. */
  private def scoredRows(): DataFrame = dataFrame(
    new StructType().add("id", DataTypes.StringType).add("no", DataTypes.DoubleType)
      .add("f1", DataTypes.IntegerType).add("yes", DataTypes.DoubleType),
    (0 until 6).map(i => Row("a" + i, 1 - i / 10.0, i, i / 10.0)))

  /**
   * A second spooler in DEQUEUE mode on the same directory reads back what the reporting call
   * wrote; it keeps dequeuing until it gets an empty batch, so every spooled record is collected
   * before the type filter.
   */
  private def spooled(dir: Path, dataType: DataType): Seq[JsonObject] = {
    val config = new MappedConfig()
    config.setValue("MLOPS_FILESYSTEM_DIRECTORY", dir.toString)
    config.setValue("MLOPS_SPOOLER_ACTION", "DEQUEUE")
    val spooler = RecordSpoolerFactory.create(config, SpoolerType.FILESYSTEM)
    spooler.open()
    val records = ArrayBuffer[Record]()
    var batch = spooler.dequeue()
    while (!batch.isEmpty) {
      records ++= batch.asScala
      batch = spooler.dequeue()
    }
    spooler.close()
    records.filter(_.getHeader.getDataType == dataType)
      .map(r => JsonParser.parseString(r.getMetricString).getAsJsonObject)
  }

  /** Class name to probability, per association id (or per feature f1 when there are no ids). */
  private def predictionsByRow(messages: Seq[JsonObject], key: JsonObject => Seq[String]): Map[String, Map[String, Double]] =
    // Zips each message's row keys with its predictions rows, and each row's values with
    // classNames, so classNames [yes,no] and row [0.4,0.6] give yes->0.4, no->0.6; a duplicate key
    // across messages keeps the later one.
    messages.flatMap { m =>
      val classes = m.getAsJsonArray("classNames").asScala.map(_.getAsString).toSeq
      key(m).zip(m.getAsJsonArray("predictions").asScala.map(p =>
        classes.zip(p.getAsJsonArray.asScala.map(_.getAsDouble)).toMap))
    }.toMap

  @Test
  def k4PredictionsScalaWithAssociationIds(@TempDir dir: Path): Unit = {
    // The targets are passed as yes,no but the frame has "no" before "yes", so the check below
    // shows that columns are matched by name; row a3 expects yes 0.3 and no 0.7.
    MLOpsSparkUtilsScala.reportPredictionsScala(scoredRows(), Some("dep1"), Some("model1"),
      Some(channelConfig(dir)), 2.5, Array("yes", "no"), Some("id"))

    val stats = spooled(dir, DataType.DEPLOYMENT_STATS)
    assertEquals(1, stats.size)
    assertEquals(6, stats.head.get("numPredictions").getAsInt)
    val messages = spooled(dir, DataType.PREDICTIONS_DATA)
    assertEquals(2, messages.size)
    // Only f1 is reported as a feature, because id and the two class columns are left out.
    messages.foreach(m => assertEquals(Set("f1"), m.getAsJsonObject("features").keySet.asScala.toSet))
    val byId = predictionsByRow(messages, _.getAsJsonArray("associationIds").asScala.map(_.getAsString).toSeq)
    assertEquals((0 until 6).map(i => "a" + i -> Map("yes" -> i / 10.0, "no" -> (1 - i / 10.0))).toMap, byId)
  }

  @Test
  def k4JavaEntryPointsWithoutIdsAndActuals(@TempDir dir: Path): Unit = {
    MLOpsSparkUtils.reportPredictions(scoredRows().drop("id"), "dep1", "model1", channelConfig(dir), 1.0,
      java.util.Arrays.asList("yes", "no"))
    // With no ids, rows are keyed by their distinct f1 values 0 to 5, giving six entries.
    val byF1 = predictionsByRow(spooled(dir, DataType.PREDICTIONS_DATA),
      _.getAsJsonObject("features").getAsJsonArray("f1").asScala.map(_.getAsInt.toString).toSeq)
    assertEquals(6, byF1.size)
    assertEquals(Map("yes" -> 0.4, "no" -> 0.6), byF1("4"))

    MLOpsSparkUtils.reportActuals(dataFrame(
      new StructType().add("associationId", DataTypes.IntegerType).add("actualValue", DataTypes.StringType)
        .add("timestamp", DataTypes.StringType),
      (0 until 5).map(i => Row(i, if (i % 2 == 0) "yes" else "no", s"2024-01-0${i + 1}T00:00:00Z"))),
      "dep1", "model1", channelConfig(dir))
    val actuals = spooled(dir, DataType.ACTUALS_DATA).flatMap(_.getAsJsonArray("actualsList").asScala)
      .map(_.getAsJsonObject).map(a => a.get("associationId").getAsString -> a).toMap
    assertEquals(Set("0", "1", "2", "3", "4"), actuals.keySet)
    assertEquals("no", actuals("3").get("actualValue").getAsString)
    // The frame has no wasActedOn column, yet each actual carries it as false.
    assertTrue(!actuals("3").get("wasActedOn").getAsBoolean)
  }

  @Test
  def targetThatIsNotADoubleGetsTheObjectsError(@TempDir dir: Path): Unit = {
    // f1 is an integer column, so naming it as a class makes the call fail.
    val error = assertThrows(classOf[IllegalArgumentException], () =>
      MLOpsSparkUtilsScala.reportPredictionsScala(scoredRows(), Some("dep1"), Some("model1"),
        Some(channelConfig(dir)), 1.0, Array("yes", "f1")))
    assertTrue(error.getMessage.contains("not a double"), error.getMessage)
    // scoredRows has no associationId or actualValue column.
    assertThrows(classOf[NoSuchFieldException], () =>
      MLOpsSparkUtilsScala.reportActuals(scoredRows(), Some("dep1"), Some("model1"), Some(channelConfig(dir))))
    // Neither failing call left any file in the spool directory.
    assertEquals(0, dir.toFile.list().length)
  }
}
