INSERT INTO t_bd_accountasstactitem (fentryid, fid, fseq, fasstactitemid, fisrequire, fisdetail, fenaccheck) VALUES (8800000000000401, 8800000000000304, 1, 251805847271815168, '1', '1', '1')
INSERT INTO t_bd_accountasstactitem (fentryid, fid, fseq, fasstactitemid, fisrequire, fisdetail, fenaccheck) VALUES (8800000000000402, 8800000000000308, 1, 8800000000000101, '0', '1', '0')
