INSERT INTO t_bd_accounttype_l (fpkid, fid, flocaleid, fname) VALUES ('type-211-zh_CN', 8800000000000211, 'zh_CN', '资产')
INSERT INTO t_bd_accounttype_l (fpkid, fid, flocaleid, fname) VALUES ('type-212-zh_CN', 8800000000000212, 'zh_CN', '负债')
INSERT INTO t_bd_accounttype_l (fpkid, fid, flocaleid, fname) VALUES ('type-213-zh_CN', 8800000000000213, 'zh_CN', '权益')
INSERT INTO t_bd_accounttype_l (fpkid, fid, flocaleid, fname) VALUES ('type-214-zh_CN', 8800000000000214, 'zh_CN', '损益')
