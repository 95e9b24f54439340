-- Stand-in for the data lake the load reads (there is none here): the input tables, loaded from the files beside this one.
CREATE DATABASE IF NOT EXISTS staging;
CREATE DATABASE IF NOT EXISTS cargabal;
CREATE TABLE IF NOT EXISTS staging.parametros (nom_parametro STRING, val_parametro STRING)
  ROW FORMAT DELIMITED FIELDS TERMINATED BY ',';
LOAD DATA LOCAL INPATH 'stubs/lake/parametros.csv' OVERWRITE INTO TABLE staging.parametros;
CREATE TABLE IF NOT EXISTS cargabal.calendario (fec_yyyymmdd STRING, ind_laborable STRING)
  PARTITIONED BY (data_date_part STRING) ROW FORMAT DELIMITED FIELDS TERMINATED BY ',';
LOAD DATA LOCAL INPATH 'stubs/lake/calendario.csv' OVERWRITE INTO TABLE cargabal.calendario PARTITION (data_date_part='20261130');
CREATE TABLE IF NOT EXISTS cargabal.saldos_consolidados (cod_entidad STRING, cod_rubro_cargabal STRING,
  imp_fin_enero_prev DECIMAL(17,2), imp_fin_febrero_prev DECIMAL(17,2), imp_fin_marzo_prev DECIMAL(17,2),
  imp_fin_abril_prev DECIMAL(17,2), imp_fin_mayo_prev DECIMAL(17,2), imp_fin_junio_prev DECIMAL(17,2),
  imp_fin_julio_prev DECIMAL(17,2), imp_fin_agosto_prev DECIMAL(17,2), imp_fin_setiembre_prev DECIMAL(17,2),
  imp_fin_octubre_prev DECIMAL(17,2), imp_fin_noviembre_prev DECIMAL(17,2), imp_fin_diciembre_prev DECIMAL(17,2))
  PARTITIONED BY (data_date_part STRING) ROW FORMAT DELIMITED FIELDS TERMINATED BY ',';
LOAD DATA LOCAL INPATH 'stubs/lake/saldos_consolidados.csv' OVERWRITE INTO TABLE cargabal.saldos_consolidados PARTITION (data_date_part='20261207');
CREATE TABLE IF NOT EXISTS cargabal.concepto_rubro_cargabal (cod_entidad STRING, cod_rubro_cargabal STRING, cod_concepto STRING)
  ROW FORMAT DELIMITED FIELDS TERMINATED BY ',';
LOAD DATA LOCAL INPATH 'stubs/lake/concepto_rubro_cargabal.csv' OVERWRITE INTO TABLE cargabal.concepto_rubro_cargabal;
CREATE TABLE IF NOT EXISTS cargabal.ajustes_cargabal (cod_entidad STRING, cod_rubro_cargabal STRING, fec_ajuste STRING, imp_ajuste DECIMAL(17,2))
  ROW FORMAT DELIMITED FIELDS TERMINATED BY ',';
LOAD DATA LOCAL INPATH 'stubs/lake/ajustes_cargabal.csv' OVERWRITE INTO TABLE cargabal.ajustes_cargabal
