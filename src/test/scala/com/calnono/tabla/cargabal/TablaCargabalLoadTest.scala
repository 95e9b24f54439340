/*
 * Runs the whole job in a local HiveContext against the tables created by stubs/lake/lake.hql. It
 * checks the rows of the output and inconsistencies tables, twice, to show that a rerun replaces
 * the partition instead of appending to it. It then checks that CargabalDSL.saveIncons writes to
 * the table it is given, and that the pretty log file exists.
 */
package com.calnono.tabla.cargabal

import java.io.File

import com.calnono.arda.extensions.PrettyTrace
import com.calnono.supra.core.spark.util.SparkContextUtil
import com.calnono.tabla.cargabal.config.Args
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class TablaCargabalLoadTest {

  @Test def loadsTheMonthAndReloadsItsPartition(): Unit = SparkContextUtil.withHiveContext("test") { sqlContext =>
    // The output tables are dropped so earlier test runs leave no rows behind.
    stubs.SparkSql.run(sqlContext, Source.fromFile("stubs/lake/lake.hql").mkString +
      ";DROP TABLE IF EXISTS cargabal.tabla_cargabal;DROP TABLE IF EXISTS cargabal.tabla_cargabal_inconsistencias;DROP TABLE IF EXISTS cargabal.otras_inconsistencias")
    sqlContext.setConf("hive.exec.dynamic.partition.mode", "nonstrict")
    sqlContext.setConf("spark.sql.hive.convertMetastoreParquet", "false")
    sqlContext.setConf("spark.sql.tungsten.enabled", "false")
    val params = TablaCargabalDriver.loadParams(ConfigFactory.load("tablacargabal.conf"),
      Args("tablacargabal.conf", "20261130", "20261215080000", "cargabal", "tabla_cargabal", "staging", "target/test-hive/checkpointdir"))
    // Nulls print as empty strings and rows are sorted, so comparisons do not depend on Spark's
    // row order.
    def rows(table: String) = sqlContext.table(table).collect().map(_.toSeq.map(Option(_).getOrElse("")).mkString(",")).sorted.toSeq
    // Ends with the partition value, since data_date_part follows motivo.
    val reason = "ambigüedad en algun(os) campo(s),20261130"

    for (_ <- 1 to 2) {
      TablaCargabalJob.run(params)(sqlContext)
      assertEquals(Seq(
        "0182,R1,C1,150.75,15.00,,,,,,,,,,,-1.50,,2.00,,,,,,,,,,20261130",
        "0182,R2,C2,200.00,,,,,,,,,,,,,,,,,,,,,,,,20261130"), rows("cargabal.tabla_cargabal"))
      // Every row of an ambiguous group is kept. R3 differs in one amount, and R4 in its concept.
      assertEquals(Seq(
        "0182,R3,C3,300.00,,,,,,,,,,,,,7.00,,,,,,,,,,," + reason,
        "0182,R3,C3,300.00,,,,,,,,,,,,,8.00,,,,,,,,,,," + reason,
        "0182,R4,C4,400.00,,,,,,,,,,,,,,,,,,,,,,,," + reason,
        "0182,R4,C5,400.00,,,,,,,,,,,,,,,,,,,,,,,," + reason), rows("cargabal.tabla_cargabal_inconsistencias"))
    }
    // saveIncons writes to the table it is given.
    sqlContext.sql("CREATE TABLE cargabal.otras_inconsistencias LIKE cargabal.tabla_cargabal_inconsistencias")
    new CargabalDSL(sqlContext.table("cargabal.tabla_cargabal_inconsistencias").drop("data_date_part"))(
      sqlContext, new PropertiesManager(params), new PrettyTrace(sqlContext)).saveIncons("cargabal.otras_inconsistencias")
    assertEquals(rows("cargabal.tabla_cargabal_inconsistencias"), rows("cargabal.otras_inconsistencias"))
    // The trace log is named after the load date and the Spark application id.
    assertTrue(new File("target/test-hive/pretty_logs/tabla_cargabal").list()
      .exists(_.endsWith(s"__20261130_${sqlContext.sparkContext.applicationId}.log")))
  }
}
