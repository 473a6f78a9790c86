/*
 * Names the fields of the general-ledger voucher entity (gl_voucher) and its entries, and runs
 * voucher queries scoped to organizations, a book type and periods or booked dates. Each public
 * query method builds the same leading filters (org in the given ids, booktype equal to the id,
 * then either one period, an inclusive period range, or a period set plus booked-date bounds). It
 * then appends any caller filters and passes the array to QueryServiceHelper, returning a
 * collection, a DataSet or an exists flag. The query methods are stateless and can be called in
 * any order.
 */
package kd.fi.bd.consts;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.PeriodUtil;

public class Voucher implements BaseDataField {
	// gl_voucher
	public static final String K = "gl_voucher";
	public static final String ATTS = "attachment";
	// 业务日期
	public static final String BIZ_D = "bizdate";
	// 记账日期
	public static final String BOOKED_D = "bookeddate";
	// 凭证类型
	public static final String VT = "vouchertype";
	/**
	 * The dotted path selects the id of the referenced voucher type rather than the whole object.
	 * The other ".id" constants work the same way.
	 */
	public static final String VT_ID = "vouchertype.id";
	// 凭证编号
	public static final String NO = "billno";
	// 作废对象
	public static final String URL_ZF = "/images/pc/other/cwy_zf_110_110.png";
	// 异常对象
	public static final String URL_YCX = "/images/pc/other/cwy_ycx_110_110.png";
	public static final String AGAINST_DISABLE_IMG = "againstdisableimg";
	public static final String SYS = "sourcesys";
	public static final String SYS_T = "sourcetype";
	// 凭证来源单据类型
	public static final String SYS_B = "sourcebilltype";
	// 凭证状态
	public static final String STATUS = "billstatus";
	// 创建时间
	public static final String CTIME = "createtime";
	// 最后修改时间
	public static final String MTIME = "modifytime";
	// 过账时间
	public static final String PTIME = "posttime";
	// 审核日期
	public static final String AUDIT_D = "auditdate";
	public static final String MODIFIER = "modifier";
	// 出纳作废人
	public static final String CANCELLER = "canceller";
	/**
	 * 有无审核人
	 */
	public static final String ISCHECK = "ischeck";
	/**
	 * 是否过账
	 */
	public static final String ISPOST = "ispost";
	// 表头摘要
	public static final String VDESC = "vdescription";
	public static final String DESC = "description";
	// 本位币借方合计
	public static final String DR_LOCA = "debitlocamount";
	// 本位币贷方合计
	public static final String CR_LOCA = "creditlocamount";

	public static final String CURRENCY_L = "localcur";
	/**
	 * 是否反向凭证
	 */
	public static final String ISREVERSE = "isreverse";
	/**
	 * 有无反向凭证
	 */
	public static final String HASREVERSE = "hasreverse";
	/**
	 * 源单ID
	 */
	public static final String SOURCEBILL = "sourcebill";

	/**
	 * 创建人
	 */
	public static final String CREATOR = "creator";
	/**
	 * 审核人
	 */
	public static final String AUDITOR = "auditor";
	/**
	 * 过账人（出纳）
	 */
	public static final String CASHIER = "cashier";
	/**
	 * 过账人（会计）
	 */
	public static final String POSTER = "poster";
	/**
	 * 状态(异常)
	 */
	public static final String ERROR_STSTUS = "errorstatus";
	/**
	 * 错误信息
	 */
	public static final String ERRORMSG = "errormsg";

	// gl_detail
	public static final String E_K = "entries";
	// 借贷方向
	public static final String DC = "entrydc";
	// 分录摘要
	public static final String EDESC = "edescription";
	// 币别
	public static final String CURRENCY = "currency";
	public static final String CURRENCY_ID = "currency.id";
	// 借方原币
	public static final String DR_ORI = "debitori";
	// 贷方原币
	public static final String CR_ORI = "creditori";
	// 原币金额
	public static final String ORI_AMO = "oriamount";
	// 借方本位币
	public static final String DR_LOC = "debitlocal";
	// 贷方本位币
	public static final String CR_LOC = "creditlocal";
	// 汇率
	public static final String RATE_L = "localrate";
	// 数量
	public static final String QTY = "quantity";
	// 单价
	public static final String PRICE = "price";
	public static final String SEQ = "seq";

	public static final String IS_DAP = "isdap";
	public static final String RATETYPE = "ratetype";
	/**
	 * Arrays.asList gives a fixed-size list, so adding or removing names throws; only set works.
	 * It mixes the constants above with the literal field names account, assgrp and measureunit.
	 */
	public static final List<String> ENTRY_PROPS = Arrays.asList(EDESC, CURRENCY,
			DR_LOC, CR_LOC, DR_ORI, CR_ORI, ORI_AMO, RATE_L, QTY, PRICE,
			"account", "assgrp", "measureunit");

	/**
	 * 业务号
	 */
	public static final String BUSINESSNUM = "businessnum";
	/**
	 * 业务号记录
	 */
	public static final String BUSINESSNUM_RECORD = "biznumrecord";
	/**
	 * 有效期至
	 */
	public static final String EXPIREDATE = "expiredate";

	/**
	 * 主现金流量
	 */
	public static final String MAINCF = "maincfitem";
	public static final String MAINCF_ID = "maincfitem.id";
	/**
	 * 从现金流量
	 */
	public static final String SUPPCF = "suppcfitem";
	public static final String SUPPCF_ID = "suppcfitem.id";
	/**
	 * 主现金流量辅助项
	 */
	public static final String MAINCF_ASSGRP = "maincfassgrp";
	public static final String MAINCF_ASSGRP_ID = "maincfassgrp.id";
	public static final String MAINCF_AMT = "maincfamount";
	public static final String SUPPCF_AMT = "suppcfamount";
	public static final String MAINSTATUS = "mainstatus";
	public static final String SUPPSTATUS = "suppstatus";
	/**
	 * 是否推送
	 */
	public static final String SEND_NOTICE = "sendnotice";

	public static final String bizAppID = "83bfebc8000017ac";

	public static final String _MAINCF = "maincf";
	public static final String _MCFASSGRP = "mcfassgrp";
	public static final String _MAINCFAMT = "maincfamt";
	public static final String _SUPPCF = "suppcf";
	public static final String _SUPPCFAMT = "suppcfamt";

	public static final String _CASHTOTAL = "cashtotal";
	public static final String _CASHUNUSED = "cashunused";

	public static final String _PLTOTAL = "pltotal";
	public static final String _PLUNUSED = "plunused";

	/**
	 * Each result is tagged with the trace name "Voucher." plus algoKey, so algoKey only labels
	 * the query; the entity is always K.
	 */
	public static DynamicObjectCollection getCollection(String algoKey,
			String selector, long[] orgIds, long booTypeId, long periodId,
			QFilter[] qFilter, String orderBys) {
		qFilter = queryHelper(orgIds, booTypeId, periodId, qFilter);
		return QueryServiceHelper.query("Voucher." + algoKey, K, selector,
				qFilter, orderBys);
	}

	/**
	 * Puts the org, booktype and period filters first, then every caller filter in its original
	 * order. A null qFilter yields just the three; two caller filters yield five, at indexes 3 and
	 * 4.
	 */
	private static QFilter[] queryHelper(long[] orgIds, long booTypeId,
			long periodId, QFilter[] qFilter) {
		QFilter orgF = new QFilter("org", "in", orgIds);
		QFilter booTypeF = new QFilter("booktype", "=", booTypeId);
		QFilter periodF = new QFilter("period", "=", periodId);
		if (qFilter == null) {
			qFilter = new QFilter[] { orgF, booTypeF, periodF };
		} else {
			int len = qFilter.length;
			QFilter[] temp = new QFilter[len + 3];
			temp[0] = orgF;
			temp[1] = booTypeF;
			temp[2] = periodF;
			// The caller's array is copied into a new one rather than changed in place, so the
			// caller's own array never gains the scope filters.
			System.arraycopy(qFilter, 0, temp, 3, len);
			qFilter = temp;
		}
		return qFilter;
	}

	/**
	 * Uses the same scoping as the collection variant but returns a DataSet instead of loading
	 * rows into a collection.
	 */
	public static DataSet getDataSet(String algoKey, String selector,
			long[] orgIds, long booTypeId, long periodId, QFilter[] qFilter,
			String orderBys) {
		qFilter = queryHelper(orgIds, booTypeId, periodId, qFilter);
		return QueryServiceHelper.queryDataSet("Voucher." + algoKey, K,
				selector, qFilter, orderBys);
	}

	/**
	 * Declares Exception even though its helper throws nothing checked, so callers must still
	 * handle it.
	 */
	public static DynamicObjectCollection getCollection(String algoKey,
			String selector, long[] orgIds, long booTypeId, long fromPeriodId,
			long toPeriodId, QFilter[] qFilter, String orderBys)
			throws Exception {
		qFilter = queryHelper(orgIds, booTypeId, fromPeriodId, toPeriodId,
				qFilter);
		return QueryServiceHelper.query("Voucher." + algoKey, K, selector,
				qFilter, orderBys);
	}

	/**
	 * Both bounds are inclusive and compare period ids as numbers. For example, from 5 to 7
	 * matches ids 5, 6 and 7, while from 7 to 5 matches nothing. The four scope filters come
	 * first, and caller filters start at index 4.
	 */
	private static QFilter[] queryHelper(long[] orgIds, long booTypeId,
			long fromPeriodId, long toPeriodId, QFilter[] qFilter) {
		QFilter orgF = new QFilter("org", "in", orgIds);
		QFilter booTypeF = new QFilter("booktype", "=", booTypeId);
		QFilter periodF = new QFilter("period", ">=", fromPeriodId);
		QFilter periodT = new QFilter("period", "<=", toPeriodId);
		if (qFilter == null) {
			qFilter = new QFilter[] { orgF, booTypeF, periodF, periodT };
		} else {
			int len = qFilter.length;
			QFilter[] temp = new QFilter[len + 4];
			temp[0] = orgF;
			temp[1] = booTypeF;
			temp[2] = periodF;
			temp[3] = periodT;
			System.arraycopy(qFilter, 0, temp, 4, len);
			qFilter = temp;
		}
		return qFilter;
	}

	public static DataSet getDataSet(String algoKey, String selector,
			long[] orgIds, long booTypeId, long fromPeriodId, long toPeriodId,
			QFilter[] qFilter, String orderBys) throws Exception {
		qFilter = queryHelper(orgIds, booTypeId, fromPeriodId, toPeriodId,
				qFilter);
		return QueryServiceHelper.queryDataSet("Voucher." + algoKey, K,
				selector, qFilter, orderBys);
	}

	/**
	 * Scopes by booked date rather than by period id. Any exception from the period lookup in the
	 * helper reaches the caller.
	 */
	public static DataSet getDataSet(String algoKey, String selector,
			long[] orgIds, long booTypeId, Date fromBookedDate,
			Date toBookedDate, QFilter[] qFilter, String orderBys)
			throws Exception {
		qFilter = queryHelper(orgIds, booTypeId, fromBookedDate, toBookedDate,
				qFilter);
		return QueryServiceHelper.queryDataSet("Voucher." + algoKey, K,
				selector, qFilter, orderBys);
	}

	private static QFilter[] queryHelper(long[] orgIds, long booTypeId,
			Date fromBookedDate, Date toBookedDate, QFilter[] qFilter)
			throws Exception {
		QFilter orgF = new QFilter("org", "in", orgIds);
		QFilter booTypeF = new QFilter("booktype", "=", booTypeId);
		// Restricts period to the id set PeriodUtil.getPeriodIdSet returns for the date span. The
		// booked-date bounds below are applied as well, so a voucher must pass both.
		QFilter periodF = new QFilter("period", "in",
				PeriodUtil.getPeriodIdSet(fromBookedDate, toBookedDate));
		// Both booked-date bounds are inclusive. With caller filters, five scope filters precede
		// them.
		QFilter dateF = new QFilter(Voucher.BOOKED_D, ">=", fromBookedDate);
		QFilter dateT = new QFilter(Voucher.BOOKED_D, "<=", toBookedDate);
		if (qFilter == null) {
			qFilter = new QFilter[] { orgF, booTypeF, periodF, dateF, dateT };
		} else {
			int len = qFilter.length;
			QFilter[] temp = new QFilter[len + 5];
			temp[0] = orgF;
			temp[1] = booTypeF;
			temp[2] = periodF;
			temp[3] = dateF;
			temp[4] = dateT;
			System.arraycopy(qFilter, 0, temp, 5, len);
			qFilter = temp;
		}
		return qFilter;
	}

	/**
	 * Builds the same three filters as the single-period queryHelper inline, then only asks
	 * whether any voucher matches, without loading rows.
	 */
	public static boolean exists(long[] orgIds, long booTypeId, long periodId,
			QFilter[] qFilter) {
		QFilter orgF = new QFilter("org", "in", orgIds);
		QFilter booTypeF = new QFilter("booktype", "=", booTypeId);
		QFilter periodF = new QFilter("period", "=", periodId);
		if (qFilter == null) {
			qFilter = new QFilter[] { orgF, booTypeF, periodF };
		} else {
			int len = qFilter.length;
			QFilter[] temp = new QFilter[len + 3];
			temp[0] = orgF;
			temp[1] = booTypeF;
			temp[2] = periodF;
			System.arraycopy(qFilter, 0, temp, 3, len);
			qFilter = temp;
		}
		return QueryServiceHelper.exists(K, qFilter);
	}

	/**
	 * Uses the inclusive period-range scoping of the range queryHelper, with caller filters placed
	 * after the four scope filters.
	 */
	public static boolean exists(long[] orgIds, long booTypeId,
			long fromPeriodId, long toPeriodId, QFilter[] qFilter) {
		QFilter orgF = new QFilter("org", "in", orgIds);
		QFilter booTypeF = new QFilter("booktype", "=", booTypeId);
		QFilter periodF = new QFilter("period", ">=", fromPeriodId);
		QFilter periodT = new QFilter("period", "<=", toPeriodId);
		if (qFilter == null) {
			qFilter = new QFilter[] { orgF, booTypeF, periodF, periodT };
		} else {
			int len = qFilter.length;
			QFilter[] temp = new QFilter[len + 4];
			temp[0] = orgF;
			temp[1] = booTypeF;
			temp[2] = periodF;
			temp[3] = periodT;
			System.arraycopy(qFilter, 0, temp, 4, len);
			qFilter = temp;
		}
		return QueryServiceHelper.exists(K, qFilter);
	}
}
