-- Tables that only the SQL of 001_kd reads or writes (the shared ones are in the schema.sql of 002_kd).
-- Plainest form: only the columns that the SQL names.

-- account relation tables that the version delete clears
CREATE TABLE IF NOT EXISTS t_bd_account_r2 (
    fid BIGINT
);
CREATE TABLE IF NOT EXISTS t_bd_account_r3 (
    fid BIGINT
);

-- cash flow items: preset cash flow entries, use registration and exclusions
CREATE TABLE IF NOT EXISTS t_gl_presetcfentry (
    fid BIGINT,
    faccountid BIGINT
);
CREATE TABLE IF NOT EXISTS t_gl_cashflowitemusereg (
    fdataid BIGINT,
    fuseorgid BIGINT,
    fcreateorgid BIGINT
);
CREATE TABLE IF NOT EXISTS t_gl_cashflowitemexc (
    fdataid BIGINT,
    fuseorgid BIGINT,
    fcreateorgid BIGINT
);

-- metadata of the host: entities, their forms, applications and clouds
CREATE TABLE IF NOT EXISTS t_meta_entityinfo (
    fid VARCHAR NOT NULL PRIMARY KEY,
    ftablename VARCHAR
);
CREATE TABLE IF NOT EXISTS t_meta_bizunitrelform (
    fformid VARCHAR,
    fbizappid VARCHAR
);
CREATE TABLE IF NOT EXISTS t_meta_bizapp (
    fid VARCHAR NOT NULL PRIMARY KEY,
    fbizcloudid VARCHAR
);
CREATE TABLE IF NOT EXISTS t_meta_bizcloud (
    fid VARCHAR NOT NULL PRIMARY KEY,
    fnumber VARCHAR
);
