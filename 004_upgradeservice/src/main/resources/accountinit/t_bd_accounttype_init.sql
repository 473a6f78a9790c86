INSERT INTO t_bd_accounttype (fid, fnumber, faccounttableid, faccounttype, fparentid, flevel, fisleaf) VALUES (8800000000000211, '01', 8800000000000201, '0', 0, 1, '1')
INSERT INTO t_bd_accounttype (fid, fnumber, faccounttableid, faccounttype, fparentid, flevel, fisleaf) VALUES (8800000000000212, '02', 8800000000000201, '1', 0, 1, '1')
INSERT INTO t_bd_accounttype (fid, fnumber, faccounttableid, faccounttype, fparentid, flevel, fisleaf) VALUES (8800000000000213, '03', 8800000000000201, '2', 0, 1, '1')
INSERT INTO t_bd_accounttype (fid, fnumber, faccounttableid, faccounttype, fparentid, flevel, fisleaf) VALUES (8800000000000214, '04', 8800000000000201, '4', 0, 1, '1')
