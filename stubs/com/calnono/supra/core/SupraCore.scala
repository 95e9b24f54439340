// Stand-in for the company library com.calnono.supra.core, which is not available here:
// only the members this job calls.
package com.calnono.supra.core

import java.io.InputStream

import com.typesafe.config.{Config, ConfigValue, ConfigValueFactory}
import org.apache.hadoop.fs.Path
import org.apache.spark.deploy.SparkHadoopUtil
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}

package config {
  object ConfigFunctions {
    implicit def stringToConfigValue(value: String): ConfigValue = ConfigValueFactory.fromAnyRef(value)
  }
}

package spark.util {
  trait SQLSparkJob {
    def run(config: Config)(implicit sqlContext: SQLContext): Unit
  }

  object SparkContextUtil {
    /** Runs body in a HiveContext; the master comes from spark.master. The context is stopped afterwards. */
    def withHiveContext[T](appName: String)(body: HiveContext => T): T = {
      // The Derby metastore of Hive 1.2 reads the Java version this way and fails on "17".
      System.setProperty("java.version", "1.8")
      val sparkConf = new SparkConf().setAppName(appName)
        .set("spark.sql.hive.metastore.version", "1.2.1")
        .set("spark.sql.hive.metastore.jars", System.getProperty("java.class.path"))
        .set("spark.sql.hive.metastore.sharedPrefixes", "java.sql,javax.sql")
      val sc = new SparkContext(sparkConf)
      try body(new HiveContext(sc)) finally sc.stop()
    }
  }

  package hdfs {
    trait HdfsFunctions {
      def withHdfsFile[T](sparkConf: SparkConf, path: String)(f: InputStream => T): T = {
        val file = new Path(path)
        val in = file.getFileSystem(SparkHadoopUtil.get.newConfiguration(sparkConf)).open(file)
        try f(in) finally in.close()
      }
    }
  }
}
