INSERT INTO t_fcm_checkitem (fid, fnumber, fname, fasstactitemid, fenable) VALUES (8800000000000501, '0001', '部门', 8800000000000101, '1')
