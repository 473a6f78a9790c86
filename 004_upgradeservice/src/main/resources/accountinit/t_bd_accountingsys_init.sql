INSERT INTO t_bd_accountingsys (fid, fnumber, fname, facctviewschemaid, fstatus, fenable) VALUES (8800000000000701, '0001', '会计核算体系', 8800000000000702, 'C', '1')
