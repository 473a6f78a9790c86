INSERT INTO t_bd_ctrlstrategydetail (fid, fentitytypeid, fdataid, fcreateorgid, fctrlstrategy) VALUES (8800000000000111, 'bd_asstacttype', 8800000000000101, 100000, '5')
