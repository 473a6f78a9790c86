INSERT INTO t_gl_vouchertype_l (fpkid, fid, flocaleid, fname) VALUES ('vt-601-zh_CN', 8800000000000601, 'zh_CN', '记账凭证')
