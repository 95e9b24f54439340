/*
 * Holds a shared log4j logger and a check that flags a grouped row as ambiguous when any monthly
 * final or adjusted amount, or the concept code, carries more than one distinct value.
 */
package com.calnono.tabla.cargabal

import org.apache.log4j.Logger

object Helper {

  val logger = Logger.getLogger(this.getClass.getName)

  /**
    * Indica si la fila de datos es ambigua
    * Para clasificarla debe tener más de un valor para algún imp_fin, imp_ajustado ó cod_concepto
    */
  def pfIsAmbiguous(row: Set[(String, Set[Any])]): Boolean = {
    // The row becomes a map from column name to its set of collected values, and each of the 25
    // keys read below must be present or the lookup throws NoSuchElementException. For example, a
    // row whose imp_fin_marzo set is Set(100, 120) gives true, while a single value or an empty
    // set leaves that test false.
    val rowAsMap = row.toMap
    ((rowAsMap("imp_fin_enero").size > 1) || (rowAsMap("imp_ajustado_enero").size > 1) ||
      (rowAsMap("imp_fin_febrero").size > 1) || (rowAsMap("imp_ajustado_febrero").size > 1) ||
      (rowAsMap("imp_fin_marzo").size > 1) || (rowAsMap("imp_ajustado_marzo").size > 1) ||
      (rowAsMap("imp_fin_abril").size > 1) || (rowAsMap("imp_ajustado_abril").size > 1) ||
      (rowAsMap("imp_fin_mayo").size > 1) || (rowAsMap("imp_ajustado_mayo").size > 1) ||
      (rowAsMap("imp_fin_junio").size > 1) || (rowAsMap("imp_ajustado_junio").size > 1) ||
      (rowAsMap("imp_fin_julio").size > 1) || (rowAsMap("imp_ajustado_julio").size > 1) ||
      (rowAsMap("imp_fin_agosto").size > 1) || (rowAsMap("imp_ajustado_agosto").size > 1) ||
      (rowAsMap("imp_fin_setiembre").size > 1) || (rowAsMap("imp_ajustado_setiembre").size > 1) ||
      (rowAsMap("imp_fin_octubre").size > 1) || (rowAsMap("imp_ajustado_octubre").size > 1) ||
      (rowAsMap("imp_fin_noviembre").size > 1) || (rowAsMap("imp_ajustado_noviembre").size > 1) ||
      (rowAsMap("imp_fin_diciembre").size > 1) || (rowAsMap("imp_ajustado_diciembre").size > 1) ||
      (rowAsMap("cod_concepto").size > 1))
  }
}
