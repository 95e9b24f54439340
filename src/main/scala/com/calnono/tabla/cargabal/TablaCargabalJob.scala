/*
 * Runs the load: it builds a PropertiesManager from the merged config, reads and joins the source
 * tables through CargabalDSL, and splits the rows into two groups. The first group goes to the
 * target table and the second to a sibling table suffixed _inconsistencias. Start details, a
 * finish marker and the elapsed time are collected in a PrettyTrace log written at the end.
 */
package com.calnono.tabla.cargabal

import com.calnono.arda.extensions.{ArdaExtensions, PrettyTrace}
import com.calnono.supra.core.spark.util.SQLSparkJob
import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext

object TablaCargabalJob extends SQLSparkJob {

  override def run(config: Config)(implicit sqlContext: SQLContext): Unit = {

    val properties = new PropertiesManager(config)
    val database = properties.outputDatabase
    val table = properties.outputTable
    val load_date=properties.loadDate

    //Beginning Time
    val startTime = System.currentTimeMillis

    //Used for log name
    val timestamp = ArdaExtensions.localMillisToUTCTimestamp(startTime)
    val sparkJobId = sqlContext.sparkContext.applicationId

    val prettyLog = new PrettyTrace(sqlContext)
    val prettyLogFileName = s"${timestamp}_${database}_${table}__${load_date}_${sparkJobId}.log"
    // The log path comes from replacing the literal text checkpointdir inside the configured
    // checkpoint path, so /data/checkpointdir becomes /data//pretty_logs/t1/ followed by the file
    // name; if that text is absent, the file name is appended directly.
    val prettyLogFullFileName = properties.checkpointdir.replaceAllLiterally("checkpointdir","/pretty_logs/"+ table +"/") + prettyLogFileName

    prettyLog
      .log(s"   TABLON : ${database}.${table}")
      .log(s"   DATA_DATE_PART: ${load_date}")
      .log(s"   TIMESTAMP: ${timestamp}")
      .log(s"   APPLICATION ID: ${sparkJobId}")
      .log("\n+++++++++++++++++++++++++++")

    //Main Flow
    val clientes = CargabalDSL.startTable()(sqlContext, properties, prettyLog).joinAjustesCargabal.rearrangeColumns
    // smartGroup returns a pair whose first element is saved with save and whose second is saved
    // with saveIncons.
    val (clOK,clKO)=clientes.smartGroup
    clOK.save(s"${database}.${table}")
    clKO.saveIncons(s"${database}.${table}" + "_inconsistencias")
    //Elapsed Time
    val endTime = System.currentTimeMillis
    val elapsedTime = ArdaExtensions.millisToHHmmss(endTime - startTime)

    //Pretty Log
    prettyLog
      .log("+++ FINISHED +++")
      .log(s"Elapsed Time: ${elapsedTime}")
      .log("++++++++++++++++")

    // The log is saved only after both writes return, so a run that throws earlier writes no log
    // file here.
    prettyLog.save(prettyLogFullFileName)

  }
}
