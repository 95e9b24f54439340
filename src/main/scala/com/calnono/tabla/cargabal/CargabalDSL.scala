/*
 * Builds a per-entity, per-rubro balance table in chained steps over one wrapped DataFrame. The
 * companion's startTable reads a parameter map and finds the latest working day in a calendar
 * query for the month after the load date. It then loads consolidated balances for that day, sums
 * the twelve monthly amounts per key and left-joins the rubro concept table. On the wrapper,
 * joinAjustesCargabal adds one adjusted-amount column per month, rearrangeColumns picks the
 * configured columns, and smartGroup splits rows into ok and ambiguous sets. save and saveIncons
 * then write the result, creating the table first when it is absent.
 */
package com.calnono.tabla.cargabal

import com.calnono.arda.extensions._
import com.calnono.tabla.cargabal.Helper._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SQLContext}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import scala.annotation.tailrec

/**
 * The implicit context, properties and logger are handed on to each new wrapper, because DataFrame
 * results are turned back into CargabalDSL by the companion's implicit conversion.
 */
class CargabalDSL(dataframe: DataFrame)(implicit sqlContext: SQLContext, properties: PropertiesManager, prettyLog: PrettyTrace) {
  def joinAjustesCargabal(): CargabalDSL = {
    import sqlContext.implicits._
    prettyLog.log("Cruzamos con la tabla Ajustes Cargabal")
    prettyLog.log(s"Query: ${properties.tableAjustesCargabal}")

    val tableAjustesCargabal = sqlContext.sql(properties.tableAjustesCargabal)

    // The fields of Ajustes RAW are Entity Code, Rubro Code, Adjustment Date, Amount to adjust;
    // to the aim of this application, Adjustment month (taken from the date) is added.

    val ajustesCargabalRDD = tableAjustesCargabal.map { row =>
      (row.getString(0), row.getString(1), CargabalDSL.formatter.parseDateTime(row.getString(2)).getMonthOfYear().toString, row.getDecimal(3))
    }.map {
      // The month comes from getMonthOfYear and is always 1 to 12, so the match covers every
      // parsed date. For example, a date in March gives "3", which selects "imp_ajustado_marzo".
      case (codEntidad, codRubro, mes, importe) =>
      val mesAjuste = mes match {
        case "1" => "imp_ajustado_enero"
        case "2" => "imp_ajustado_febrero"
        case "3" => "imp_ajustado_marzo"
        case "4" => "imp_ajustado_abril"
        case "5" => "imp_ajustado_mayo"
        case "6" => "imp_ajustado_junio"
        case "7" => "imp_ajustado_julio"
        case "8" => "imp_ajustado_agosto"
        case "9" => "imp_ajustado_setiembre"
        case "10" => "imp_ajustado_octubre"
        case "11" => "imp_ajustado_noviembre"
        case "12" => "imp_ajustado_diciembre"
      }
      (codEntidad, codRubro, mes, importe, mesAjuste)
    }

    // The recursion adds the month columns in the order of this list, so it sets their order in
    // the output.
    val monthList = List(
      "imp_ajustado_enero",
      "imp_ajustado_febrero",
      "imp_ajustado_marzo",
      "imp_ajustado_abril",
      "imp_ajustado_mayo",
      "imp_ajustado_junio",
      "imp_ajustado_julio",
      "imp_ajustado_agosto",
      "imp_ajustado_setiembre",
      "imp_ajustado_octubre",
      "imp_ajustado_noviembre",
      "imp_ajustado_diciembre"
    )
    // Despite its name, fec_periodo holds the month number as a string, not the date.
    val ajustesCargabalProcessed = ajustesCargabalRDD.toDF(
      "cod_entidad",
      "cod_rubro_cargabal",
      "fec_periodo",
      "imp_ajustado",
      "mes_ajuste")

    joinAjustesMes(dataframe, ajustesCargabalProcessed, monthList)
  }

  //RECURSIVE Join with each month
  @tailrec
  private def joinAjustesMes(dataframe: DataFrame, ajustesCargabalProcessed: DataFrame, monthsList: List[String]): CargabalDSL = {
    import sqlContext.implicits._
      // Base case: once every month is joined, the accumulated DataFrame is returned and
      // implicitly wrapped again.
      if (monthsList.isEmpty)
          dataframe
      else {
        prettyLog.log(s"Hacemos join con los ajustes del mes: ${monthsList.head}")
        // Only that month's adjustments are joined, so each pass adds exactly one month column.
        val ajustesFiltrados = ajustesCargabalProcessed.filter($"mes_ajuste" === monthsList.head)
        // The left outer join keeps every balance row; rows with no adjustment that month get null
        // in the new column. All adjustment columns are dropped after copying imp_ajustado, so the
        // next pass joins without duplicate names. A key with two adjustments in the same month
        // yields two rows.
        joinAjustesMes(
          dataframe.join(
            ajustesFiltrados,
            dataframe("cod_entidad") === ajustesFiltrados("cod_entidad")
              and dataframe("cod_rubro_cargabal") === ajustesFiltrados("cod_rubro_cargabal"),
            "left_outer"
          ).withColumn(monthsList.head, ajustesFiltrados("imp_ajustado"))
            .drop(ajustesFiltrados("cod_entidad"))
            .drop(ajustesFiltrados("cod_rubro_cargabal"))
            .drop(ajustesFiltrados("fec_periodo"))
            .drop(ajustesFiltrados("imp_ajustado"))
            .drop(ajustesFiltrados("mes_ajuste")),
          ajustesCargabalProcessed,
          monthsList.tail)
      }

  }

  /**
   * Column order and naming come entirely from the configured select expressions, so the columns
   * listed there must exist after the earlier steps.
   */
  def rearrangeColumns(): CargabalDSL = {
    prettyLog.log("Hacemos un select sobre el dataframe para ordenar los campos y filtrar los no desados")
    prettyLog.log(properties.selectColumns.mkString(", "))
    dataframe.selectExpr(properties.selectColumns: _*)
  }

  def smartGroup: (CargabalDSL, CargabalDSL) = {
    prettyLog.log("Ejecutamos el procesado de inconsistencias")
    // The two key columns and the pfIsAmbiguous predicate drive splitByFunc; the first element of
    // the pair is kept as ok and the second as ko, each wrapped implicitly.
    val (ok, ko) = dataframe.splitByFunc(Set("cod_entidad", "cod_rubro_cargabal"), true, pfIsAmbiguous, "ambigüedad en algun(os) campo(s)")
    (ok, ko)
  }

  /**
   * Both branches write and defragment the load-date data the same way; only the create statement
   * depends on whether the table exists.
   */
  def save(tablename: String): Unit = {
    prettyLog.log(s"Guardamos el tablon: ${properties.fullQualifiedTableName}")

    // The create statement runs only when the table is not yet listed in the output database.
    if(!tableExists(tablename)) {
      sqlContext.sql(properties.createTablaCargabal)
      DataframeWriter.writeHdfs(dataframe, sqlContext, tablename, properties.loadDate, 50)
      HdfsDefrag.defrag(dataframe, sqlContext, tablename, properties.loadDate)
    }
    else {
      DataframeWriter.writeHdfs(dataframe, sqlContext, tablename, properties.loadDate, 50)
      HdfsDefrag.defrag(dataframe, sqlContext, tablename, properties.loadDate)
    }
  }

  /**
   * Same flow as save, but it uses the inconsistencies create statement and logs the given name.
   */
  def saveIncons(tablename: String): Unit = {
    prettyLog.log(s"Guardamos la tabla de inconsistencias: $tablename")
    if(!tableExists(tablename))
      sqlContext.sql(properties.createTablaCargabalInconsistencias)
    DataframeWriter.writeHdfs(dataframe, sqlContext, tablename, properties.loadDate, 50)
    HdfsDefrag.defrag(dataframe, sqlContext, tablename, properties.loadDate)
  }

  // Ignores case and compares the bare table name, which is how tableNames lists it.
  private def tableExists(tablename: String): Boolean =
    // A qualified name such as "db.tabla" is reduced to "tabla" before the comparison.
    sqlContext.tableNames(properties.outputDatabase).exists(_.equalsIgnoreCase(tablename.split('.').last))

}

object CargabalDSL {
  /**
   * Used to parse the adjustment date column; a value not matching the pattern makes parseDateTime
   * throw.
   */
  val formatter = DateTimeFormat.forPattern("yyyy-MM-dd")
  def startTable()(implicit sqlContext: SQLContext, properties: PropertiesManager, prettyLog: PrettyTrace): CargabalDSL = {
    import sqlContext.implicits._
    val parametersTable = sqlContext.sql(properties.parametersTable)

    // Keys are trimmed and every space is removed from values before the map is collected to the
    // driver; if a key repeats, only one value is kept.
    val parameters = parametersTable.map { row => (row.getString(0).trim(), row.getString(1).replaceAllLiterally(" ", "")) }.collectAsMap()
    prettyLog.log("+++ RESOLVED PARAMETERS +++")
      .log(parameters.toSeq.map(t => s"${t._1} => ${t._2}").sorted.mkString("\n"))
      .log("\n+++++++++++++++++++++++++++")
    val yyyyMMddPattern = DateTimeFormat.forPattern("yyyyMMdd")
    // Assumes loadDate is yyyyMMdd: the day is replaced with 01 and one month is added, so
    // yyyyMM15 becomes the first of the next month, and December rolls into January of the next
    // year.
    val fecProxMes: DateTime = yyyyMMddPattern.parseDateTime(properties.loadDate.dropRight(2) + "01").plusMonths(1)
    val stringProxMes = yyyyMMddPattern.print(fecProxMes)

    // head fails if the calendar query returns no rows.
    val maxDataDateCalendario = sqlContext.sql(properties.tableMaxDateCalendario).head().getAs[String]("data_date_part")

    prettyLog.log("Vamos a calcular el diaLaborableX").log("\n+++++++++++++++++++++++++++")

    // A missing P_s_Num_Dias_ejecucion_SC parameter throws on lookup. After substitution, the rows
    // are sorted descending and the latest fec_yyyymmdd is taken as the working day.
    val diaLaborableX: String = sqlContext.sql(properties.tableCalendario
      .replaceAllLiterally("${litmit}", parameters("P_s_Num_Dias_ejecucion_SC"))
      .replaceAllLiterally("${anio}", stringProxMes.take(4))
      .replaceAllLiterally("${mes}", stringProxMes.substring(4,6))
      .replaceAllLiterally("${maxDataDate}", maxDataDateCalendario))
      .orderBy(desc("fec_yyyymmdd"))
      .head()
      .getAs[String]("fec_yyyymmdd")

    prettyLog.log(s"diaLaborableX = $diaLaborableX").log("\n+++++++++++++++++++++++++++")

    // Load Saldos Consolidados

    prettyLog.log("Cargamos la tabla saldos consolidados")
      .log(s"Query: ${properties.tableSaldosConsolidados}")
      .log("\n+++++++++++++++++++++++++++")

    // The consolidated-balance query is restricted to the computed working day through its
    // placeholder.
    val tableSaldosConsolidados = sqlContext.sql(properties.tableSaldosConsolidados.replaceAllLiterally("${diaLaborableX}", diaLaborableX))
    // GROUP-BY (sum) saldos consolidad at entity-rubro cargabal level
    val tableSaldosConsolidadosGrouped = tableSaldosConsolidados.groupBy($"cod_entidad",$"cod_rubro_cargabal")
      .agg(
        sum("imp_fin_enero_prev").as("imp_fin_enero"),
        sum("imp_fin_febrero_prev").as("imp_fin_febrero"),
        sum("imp_fin_marzo_prev").as("imp_fin_marzo"),
        sum("imp_fin_abril_prev").as("imp_fin_abril"),
        sum("imp_fin_mayo_prev").as("imp_fin_mayo"),
        sum("imp_fin_junio_prev").as("imp_fin_junio"),
        sum("imp_fin_julio_prev").as("imp_fin_julio"),
        sum("imp_fin_agosto_prev").as("imp_fin_agosto"),
        sum("imp_fin_setiembre_prev").as("imp_fin_setiembre"),
        sum("imp_fin_octubre_prev").as("imp_fin_octubre"),
        sum("imp_fin_noviembre_prev").as("imp_fin_noviembre"),
        sum("imp_fin_diciembre_prev").as("imp_fin_diciembre")
      )
    // Load Concepto Rubro Cargabal table
    prettyLog.log("Cruzamos con la tabla rubro cargabal")
      .log(s"Query: ${properties.tableConceptoRubroCargabal}")
      .log("\n+++++++++++++++++++++++++++")

    // In the join below, balance keys with no concept row are kept. The concept table's key
    // columns are then dropped so each name appears once.
    val tableConceptoRubroCargabal = sqlContext.sql(properties.tableConceptoRubroCargabal)

    // Join saldos consolidados with rubro cargabal

    val df: DataFrame = tableSaldosConsolidadosGrouped.join(
      tableConceptoRubroCargabal,
      tableSaldosConsolidadosGrouped("cod_entidad") === tableConceptoRubroCargabal("cod_entidad") and
        tableSaldosConsolidadosGrouped("cod_rubro_cargabal") === tableConceptoRubroCargabal("cod_rubro_cargabal"),
      "left_outer"
    ).drop(tableConceptoRubroCargabal("cod_entidad"))
      .drop(tableConceptoRubroCargabal("cod_rubro_cargabal"))
    new CargabalDSL(df)
  }
  /**
   * This conversion lets the class methods return plain DataFrames where CargabalDSL is declared.
   */
  implicit def DFToCargabal(dataframe: DataFrame)(implicit sqlContext: SQLContext, properties: PropertiesManager, prettyLog: PrettyTrace): CargabalDSL = new CargabalDSL(dataframe)
}
