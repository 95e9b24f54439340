/*
 * Turns command-line options into an Args value with scopt: each option's action returns a copy of
 * the accumulated Args with one field replaced. All seven options are required, so a parse missing
 * any of them fails.
 */
package com.calnono.tabla.cargabal.config

/**
 * Defaults only seed parsing; every option is required, so a successful parse overwrites each one,
 * the config file name included.
 */
case class Args(cfgFile: String = "tablacargabal.conf",
                loadDate: String = "",
                executionDate: String = "",
                database: String = "",
                table: String = "",
                stagingDB: String = "",
                checkpointdir: String = "")

object ArgsParser extends scopt.OptionParser[Args]("TablaCargabalEngine") {
  head("Proceso tabla cargabal", "1.0")

  opt[String]('c', "config")
    .required()
    .valueName("<config file>")
    .action((value, config) => config.copy(cfgFile = value))
    .text("Config file path")

  // The YYYYMMDD format is only stated in help text; the value is stored unchecked as a string.
  opt[String]('d', "date")
    .required()
    .valueName("<date>")
    .action((value, config) => config.copy(loadDate = value))
    .text("La fecha de carga en formato YYYYMMDD")

  opt[String]('t', "edate")
    .required()
    .valueName("<execution date>")
    .action((value, config) => config.copy(executionDate = value))
    .text("La fecha de ejecución en formato YYYYMMDDHHMMSS")

  opt[String]('s', "db")
    .required()
    .valueName("<data base>")
    .action((value, config) => config.copy(database = value))
    .text("El nombre de la base de datos")

  opt[String]('j', "table")
    .required()
    .valueName("<table>")
    .action((value, config) => config.copy(table = value))
    .text("El nombre de la tabla")

  opt[String]('v', "stagingDB")
    .required()
    .valueName("<stagingDB>")
    .action((value, config) => config.copy(stagingDB = value))
    .text("El nombre de la base de datos de Staging")

  opt[String]('k', "checkpointdir")
    .required()
    .valueName("<spark checkpoint directory>")
    .action((value, config) => config.copy(checkpointdir = value))
    .text("Directorio de checkpointing de Spark")

  // Adds --help, which prints the usage built from head and each option's text.
  help("help").text("Muestra esta ayuda")

}
