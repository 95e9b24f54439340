// Stand-in for the company library com.calnono.arda.extensions, which is not available here:
// only the members this job calls.
package com.calnono.arda

import org.apache.hadoop.fs.Path
import org.apache.log4j.Logger
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.{DataFrame, Row, SQLContext, SaveMode}
import org.joda.time.{DateTime, DateTimeZone}

import scala.collection.mutable.ArrayBuffer

package object extensions {
  implicit class SplitDataFrame(dataframe: DataFrame) {
    /**
     * Groups the rows by the key columns and calls f with every column's set of distinct values in the group.
     * Groups where f is false go to the first DataFrame (one row each when oneRowPerGroup), the others, with
     * all their rows and reason in the column "motivo", to the second.
     */
    def splitByFunc(keys: Set[String], oneRowPerGroup: Boolean, f: Set[(String, Set[Any])] => Boolean,
                    reason: String): (DataFrame, DataFrame) = {
      val columns = dataframe.columns
      val keyIndexes = columns.indices.filter(i => keys(columns(i)))
      // Plain values, not rows: a row's schema would drag Scala reflection into Spark's size estimates.
      val groups = dataframe.rdd.map(_.toSeq).groupBy(values => keyIndexes.map(values)).values
        .map(rows => (f(columns.indices.map(i => columns(i) -> rows.map(_(i)).toSet).toSet), rows))
      val ok = groups.filter(!_._1).flatMap { case (_, rows) => if (oneRowPerGroup) rows.take(1) else rows }.map(Row.fromSeq)
      val ko = groups.filter(_._1).flatMap(_._2).map(values => Row.fromSeq(values :+ reason))
      (dataframe.sqlContext.createDataFrame(ok, dataframe.schema),
        dataframe.sqlContext.createDataFrame(ko, dataframe.schema.add("motivo", StringType)))
    }
  }
}

package extensions {

  class PrettyTrace(sqlContext: SQLContext) {
    private val logger = Logger.getLogger(getClass.getName)
    private val lines = ArrayBuffer[String]()

    def log(message: String): PrettyTrace = {
      lines += message
      logger.info(message)
      this
    }

    def save(path: String): Unit = {
      val file = new Path(path)
      val out = file.getFileSystem(sqlContext.sparkContext.hadoopConfiguration).create(file)
      try out.write(lines.mkString("", "\n", "\n").getBytes("UTF-8")) finally out.close()
    }
  }

  object ArdaExtensions {
    def localMillisToUTCTimestamp(millis: Long): String = new DateTime(millis, DateTimeZone.UTC).toString("yyyyMMddHHmmss")

    def millisToHHmmss(millis: Long): String = {
      val seconds = millis / 1000
      f"${seconds / 3600}%02d:${seconds / 60 % 60}%02d:${seconds % 60}%02d"
    }
  }

  object DataframeWriter {
    /** Overwrites the partition data_date_part=loadDate of the Hive table with df, in at most files files. */
    def writeHdfs(df: DataFrame, sqlContext: SQLContext, table: String, loadDate: String, files: Int): Unit =
      df.withColumn("data_date_part", lit(loadDate)).coalesce(files)
        .write.mode(SaveMode.Overwrite).partitionBy("data_date_part").insertInto(table)
  }

  object HdfsDefrag {
    /** Rewrites the partition data_date_part=loadDate of the table as one file. */
    def defrag(df: DataFrame, sqlContext: SQLContext, table: String, loadDate: String): Unit =
      DataframeWriter.writeHdfs(sqlContext.table(table).where(col("data_date_part") === loadDate).drop("data_date_part"),
        sqlContext, table, loadDate, 1)
  }
}
