-- Jape sample schema for MariaDB. Table names are UPPER-CASE on purpose: the framework passes
-- TABLE.toUpperCase() to DatabaseMetaData and lower_case_table_names is 0 on Debian.
CREATE TABLE IF NOT EXISTS CLIENTE (
  CODCLI DECIMAL(10,0) NOT NULL PRIMARY KEY,
  NOME   VARCHAR(60)   NOT NULL,
  EMAIL  VARCHAR(80)   NULL,
  DTCAD  DATETIME      NULL
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS PEDIDO (
  NUPED  DECIMAL(10,0) NOT NULL PRIMARY KEY,
  CODCLI DECIMAL(10,0) NOT NULL,
  DTPED  DATETIME      NOT NULL,
  VLRTOT DECIMAL(15,2) NULL,
  OBS    VARCHAR(200)  NULL,
  CONSTRAINT FK_PED_CLI FOREIGN KEY (CODCLI) REFERENCES CLIENTE (CODCLI)
) ENGINE=InnoDB;

-- Oracle dictionary stand-in: EntityDAO.getLastDDL runs
-- SELECT LAST_DDL_TIME FROM user_objects WHERE UPPER(object_name) = ?
CREATE OR REPLACE VIEW user_objects AS
  SELECT TABLE_NAME AS OBJECT_NAME, COALESCE(UPDATE_TIME, CREATE_TIME) AS LAST_DDL_TIME
  FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE();

-- Named parameters that util/ExecParamsCaller (and util/ProcedureCaller) write for database code
-- to read, one row per value under one execution id.
CREATE TABLE IF NOT EXISTS EXECPARAMS (
  IDSESSAO  VARCHAR(50)    NOT NULL,
  SEQUENCIA DECIMAL(10,0)  NOT NULL,
  NOME      VARCHAR(100)   NOT NULL,
  TIPO      CHAR(1)        NOT NULL,
  NUMINT    DECIMAL(19,0)  NULL,
  NUMDEC    DECIMAL(30,10) NULL,
  TEXTO     VARCHAR(4000)  NULL,
  DTA       DATETIME       NULL,
  KEY IX_EXECPARAMS (IDSESSAO)
) ENGINE=InnoDB;
