-- Tables that the SQL of 002_kd reads or writes, and those that 001_kd and 003_formplugin share with it.
-- Plainest form: only the columns that the SQL names, plus the keys (fid, fseq) that the stand-in needs to keep
-- the entities of entities.properties in step with their tables. t_bd_account and t_bd_account_l also carry the
-- columns that the preset scripts of 004_upgradeservice insert, and 004 repeats the same definitions.

-- accounts (bd_accountview), their names, use range, use registration and exclusions
CREATE TABLE IF NOT EXISTS t_bd_account (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmasterid BIGINT,
    fnumber VARCHAR,
    flongnumber VARCHAR,
    flevel INT,
    fparentid BIGINT,
    fisleaf VARCHAR,
    faccounttableid BIGINT,
    faccounttypeid BIGINT,
    fdc VARCHAR,
    fpltype VARCHAR,
    facctcurrency VARCHAR,
    faccrualdirection VARCHAR,
    fiscash VARCHAR,
    fisbank VARCHAR,
    fisassist VARCHAR,
    fcreateorgid BIGINT,
    forgid BIGINT,
    fctrlstrategy VARCHAR,
    fstartdate DATETIME,
    fenddate DATETIME,
    fstatus VARCHAR,
    fenable VARCHAR,
    fcreatetime DATETIME,
    fk_oct_businesstype VARCHAR
);
CREATE TABLE IF NOT EXISTS t_bd_account_l (
    fpkid VARCHAR NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR,
    fname VARCHAR,
    ffullname VARCHAR
);
CREATE TABLE IF NOT EXISTS t_bd_account_u (
    fdataid BIGINT,
    fuseorgid BIGINT
);
CREATE TABLE IF NOT EXISTS t_bd_accountusereg (
    fdataid BIGINT,
    fuseorgid BIGINT,
    fcreateorgid BIGINT,
    fadminorgid BIGINT,
    fctrlstrategy VARCHAR,
    fisassign VARCHAR,
    fassignorgid BIGINT
);
CREATE TABLE IF NOT EXISTS t_bd_accountexc (
    fdataid BIGINT,
    fuseorgid BIGINT,
    fcreateorgid BIGINT
);

-- use registration of account table mappings
CREATE TABLE IF NOT EXISTS t_bd_accounttablerefusereg (
    fdataid BIGINT,
    fuseorgid BIGINT,
    fisassign VARCHAR
);

-- account books
CREATE TABLE IF NOT EXISTS t_bd_accountbooks (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT,
    fbookstypeid BIGINT,
    fstartperiodid BIGINT,
    fcurperiodid BIGINT
);

-- general ledger: vouchers, balances, initial balances, cash flow, business logs
CREATE TABLE IF NOT EXISTS t_gl_voucher (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT,
    fbooktypeid BIGINT,
    fperiodid BIGINT
);
CREATE TABLE IF NOT EXISTS t_gl_voucherentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fseq INT,
    faccountid BIGINT
);
CREATE TABLE IF NOT EXISTS t_gl_tempvoucher_index (
    fid BIGINT,
    faccountid BIGINT,
    forgid BIGINT,
    fperiodid BIGINT
);
CREATE TABLE IF NOT EXISTS t_gl_balance (
    fid BIGINT NOT NULL PRIMARY KEY,
    faccountid BIGINT,
    forgid BIGINT,
    fperiodid BIGINT,
    fendperiodid BIGINT
);
CREATE TABLE IF NOT EXISTS t_gl_balance_log (
    fid BIGINT NOT NULL PRIMARY KEY,
    faccountid BIGINT,
    forgid BIGINT,
    fperiodid BIGINT,
    fcalculated VARCHAR
);
CREATE TABLE IF NOT EXISTS t_gl_initbalance (
    fid BIGINT NOT NULL PRIMARY KEY,
    faccountid BIGINT,
    faccounttableid BIGINT,
    forgid BIGINT,
    fbooktypeid BIGINT,
    fisdeleted VARCHAR
);
CREATE TABLE IF NOT EXISTS t_gl_initacccurrent (
    fid BIGINT NOT NULL PRIMARY KEY,
    faccountid BIGINT,
    forgid BIGINT,
    fbooktypeid BIGINT
);
CREATE TABLE IF NOT EXISTS t_gl_reci_init_state (
    faccountid BIGINT,
    forgid BIGINT,
    fbooktypeid BIGINT,
    fendinitperiod BIGINT
);
CREATE TABLE IF NOT EXISTS t_gl_cashflow (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT,
    fendperiodid BIGINT
);

-- metadata of the host: which entity tables and fields refer to which base data
CREATE TABLE IF NOT EXISTS t_meta_objecttyperef (
    fobjecttypeid VARCHAR,
    fentityid VARCHAR,
    frefobjecttypeid VARCHAR,
    ftablename VARCHAR,
    ffieldname VARCHAR
);

-- full-text index of voucher descriptions: change capture, registered texts and their owners,
-- registered (org, period) groups
CREATE TABLE IF NOT EXISTS t_bd_cdc_taskstatus (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftasktype INT,
    forgid BIGINT,
    fperiodid BIGINT,
    ftransregdt DATETIME,
    finstanceid VARCHAR,
    flaststatus VARCHAR,
    flastcomptime DATETIME,
    flast_cdc_id BIGINT DEFAULT 0,
    flast_max_srcid BIGINT DEFAULT 0,
    flast_max_srcentryid BIGINT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_bd_cdc_changedrechist (
    fid BIGINT NOT NULL PRIMARY KEY,
    fsrcrecid BIGINT,
    forgid BIGINT,
    fperiodid BIGINT,
    fopertype VARCHAR,
    fcreatetime DATETIME,
    fstatus VARCHAR
);
CREATE TABLE IF NOT EXISTS t_bd_regtextinfo (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT,
    fperiodid BIGINT,
    fregtext VARCHAR,
    fcreatetime DATETIME,
    frefcount INT,
    fstatus VARCHAR
);
CREATE TABLE IF NOT EXISTS t_bd_regtextownership (
    fentryid BIGINT,
    fid BIGINT,
    fownerrecid BIGINT
);
CREATE TABLE IF NOT EXISTS t_bd_grp_orgprd (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT,
    fperiodid BIGINT
);
