/*
 * Entry point that parses command-line arguments and loads the HOCON configuration from HDFS or
 * the classpath, then overlays the argument values on the tablaCargabal section. It configures the
 * Hive context and a checkpoint directory for each table and date, runs TablaCargabalJob, and
 * afterwards deletes that checkpoint directory with the hdfs command-line tool.
 */
package com.calnono.tabla.cargabal

import java.io.InputStreamReader

import com.calnono.supra.core.config.ConfigFunctions
import com.calnono.supra.core.spark.util.SparkContextUtil
import com.calnono.supra.core.spark.util.hdfs.HdfsFunctions
import com.calnono.tabla.cargabal.config.{Args, ArgsParser}
import com.typesafe.config.{Config, ConfigFactory}

object TablaCargabalDriver extends HdfsFunctions {

  val DRIVER_APP_NAME = "Tabla Cargabal Spark Driver"

  /**
   * Only the tablaCargabal subtree is returned, so keys outside it are dropped; the six argument
   * values overwrite any same-named keys there and are the ones PropertiesManager reads.
   */
  def loadParams(config: Config, parsedArgs: Args) : Config = {
    import ConfigFunctions._
    config.
      getConfig("tablaCargabal").
      withValue("load_date", parsedArgs.loadDate).
      withValue("execution_date", parsedArgs.executionDate).
      withValue("database", parsedArgs.database).
      withValue("table", parsedArgs.table).
      withValue("stagingDB", parsedArgs.stagingDB).
      withValue("checkpointdir", parsedArgs.checkpointdir)
  }

  def main(args: Array[String]): Unit = {
    import sys.process._

    // A failed parse exits with status 1; otherwise the job runs inside a Hive context.
    ArgsParser.parse(args, Args()).fold {
      sys.exit(1)
    } { parsedArgs => {
      SparkContextUtil.withHiveContext(DRIVER_APP_NAME) { sqlContext =>
        // The prefix test ignores case: a path starting with hdfs is streamed from HDFS, and any
        // other value is resolved by ConfigFactory.load as a resource name.
        val conf = if (parsedArgs.cfgFile.toLowerCase.startsWith("hdfs")) {
          withHdfsFile(sqlContext.sparkContext.getConf, parsedArgs.cfgFile) { hdfsFile =>
            ConfigFactory.parseReader(new InputStreamReader(hdfsFile))
          }
        }
        else ConfigFactory.load(parsedArgs.cfgFile)
        val params=loadParams(conf,parsedArgs)
        val checkpointdir = params.getString("checkpointdir")
        val table = params.getString("table")
        val date = params.getString("load_date")
        // For example, checkpointdir /tmp/cp, table t1 and load date D give /tmp/cp/t1/D.
        val checkpointdir_full=checkpointdir +"/"+table+"/"+date

        sqlContext.setConf("hive.exec.dynamic.partition.mode", "nonstrict")
        sqlContext.setConf("spark.sql.hive.convertMetastoreParquet", "false")
        sqlContext.sparkContext.setCheckpointDir(checkpointdir_full)
        sqlContext.setConf("spark.sql.tungsten.enabled", "false")

        // The checkpoint directory is removed only after run returns; if the job throws, the rm
        // step is skipped and the directory remains. The exit code of rm is ignored.
        TablaCargabalJob.run(params)(sqlContext)
        //clean temporal
        Seq("hdfs", "dfs", "-rm", "-r", "-skipTrash", checkpointdir_full).!
      }
    }
    }
  }
}
