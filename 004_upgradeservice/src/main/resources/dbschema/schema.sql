-- Tables that the SQL and the preset scripts (accountinit/*_init.sql) of 004_upgradeservice write.
-- Plainest form: only the columns that the SQL names and the preset scripts insert.
-- t_bd_account and t_bd_account_l are defined exactly as in the schema.sql of 002_kd (whichever runs first wins).

-- assist items (bd_asstacttype) and their names, and control strategy details (route sys)
CREATE TABLE IF NOT EXISTS t_bas_flex_property (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR,
    fflexfield VARCHAR,
    fvaluetype VARCHAR,
    fvaluesourceid VARCHAR,
    fcreateorgid BIGINT,
    fctrlstrategy VARCHAR,
    fstatus VARCHAR,
    fenable VARCHAR
);
CREATE TABLE IF NOT EXISTS t_bas_flex_property_l (
    fpkid VARCHAR NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR,
    fname VARCHAR
);
CREATE TABLE IF NOT EXISTS t_bd_ctrlstrategydetail (
    fid BIGINT NOT NULL PRIMARY KEY,
    fentitytypeid VARCHAR,
    fdataid BIGINT,
    fcreateorgid BIGINT,
    fctrlstrategy VARCHAR
);

-- account tables, account types, accounts and their assist items, check items, voucher types (route fi)
CREATE TABLE IF NOT EXISTS t_bd_accounttable (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR,
    faccountlevel VARCHAR,
    fmaxlevel INT,
    fseperator VARCHAR,
    fisinternational VARCHAR,
    fisextendpnum VARCHAR,
    fcreateorgid BIGINT,
    forgid BIGINT,
    fctrlstrategy VARCHAR,
    fstatus VARCHAR,
    fenable VARCHAR
);
CREATE TABLE IF NOT EXISTS t_bd_accounttable_l (
    fpkid VARCHAR NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR,
    fname VARCHAR
);
CREATE TABLE IF NOT EXISTS t_bd_accounttype (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR,
    faccounttableid BIGINT,
    faccounttype VARCHAR,
    fparentid BIGINT,
    flevel INT,
    fisleaf VARCHAR
);
CREATE TABLE IF NOT EXISTS t_bd_accounttype_l (
    fpkid VARCHAR NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR,
    fname VARCHAR
);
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
CREATE TABLE IF NOT EXISTS t_bd_accountasstactitem (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fseq INT,
    fasstactitemid BIGINT,
    fisrequire VARCHAR,
    fisdetail VARCHAR,
    fenaccheck VARCHAR
);
CREATE TABLE IF NOT EXISTS t_fcm_checkitem (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR,
    fname VARCHAR,
    fasstactitemid BIGINT,
    fenable VARCHAR
);
CREATE TABLE IF NOT EXISTS t_gl_vouchertype (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR,
    fcreateorgid BIGINT,
    fctrlstrategy VARCHAR,
    fstatus VARCHAR,
    fenable VARCHAR
);
CREATE TABLE IF NOT EXISTS t_gl_vouchertype_l (
    fpkid VARCHAR NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR,
    fname VARCHAR
);

-- accounting systems (route fi) and org view schemas (route sys)
CREATE TABLE IF NOT EXISTS t_bd_accountingsys (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR,
    fname VARCHAR,
    facctviewschemaid BIGINT,
    fstatus VARCHAR,
    fenable VARCHAR
);
CREATE TABLE IF NOT EXISTS t_org_viewschema (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR,
    fname VARCHAR,
    ftreetype VARCHAR,
    fisdefault VARCHAR,
    fcreateorgid BIGINT
);

-- expense items and their names (InsertYXKExpenseitemServiceImpl, route sys)
CREATE TABLE IF NOT EXISTS t_er_expenseitem (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmasterid BIGINT,
    fnumber VARCHAR,
    fname VARCHAR,
    ffullname VARCHAR,
    flongnumber VARCHAR,
    flevel INT,
    fparentid BIGINT,
    fisleaf VARCHAR,
    fcreateorgid BIGINT,
    forgid BIGINT,
    fcompanyid BIGINT,
    fctrlstrategy VARCHAR,
    fstatus VARCHAR,
    fenable VARCHAR,
    fcreatorid BIGINT,
    fcreatetime DATETIME,
    fmodifierid BIGINT,
    fmodifytime DATETIME,
    fdisablerid BIGINT,
    fbitindex INT,
    fsourcebitindex INT,
    fsourcedataid BIGINT,
    fpicurl VARCHAR,
    fpiccoclor VARCHAR,
    fpic VARCHAR,
    fexpenseitemicon VARCHAR,
    fremark VARCHAR,
    fcomment VARCHAR,
    frelbilltype VARCHAR,
    freimbdisc VARCHAR,
    fisvactax VARCHAR,
    fisshowinmob VARCHAR,
    fisdefault VARCHAR,
    fiscommon VARCHAR,
    fisrelatedvehicle VARCHAR,
    foffset VARCHAR,
    fnoinvoice VARCHAR,
    fisreimburseamountctl VARCHAR,
    freimburseamountctlmethod VARCHAR,
    freimburseamountctlcount INT,
    freimctltype VARCHAR,
    ftaxrate DECIMAL(19,6)
);
CREATE TABLE IF NOT EXISTS t_er_expenseitem_l (
    fpkid VARCHAR NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR,
    fname VARCHAR,
    ffullname VARCHAR,
    fdescription VARCHAR,
    fremark VARCHAR
);
