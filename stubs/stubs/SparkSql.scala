// Stand-in for Spark's SQL shell (spark-sql), which this machine does not have:
// -f FILE runs a HiveQL file, statements split on ";"; -e SQL runs one statement and prints its rows.
package stubs

import com.calnono.supra.core.spark.util.SparkContextUtil
import org.apache.spark.sql.{DataFrame, SQLContext}

import scala.io.Source

object SparkSql {
  def run(sqlContext: SQLContext, hiveQl: String): Seq[DataFrame] =
    hiveQl.split(";").map(_.trim).filter(_.nonEmpty).map(sqlContext.sql)

  def main(args: Array[String]): Unit = SparkContextUtil.withHiveContext("spark-sql") { sqlContext =>
    args match {
      case Array("-f", file) => run(sqlContext, Source.fromFile(file, "UTF-8").mkString)
      case Array("-e", statement) => run(sqlContext, statement).last.collect().foreach(row => println(row.mkString("\t")))
    }
  }
}
