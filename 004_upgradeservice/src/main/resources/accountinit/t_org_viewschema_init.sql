INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetype, fisdefault, fcreateorgid) VALUES (8800000000000702, '8800000000000701:0001', '会计核算体系', '10', '0', 100000)
