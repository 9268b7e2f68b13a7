/*
 * Sends the contents of a Spark DataFrame to the MLOps Java API: prediction rows with their
 * features, or actuals rows. Each public method first checks the DataFrame schema on the driver.
 * It then runs mapPartitions, where each partition builds its own MLOps instance with
 * configureMLOps, splits its rows into batches of 500, turns each batch into Java lists and
 * reports that batch. The mapped output has no rows, and the final count() is the action that
 * makes the partitions run. reportPredictionsScala also reports deployment stats once from the
 * driver, using a separate instance that it initializes and shuts down before the partition work
 * starts.
 */
package com.dorralin.mlops.scala.spark

import com.amazonaws.jmespath.InvalidTypeException
import com.dorralin.mlops.MLOps
import com.dorralin.mlops.common.constants.MLOpsConstants
import java.util
import org.apache.spark.sql._
import org.apache.spark.sql.types.DataTypes
import scala.collection.JavaConverters._
import org.apache.log4j.Logger
import org.apache.spark.TaskContext

object MLOpsSparkUtilsScala {

  /**
   * Gets the MLOps singleton with synchronous reporting and calls each setter only when its Option
   * is defined, so None skips that setter. Callers still have to call init() on the result.
   */
  private def configureMLOps(deploymentID: Option[String],
                     modelId: Option[String],
                     channelConfig: Option[String]): MLOps = {
    val mlops = MLOps.getInstance().setSyncReporting()
    if (deploymentID.isDefined) {
      mlops.setDeploymentId(deploymentID.get)
    }
    if (modelId.isDefined) {
      mlops.setModelId(modelId.get)
    }
    if (channelConfig.isDefined) {
      mlops.setChannelConfig(channelConfig.get)
    }
    mlops
  }

  /**
   * Returns (isRegression, hasAssocId). One target column means regression, and several mean
   * classification: ["p0","p1","p2"] gives isRegression = false. Each target must be a DoubleType
   * column. An empty target list throws, and so does a missing association column.
   */
  private def checkDataframe(dataFrame: DataFrame,
                             targetColumnNames: Array[String],
                             assocIdColName: Option[String],
                             logger: Logger): Tuple2[Boolean, Boolean] = {
    val isRegression = targetColumnNames.length == 1
    if (targetColumnNames.isEmpty) {
      throw new NoSuchElementException("Must provide target columns names")
    } else {
      for (targetName: String <- targetColumnNames) {
        logger.info("Target: " + targetName)
        if (dataFrame.columns.contains(targetName)) {
          // Make sure that target type is a double
          val targetColType = dataFrame.schema(targetName).dataType
          if (targetColType != DataTypes.DoubleType) {
            throw new IllegalArgumentException(s"Type of target column is not a double, got type [$targetColType] for column $targetName")
          }
        } else {
          throw new NoSuchFieldException(s"Column: $targetName is not part of input Dataframe")
        }
      }
    }
    var hasAssocId = false
    if (assocIdColName.isDefined) {
      // association id is optional, but if provided, make sure its part of the dataframe
      if (!dataFrame.columns.contains(assocIdColName.get)) {
        throw new NoSuchFieldException(s"assocIdColName [${assocIdColName.get}] is not part of input dataframe")
      } else {
        // A DataFrame can hold duplicate column names, for example after a join, so occurrences
        // are counted. The contains check above ensures the lookup finds the name, and a count of
        // 2 throws.
        val colCount = dataFrame.columns.groupBy(identity).mapValues(_.size)
        val assocIdColCount = colCount.get(assocIdColName.get)
        logger.info("colCount: " + colCount)
        if (assocIdColCount.get != 1) {
          throw new IllegalArgumentException(s"Error assocIdColName [${assocIdColName.get}] appear more than once in dataframe (count $assocIdColCount)")
        }
        hasAssocId = true
      }
    }
    return (isRegression, hasAssocId)
  }


  /**
   * Validates the frame, reports the row count and scoringTime once, then reports features and
   * predictions per partition in batches. Target columns are taken as predictions, the optional
   * association column as IDs, and every other column as a feature.
   */
  def reportPredictionsScala(dataFrame: DataFrame,
                             deploymentID: Option[String],
                             modelId: Option[String],
                             channelConfig: Option[String],
                             scoringTime: Double,
                             targetColumnNames: Array[String],
                             assocIdColName: Option[String] = None): Unit = {
    // Lazy and transient, so the logger is created only when first used.
    @transient lazy val logger = Logger.getLogger(getClass.getName)

    val featureSchema = dataFrame.schema
    val fieldPositions = featureSchema.indices
    val fieldNames = featureSchema.fieldNames
    // A partition of 1,200 rows is reported in three calls, with 500, 500 and 200 rows.
    val groupSize = 500

    // Encoder for the (empty) output of mapPartitions
    implicit def outputEncoder = Encoders.scalaDouble

    // Runs on the driver before any Spark job, so schema errors fail before data is read.
    val (isRegression, hasAssocId)  = checkDataframe(dataFrame, targetColumnNames, assocIdColName, logger)
    logger.info("isRegression: " + isRegression)
    logger.info("predictionColName.size " + targetColumnNames.size)
    logger.info("predictionColName " + targetColumnNames.toString)
    logger.info("assocIdColName " + assocIdColName)
    logger.info("hasAssocId: " + hasAssocId)

    // configure MLOps Java API to report deployment stats
    val mlops = configureMLOps(deploymentID, modelId, channelConfig)
      .init()

    // count() scans the whole DataFrame. The finally block shuts this driver-side instance down
    // even when reporting throws.
    try mlops.reportDeploymentStats(dataFrame.count(), scoringTime)
    finally mlops.shutdown()

    // This closure is shipped to executors, so it captures only the Option/String/Array parameters
    // and the values derived from them.
    val outputDf = dataFrame.mapPartitions(it => {

      val logger = Logger.getLogger(getClass.getName)
      val partId = TaskContext.getPartitionId()
      logger.info("Inside map iter " + partId)

      // configure MLOps Java API to report features and predictions
      val mlops = configureMLOps(deploymentID, modelId, channelConfig)
        .init()

      // Register the shutdown within a task completion listener,
      // even if the job is interrupted, the listener will be called to shutdown MLOps
      TaskContext.get().addTaskCompletionListener[Unit](_ => mlops.shutdown())

      // grouped is lazy, so each batch is built and reported only when the outer count() pulls the
      // iterator.
      it.grouped(groupSize).flatMap { results =>
        val rowsVector = results.toVector
        // The samples, predictions and assoc-ID lists are filled row by row in the same order, so
        // index i in each list refers to the same row.
        val regressionPredictionList = new util.ArrayList[Double](rowsVector.size)
        // this may not be used for regression but alas we need to declare it.
        val classificationPredictionList = new util.ArrayList[util.ArrayList[Double]]()
        val samplesList =  new util.ArrayList[util.Map[String, Object]]()
        val assocIdList = new util.ArrayList[String](rowsVector.size)
        rowsVector.foreach(row => {
          val sampleMap = new util.HashMap[String, Object]()
          // this may not be used for regression but alas we need to declare it.
          val classificationPrediction = new util.ArrayList[Double](util.Collections.nCopies(targetColumnNames.length, 0.0))

          // Classification values are placed in targetColumnNames order, and every column that is
          // neither a target nor the association ID becomes a feature keyed by its name.
          for ((pos, fieldName) <- fieldPositions.map(pos => (pos, fieldNames(pos)))) {
            // Every column falls into exactly one group: target, association ID or feature. A
            // column that is both a target and the assoc ID is handled as a target.
            val isFieldTarget = targetColumnNames.contains(fieldName)
            val isFieldAssocId = hasAssocId && fieldName == assocIdColName.get
            if (!isFieldTarget && !isFieldAssocId) {
              sampleMap.put(fieldName, row.get(pos).asInstanceOf[Object])
            } else if (isFieldTarget) {
              if (isRegression) {
                // In regression there is a single target field, so each row adds exactly one
                // prediction.
                regressionPredictionList.add(row.get(pos).asInstanceOf[Double])
              } else {
                // With targets ["a","b"], a field "b" holding 0.7 turns the row vector [0.0, 0.0]
                // into [0.0, 0.7]. Targets absent from the row would stay at 0.0.
                classificationPrediction.set(targetColumnNames.indexOf(fieldName), row.get(pos).asInstanceOf[Double])
              }
            } else if (isFieldAssocId) {
              // isFieldAssocId
                assocIdList.add(row.get(pos).toString)
            }
          }
          if (!isRegression) {
            classificationPredictionList.add(classificationPrediction)
          }
          samplesList.add(sampleMap)
        })

        logger.info("-------------------------------")
        logger.info("regressionPredictionList.size: " + regressionPredictionList.size)
        logger.info("classificationPredictionList.size: " + classificationPredictionList.size)
        logger.debug("classificationPredictionList: " + classificationPredictionList)
        logger.info("assocIdList.size " + assocIdList.size)
        logger.debug("assocIdList: " + assocIdList)
        logger.info("sampleList.size " + samplesList.size)
        logger.info(s"partId=${TaskContext.getPartitionId()}, size=${rowsVector.size}")
        logger.info("--------------------------------")
        val reportedFeatureRows = samplesList
        if (isRegression) {
          if (hasAssocId) {
            logger.info("calling mlops.reportPredictionsDataList")
            // Regression has no class names, so the last argument is null.
            mlops.reportPredictionsDataList(
              util.Arrays.asList(reportedFeatureRows.asScala.toArray: _*),
              regressionPredictionList,
              util.Arrays.asList(assocIdList.asScala.toArray: _*),
              null)
          } else {
            logger.info("calling mlops.reportPredictionsDataList")
            mlops.reportPredictionsDataList(
              util.Arrays.asList(reportedFeatureRows.asScala.toArray: _*),
              regressionPredictionList)
          }
        } else {
          if (hasAssocId) {
            logger.info("calling mlops.reportPredictionsDataList")
            // targetColumnNames is passed as the class names in the same order used to fill each
            // prediction vector.
            mlops.reportPredictionsDataList(
              util.Arrays.asList(reportedFeatureRows.asScala.toArray: _*),
              classificationPredictionList,
              assocIdList,
              util.Arrays.asList(targetColumnNames:_*)
            )
          } else {
            logger.info("calling mlops.reportPredictionsDataList")
            // null is passed for the association IDs when no assoc column was given.
            mlops.reportPredictionsDataList(
              util.Arrays.asList(reportedFeatureRows.asScala.toArray: _*),
              classificationPredictionList,
              null,
              util.Arrays.asList(targetColumnNames:_*)
            )
          }
        }
        // This list is empty, so flatMap emits nothing and outputDf has no rows.
        val predictions = new util.ArrayList[Double](results.size)
        // Returning empty array for `outputDf`.  The predictions will
        // have to be re-joined with the features upstream.
        predictions.asScala
      }
    })

    // This action runs every partition's reporting, and the logged count is expected to be 0.
    val count = outputDf.count()
    logger.info("Done running mapPartitions count=" + count)

  }

  /**
   * The association ID, value and timestamp columns are required. The was-acted-on column is
   * optional, but when it is present it must be BooleanType. Returns whether that column is
   * present.
   */
  private def checkActualsDataframe(dataFrame: DataFrame,
                                    logger: Logger): Boolean = {
    if (!dataFrame.columns.contains(MLOpsConstants.ACTUALS_ASSOCIATION_ID_KEY)) {
      throw new NoSuchFieldException(s"association ID column [${MLOpsConstants.ACTUALS_ASSOCIATION_ID_KEY}] is not part of input dataframe")
    }
    if (!dataFrame.columns.contains(MLOpsConstants.ACTUALS_VALUE_KEY)) {
      throw new NoSuchFieldException(s"value column [${MLOpsConstants.ACTUALS_VALUE_KEY}] is not part of input dataframe")
    }
    if (!dataFrame.columns.contains(MLOpsConstants.ACTUALS_TIMESTAMP_KEY)) {
      throw new NoSuchFieldException(s"timestamp column [${MLOpsConstants.ACTUALS_TIMESTAMP_KEY}] is not part of input dataframe")
    }
    var hasActOn = false
    if (dataFrame.columns.contains(MLOpsConstants.ACTUALS_WAS_ACTED_ON_KEY)) {
      hasActOn = true
      // Make sure that type provided is as expected
      val colType = dataFrame.schema(MLOpsConstants.ACTUALS_WAS_ACTED_ON_KEY).dataType
      if (colType != DataTypes.BooleanType) {
        throw new InvalidTypeException(s"column ${MLOpsConstants.ACTUALS_WAS_ACTED_ON_KEY} type is not boolean -> ")
      }
    }
    return hasActOn
  }


  /**
   * Reports actuals per partition in batches of 500. It uses the fixed column names from
   * MLOpsConstants instead of caller-chosen columns.
   */
  def reportActuals(dataFrame: DataFrame,
                             deploymentID: Option[String],
                             modelId: Option[String],
                             channelConfig: Option[String]): Unit = {
    @transient lazy val logger = Logger.getLogger(getClass.getName)

    val featureSchema = dataFrame.schema
    val groupSize = 500

    // Encoder for the (empty) output of mapPartitions
    implicit def outputEncoder = Encoders.scalaDouble

    // Validated on the driver so a missing column fails before any partition runs.
    val hasActOn = checkActualsDataframe(dataFrame, logger)

    val outputDf = dataFrame.mapPartitions(it => {

      val logger = Logger.getLogger(getClass.getName)
      val partId = TaskContext.getPartitionId()
      logger.info("Inside map iter " + partId)

      // configure MLOps Java API to report actuals
      val mlops = configureMLOps(deploymentID, modelId, channelConfig)
        .init()

      // Register the shutdown within a task completion listener,
      // even if the job is interrupted, the listener will be called to shutdown MLOps
      TaskContext.get().addTaskCompletionListener[Unit](_ => mlops.shutdown())

      it.grouped(groupSize).flatMap { results =>
        val rowsVector = results.toVector
        val actualsList = new util.ArrayList[util.Map[String, Object]]()

        rowsVector.foreach(row => {
          // Rows default to false when the frame has no was-acted-on column.
          val actOnValue: Boolean =  if (hasActOn) row.getAs[Boolean](MLOpsConstants.ACTUALS_WAS_ACTED_ON_KEY) else false
          // The association ID is converted with toString, so a numeric ID such as 42 is sent as
          // "42". The timestamp is read as a String.
          val actualMap:  util.Map[String, Object] = com.dorralin.mlops.MLOps.getActualMap(
            row.getAs[Object](MLOpsConstants.ACTUALS_ASSOCIATION_ID_KEY).toString,
            row.getAs[Object](MLOpsConstants.ACTUALS_VALUE_KEY),
            actOnValue,
            row.getAs[String](MLOpsConstants.ACTUALS_TIMESTAMP_KEY))
          actualsList.add(actualMap)
        })

        logger.info("-------------------------------")
        logger.info("actualsList.size: " + actualsList.size)
        logger.info(s"partId=${TaskContext.getPartitionId()}, size=${rowsVector.size}")
        logger.info("--------------------------------")

        val reportedFeatureRows = actualsList

        logger.info("calling mlops.reportPredictionsDataList")
        // Makes one reportActuals call per batch of at most 500 rows.
        mlops.reportActuals(util.Arrays.asList(reportedFeatureRows.asScala.toArray: _*))

        val predictions = new util.ArrayList[Double](results.size)
        // Returning empty array for `outputDf`.
        predictions.asScala
      }
    })
    // Forces the lazy partitions to run. The output is empty, so the logged count is expected to
    // be 0.
    val count = outputDf.count()
    logger.info("Done running mapPartitions count=" + count)

  }

}
