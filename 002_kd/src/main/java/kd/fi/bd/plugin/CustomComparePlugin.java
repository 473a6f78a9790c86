/*
 * Turns a voucher booked-date condition that uses one of the custom period compare types into a
 * query filter. getQFilter finds the account book from the list's organization and book-type
 * filter rows, starts from that book's current period, and moves one period forward or back for
 * the next- and previous-period types. It then filters the entity by its period field, or by the
 * booked-date range of that period when there is no period field. The default-book lookup goes
 * through ThreadCache per organization. Whenever a book, the booked-date row or a usable field
 * cannot be found, a filter that matches nothing is returned.
 */
package kd.fi.bd.plugin;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.AbstractFilterContantParser;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterContantParserArgs;
import kd.bos.entity.filter.FilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountBookInfo;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.schema.basedata.AccountBookSchema;
import kd.fi.bd.model.schema.basedata.BookTypeSchema;
import kd.fi.bd.model.schema.basedata.OrgSchema;
import kd.fi.bd.util.PeriodUtil;

/**
 * 自定义bookeddate比较方式的实现
 */

public class CustomComparePlugin extends AbstractFilterContantParser {

    /**
     * Prop.toString returns the key, so bookedDate.toString() yields "bookeddate", which is
     * compared with the filter field names.
     */
    private final static VoucherSchema voucherSchema = new VoucherSchema();
    private final static AccountBookSchema bookSchema = new AccountBookSchema();
    private static final Log logger = LogFactory.getLog(CustomComparePlugin.class);
    /**
     * A condition no row satisfies, returned for every case that cannot be resolved so the query
     * yields no rows.
     */
    private final static QFilter PERMANENT_FALSE_FILTER = QFilter.of("1!=1");

    @Override
    protected QFilter getQFilter(FilterContantParserArgs args) { // 这里计算了filter

        // bookeddate filter
        if (voucherSchema.bookedDate.toString().equals(args.getFieldName())) {
            // An absent book means no matching book was found or the one found has current period
            // 0; both lead to the match-nothing filter.
            Optional<AccountBookInfo> optionalBook = getAccountBook(args);
            if (!optionalBook.isPresent()) {
                return PERMANENT_FALSE_FILTER;
            }

            AccountBookInfo book = optionalBook.get();
            logger.info("CustomCompare-Book：" + book);

            // The compare type is read from a row whose source field key is bookeddate; if several
            // rows qualify, findAny may return any one of them.
            String bookedDateCompareType = args.getFilterRows().stream()
                    .filter(filterRow -> voucherSchema.bookedDate.toString()
                            .equals(filterRow.getFilterField().getSrcFieldKey()))
                    .findAny().map(FilterRow::getCompareType).map(CompareType::getId).orElse(null);
            if (bookedDateCompareType == null) {
                logger.warn("can not find the booked date filter row.");
                return PERMANENT_FALSE_FILTER;
            }

            // The default branch keeps the current period both for CURPERIOD and for any other
            // compare ID; the neighbour lookups return 0 when no such period exists, and that 0 is
            // used unchanged as the period value below.
            long periodId = book.getCurPeriodId();
            switch (bookedDateCompareType) {
                case CustomCompare.NEXTPERIOD:
                    periodId = getNextPeriodId(periodId);
                    break;
                case CustomCompare.PREVPERIOD:
                    periodId = getPreviousPeriodId(periodId);
                    break;
                case CustomCompare.CURPERIOD:
                default:
                    break;
            }

            MainEntityType mainEntityType = args.getMainEntityType();
            // An entity with a period field is filtered by period ID directly; only when it lacks
            // one is the bookeddate field filtered with the period's date range.
            DynamicProperty periodProperty = mainEntityType.getProperty("period");
            // 首选用期间过滤，不行再用日期过滤
            if (periodProperty != null) {
                logger.info("CustomCompare-periodProperty：" + periodId);
                return new QFilter("period", "=", periodId);
            } else {
                DynamicProperty bookeddateProperty = mainEntityType.getProperty("bookeddate");
                //  检查业务单据字段是bookeddate
                if (bookeddateProperty != null) {
                    // Loads only the period's begin and end dates by ID; if no period row is
                    // found, the match-nothing filter is returned.
                    DynamicObject periodDyn = BusinessDataServiceHelper.loadSingle("bd_period",
                            "begindate, enddate", new QFilter("id", "=", periodId).toArray());
                    if (Objects.isNull(periodDyn)) {
                        logger.info("CustomCompare-periodProperty-periodDyn==null");
                        return PERMANENT_FALSE_FILTER;
                    } else {
                        logger.info("CustomCompare-periodProperty-BeginDate：" + periodDyn.getDate("begindate") + "endDate"
                                + periodDyn.getDate("enddate"));
                        // Both bounds are inclusive, so dates equal to the period's begin or end
                        // date are included.
                        return QFilter.of("bookeddate >= ? and bookeddate <= ?", periodDyn.getDate("begindate"),
                                periodDyn.getDate("enddate"));
                    }
                } else {
                    logger.warn("lack fo period or book date on entity type: ", mainEntityType.toString());
                    return PERMANENT_FALSE_FILTER;
                }
            }

        } else {
            // Fields other than bookeddate are not handled by this parser.
            logger.warn("unsupported filter field bounded.");
            return PERMANENT_FALSE_FILTER;
        }
    }

    /**
     * get book from filter
     *
     * @param args filter
     * @return AccountBook Info
     */
    private Optional<AccountBookInfo> getAccountBook(FilterContantParserArgs args) {
        // 本期、下一期、上一期比较只能应用在分录过滤上！！
        if (args.getFilterRows().stream()
                .allMatch(row -> "bookeddate".equals(row.getFilterField().getFieldName()))) {
            throw new KDBizException(String.format(ResManager.loadKDString("暂不支持在表头过滤%s", "CustomComparePlugin_0", "fi-bd-common"),
                    CustomCompare.getDescription(args.getFilterRow().getCompareType().getId())));
        }

        // Defaults before the rows are read: a book type whose account type is "1" and
        // organization 0; a matching row below replaces either one.
        QFilter bookTypeF = bookSchema.bookType.toInnerProp(new BookTypeSchema().accountType).toFilter("1");
        QFilter orgF = bookSchema.org.toFilter(0);

        OrgSchema orgSchema = new OrgSchema();
        BookTypeSchema bookTypeSchema = new BookTypeSchema();

        // 从过滤器获取核算组织和账簿类型过滤
        for (FilterRow filterRow : args.getFilterRows()) {
            String fieldName = filterRow.getFilterField().getFieldName();
            String srcEntity = filterRow.getFilterField().getRefEntityId();
            // Only dotted field names are considered, and the segment after the first dot is
            // checked, e.g. "org.number" gives "number"; a plain name such as "bookeddate" is
            // skipped.
            String[] fieldNameSplit = fieldName.split("\\.");  // 提取出名称
            if (fieldNameSplit.length <= 1) {
                continue;
            }

            // 核算组织的过滤条件是这样的id/name/number
            if (orgSchema.entity.equals(srcEntity) && (orgSchema.id.toString().equals(fieldNameSplit[1])
                    || orgSchema.name.toString().equals(fieldNameSplit[1])
                    || orgSchema.number.toString().equals(fieldNameSplit[1]))) {

                // In single-organization mode the row's own condition is ignored and the current
                // org filter object gets the request's organization ID as its value.
                if (SingleOrgContextHelper.isSingleOrgManageMode()) {
                    orgF.__setValue(RequestContext.get().getOrgId());  // 单组织，就使用当前组织
                } else {
                    // If several organization rows match, the last one processed wins; book-type
                    // rows behave the same way.
                    orgF = getFilter(filterRow);
                }
            }

            // 账簿类型的过滤条件是这样的id/name/number
            if (bookTypeSchema.entity.equals(srcEntity) && (bookTypeSchema.id.toString().equals(fieldNameSplit[1])
                    || bookTypeSchema.name.toString().equals(fieldNameSplit[1])
                    || bookTypeSchema.number.toString().equals(fieldNameSplit[1]))) {
                bookTypeF = getFilter(filterRow);
            }
        }

        // 凭证参照，只找主要账簿！
        if ("gl_voucher_ref".equals(args.getMainEntityType().getName())) {
            // For gl_voucher_ref any book-type condition taken from the rows is discarded and the
            // account-type "1" default is applied again.
            bookTypeF = bookSchema.bookType.toInnerProp(new BookTypeSchema().accountType).toFilter("1");
        }

        // 只取当前期间已设置的业务单元账簿
        QFilter curPeriodF = new QFilter(bookSchema.curPeriod.toFullName(), "!=", 0L);
        QFilter bizUnitF = new QFilter("isbizunit", "=", "1");

        // 账簿
        DynamicObject bookDyo = BusinessDataServiceHelper.loadSingleFromCache(bookSchema.entity,
                bookSchema.curPeriod.toFullNameWithID(), new QFilter[] {orgF, bookTypeF, bizUnitF, curPeriodF});

        AccountBookInfo book = null;
        // Fallback: search again with only the organization and current-period conditions,
        // dropping book type and business unit, to get an organization ID, then take that
        // organization's default book. The warning is logged whether or not the fallback finds a
        // book.
        if (bookDyo == null) {
            // 如果没找到，就去当前组织下找一个默认账簿使用
            DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache(bookSchema.entity, "org.id",
                    new QFilter[] {orgF, curPeriodF});
            if (orgDyn != null) {
                long org = orgDyn.getLong("org_id");
                book = this.getDefaultBookFromAccSys(org);
            }
            logger.warn(
                    String.format("None book found by org filter [%s] and book type filter [%s].", orgF, bookTypeF));
        } else {
            book = new AccountBookInfo();
            book.setCurPeriodId(bookDyo.getLong(bookSchema.curPeriod.toStringWithID()));
        }

        //如果查询出来的账簿存在，但是账簿当前期间等于0，或者未查询到账簿，当前账簿认为不存在
        if (null != book && book.getCurPeriodId() == 0) {
            book = null;
        }

        return Optional.ofNullable(book);
    }

    /**
     * 根据核算组织获取默认账簿
     * @param orgID 核算组织ID
     * @return 账簿信息
     */
    private AccountBookInfo getDefaultBookFromAccSys(Long orgID) {
        // Read through ThreadCache under a per-organization key built by ThreadCacheKey, with the
        // supplier computing the value on a miss; if no book ID is found, the result is null.
        return (AccountBookInfo) ThreadCache.get(ThreadCacheKey.getDefAccountBookIdKey(orgID), () -> {
            Long bookId = this.getDefBookIdFromCache(orgID);
            return bookId == null ? null : new AccountBookInfo(bookId);
        });
    }

    /**
     * 从缓存里获取默认账簿，按账簿类型的核算类型排序取第一个
     * @param orgID 核算组织ID
     * @return 账簿ID
     */
    private Long getDefBookIdFromCache(Long orgID) {
        return (Long)ThreadCache.get(ThreadCacheKey.getDefBookIdKey(orgID), () -> {
            QFilter qf = new QFilter("org", "=", orgID);
            // Queries gl_accountbook for the organization, ordered by the book type's account type
            // and limited to one row, so the first book in that order becomes the default; no rows
            // give null.
            DynamicObjectCollection bookColl = QueryServiceHelper.query("gl_accountbook", "id", qf.toArray(),
                    "bookstype.accounttype", 1);
            return bookColl != null && bookColl.size() > 0 ? bookColl.get(0).getLong("id") : null;
        });
    }

    /**
     * 根据过滤器获取filter
     *
     * @param filterRow 过滤器
     * @return QFilter
     */
    private QFilter getFilter(FilterRow filterRow) {
        // Rewrites a row's condition on the organization or book-type entity into the same
        // condition on the account book's field. Example: "org.number" splits with limit 2 into
        // suffix "number", giving the book's org property followed by ".number"; a name like
        // "a.b.c" keeps "b.c" as suffix. If neither entity matches, the original field name stays.
        QFilter filter = filterRow.getFilterResult().getQFilter();
        String fieldName = filterRow.getFilterField().getFieldName();  // orgFilter只是实体而已，可能是组织，可能是账簿类型，需要转成账簿中的筛选条件
        String srcFieldEntityType = filterRow.getFilterField().getRefEntityId();
        String suffix = fieldName.split("\\.", 2)[1];

        // 账簿类型
        if (bookSchema.bookType.getSchema().entity.equals(srcFieldEntityType)) {
            fieldName = bookSchema.bookType + "." + suffix;
        }

        // 核算组织
        if (bookSchema.org.getSchema().entity.equals(srcFieldEntityType)) {
            fieldName = bookSchema.org + "." + suffix;
        }

        // Without a ready-made QFilter, the row's raw values become an "in" list; for a primitive
        // long property each value string is parsed to Long, so a non-numeric value throws
        // NumberFormatException.
        if (filter == null) {
            Class<?> propertyType = filterRow.getFilterField().getFieldProp().getPropertyType();
            Object valueToFilter = filterRow.getValue();
            if (propertyType.getTypeName().equals("long")) {
                valueToFilter = filterRow.getValue().stream().map(Long::parseLong).collect(Collectors.toList());
            }
            return new QFilter(fieldName, "in", valueToFilter);
        } else {
            // Otherwise the computed operator and value are kept and only the field name is
            // replaced.
            return new QFilter(fieldName, filter.getCP(), filter.getValue());
        }
    }

    /**
     * 获取下一期
     * @param periodId current period id
     * @return next period id
     */
    private long getNextPeriodId(long periodId) {
        // Returns 0 when PeriodUtil finds no following period.
        DynamicObject nextPeriod = PeriodUtil.getNextPeriod(periodId);
        if (nextPeriod == null) {
            logger.warn("None next period found.");
            return 0L;
        }
        return nextPeriod.getLong("id");
    }

    /**
     * 获取上一期
     * @param periodId current period id
     * @return previous period id
     */
    private long getPreviousPeriodId(long periodId) {
        // Returns 0 when PeriodUtil finds no preceding period.
        DynamicObject prevPeriod = PeriodUtil.getPreviousPeriod(periodId);
        if (prevPeriod == null) {
            logger.warn("None previous period found.");
            return 0L;
        }

        return prevPeriod.getLong("id");
    }

    @Override
    protected String getScriptFilter(FilterContantParserArgs args) { // 若想改用js方式实现自定义过滤，可以改这里
        // No script filter is produced; all filtering comes from getQFilter.
        return null;
    }
}
