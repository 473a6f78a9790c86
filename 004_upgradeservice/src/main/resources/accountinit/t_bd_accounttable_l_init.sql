INSERT INTO t_bd_accounttable_l (fpkid, fid, flocaleid, fname) VALUES ('tbl-201-zh_CN', 8800000000000201, 'zh_CN', '通用科目表')
