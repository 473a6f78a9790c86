INSERT INTO t_bas_flex_property_l (fpkid, fid, flocaleid, fname) VALUES ('asst-101-zh_CN', 8800000000000101, 'zh_CN', '部门')
