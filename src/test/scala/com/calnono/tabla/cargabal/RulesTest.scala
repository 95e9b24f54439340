/*
 * Checks three pieces of the job's setup without Spark. The first is the ambiguity rule
 * Helper.pfIsAmbiguous, applied to a row given as column-to-value-set pairs. The second is
 * ArgsParser with its seven options, and the third is PropertiesManager's per-query placeholder
 * substitution and column-list parsing.
 */
package com.calnono.tabla.cargabal

import com.calnono.tabla.cargabal.config.{Args, ArgsParser}
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

class RulesTest {

  @Test def pfIsAmbiguousWhenAnyCheckedColumnHoldsTwoValues(): Unit = {
    val months = Seq("enero", "febrero", "marzo", "abril", "mayo", "junio", "julio", "agosto", "setiembre",
      "octubre", "noviembre", "diciembre")
    // Every checked column (imp_fin_ and imp_ajustado_ for each month, plus cod_concepto) maps to
    // a one-value set, so the group is not ambiguous.
    val row = (months.flatMap(m => Seq(s"imp_fin_$m", s"imp_ajustado_$m")) :+ "cod_concepto").map(_ -> Set[Any](1)).toMap
    assertFalse(Helper.pfIsAmbiguous(row.toSet))
    for (column <- Seq("imp_fin_marzo", "imp_ajustado_diciembre", "cod_concepto"))
      // A second value, here null, in any one of these columns must make it ambiguous; the column
      // name is the failure message.
      assertTrue(column, Helper.pfIsAmbiguous(row.updated(column, Set[Any](1, null)).toSet))
  }

  @Test def argsParserNeedsEveryOption(): Unit = {
    val options = Seq("-c", "x.conf", "-d", "20261130", "-t", "20261201080000", "-s", "db", "-j", "t", "-v", "stg", "-k", "/ckp")
    assertEquals(Some(Args("x.conf", "20261130", "20261201080000", "db", "t", "stg", "/ckp")),
      ArgsParser.parse(options, Args()))
    // Dropping "-k /ckp" leaves six options, and parse must then return None.
    assertEquals(None, ArgsParser.parse(options.dropRight(2), Args()))
  }

  @Test def propertiesManagerReplacesEachQuerysPlaceholders(): Unit = {
    val query = "\"${DBName}.x ${loadDate} ${stagingDB} ${fullQualifiedTableName}\""
    val queries = Seq("tableSaldosConsolidados", "tableConceptoRubroCargabal", "tableAjustesCargabal",
      "tableMaxDateCalendario", "tableCalendario", "createTablaCargabal", "createTablaCargabalInconsistencias",
      "parametersTable").map(name => s"queries.$name = $query")
    val properties = new PropertiesManager(ConfigFactory.parseString((queries ++ Seq(
      "load_date = 20261130", "stagingDB = stg", "checkpointdir = /ckp", "database = db", "table = t",
      "queries.selectColumns = \"\"\"a,\n b\"\"\"")).mkString("\n")))
    // Each query gets only its own placeholders replaced: tableCalendario gets DBName and
    // loadDate, and parametersTable also gets stagingDB.
    assertEquals("db.x 20261130 ${stagingDB} ${fullQualifiedTableName}", properties.tableCalendario)
    assertEquals("db.x 20261130 stg ${fullQualifiedTableName}", properties.parametersTable)
    // fullQualifiedTableName becomes database.table, here "db.t".
    assertEquals("${DBName}.x ${loadDate} ${stagingDB} db.t", properties.createTablaCargabalInconsistencias)
    // The line break is dropped but the space before b is kept: items are split on commas, not
    // trimmed.
    assertEquals(Seq("a", " b"), properties.selectColumns)
  }
}
