INSERT INTO t_gl_vouchertype (fid, fnumber, fcreateorgid, fctrlstrategy, fstatus, fenable) VALUES (8800000000000601, '01', 100000, '5', 'C', '1')
