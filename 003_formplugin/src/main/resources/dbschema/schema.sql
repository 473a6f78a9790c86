-- Tables that only the SQL of 003_formplugin reads or writes (the shared ones are in the schema.sql of 002_kd).
-- Plainest form: only the columns that the SQL names, plus the keys and name columns (fid, fpkid, flocaleid, fname)
-- that the stand-in needs to keep the entities of entities.properties in step with their tables.

-- AccountRepairPlugin compares end dates with to_date('2999-12-31'), a one-argument date function
-- that H2 lacks: it is declared here as the date of a yyyy-mm-dd text.
CREATE ALIAS IF NOT EXISTS TO_DATE FOR 'java.sql.Date.valueOf(java.lang.String)';

-- periods: period outlines (one per year of a period type), periods and their names
CREATE TABLE IF NOT EXISTS t_bd_periodoutline (
    fid BIGINT NOT NULL PRIMARY KEY,
    fgroupid BIGINT,
    fperiodyear INT,
    fbegindate DATETIME
);
CREATE TABLE IF NOT EXISTS t_bd_period (
    fid BIGINT NOT NULL PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS t_bd_period_l (
    fpkid VARCHAR NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR,
    fname VARCHAR
);

-- organizations of the host: orgs, their names and their place in each org view
CREATE TABLE IF NOT EXISTS t_org_org (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR,
    fname VARCHAR
);
CREATE TABLE IF NOT EXISTS t_org_org_l (
    fpkid VARCHAR NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR,
    fname VARCHAR
);
CREATE TABLE IF NOT EXISTS t_org_structure (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT,
    fparentid BIGINT,
    fviewid BIGINT,
    flevel INT,
    fisctrlunit VARCHAR
);
