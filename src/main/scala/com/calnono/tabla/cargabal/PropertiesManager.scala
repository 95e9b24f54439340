/*
 * Wraps the job's Config, reading load date, database, table, staging and checkpoint settings once
 * at construction and using them to fill ${...} placeholders in the SQL strings under the queries
 * section. Query texts go through replace, which substitutes ${loadDate} and then ${DBName};
 * create statements get only ${fullQualifiedTableName}, and parametersTable also gets
 * ${stagingDB}.
 */
package com.calnono.tabla.cargabal

import com.typesafe.config.Config

class PropertiesManager(config : Config) {
  def replace(sql:String) = replaceDBName(replaceLoadDate(sql))
  /**
   * Strips newlines and then splits on commas, so "a,\nb" gives Seq("a", "b"); surrounding spaces
   * are kept, and an empty string yields Seq("").
   */
  def prepareColumns(string: String) : Seq[String] = string.replaceAll("\n","").split(",").toSeq

  def replaceLoadDate(sql :String) =  sql.replaceAllLiterally("${loadDate}",loadDate)
  def replaceFullQualifiedTableName(sql:String) =  sql.replaceAllLiterally("${fullQualifiedTableName}",fullQualifiedTableName)
  def replaceDBName(sql :String) = sql.replaceAllLiterally("${DBName}", outputDatabase)
  def replaceTableName(sql :String) = sql.replaceAllLiterally("${tableName}", outputTable)
  def replaceStagingDB(sql: String) = sql.replaceAllLiterally("${stagingDB}", stagingDB)

  /**
   * These vals must stay above the query vals: class fields initialize top to bottom, so a query
   * val declared earlier would read them as null.
   */
  val loadDate = config.getString("load_date")
  val stagingDB = config.getString("stagingDB")
  val checkpointdir =config.getString("checkpointdir")

  val outputDatabase = config.getString("database")
  val outputTable = config.getString("table")
  /**
   * For example, database db1 and table t1 give db1.t1.
   */
  val fullQualifiedTableName = s"$outputDatabase.$outputTable"

  /* Access to queries properties */
  val tableSaldosConsolidados =  replace(config.getString("queries.tableSaldosConsolidados"))
  val tableConceptoRubroCargabal = replace(config.getString("queries.tableConceptoRubroCargabal"))
  val tableAjustesCargabal = replace(config.getString("queries.tableAjustesCargabal"))
  val tableMaxDateCalendario = replace(config.getString("queries.tableMaxDateCalendario"))
  val tableCalendario = replace(config.getString("queries.tableCalendario"))
  val selectColumns = prepareColumns(config.getString("queries.selectColumns"))
  val createTablaCargabal = replaceFullQualifiedTableName(config.getString("queries.createTablaCargabal"))
  val createTablaCargabalInconsistencias = replaceFullQualifiedTableName(config.getString("queries.createTablaCargabalInconsistencias"))
  val parametersTable = replaceStagingDB(replace(config.getString("queries.parametersTable")))

}
