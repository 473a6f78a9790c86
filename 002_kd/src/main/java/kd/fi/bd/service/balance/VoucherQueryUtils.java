/*
 * Rewrites voucher query filters and sort clauses before they reach the platform query helpers for
 * the gl_voucher entity. The public query methods pass their filters through enhanceFilters. It
 * runs a fixed chain of steps on a mutable list: deduplication, turning sub-property filters into
 * id filters on the main property, period filters, bill-number filters, assist-dimension (flex)
 * filters, an optional merge and an optional full-text step, and finally copies of org and period
 * filters onto the entry rows. Several steps first run primary-key queries on other entities and
 * then replace the matched filters with "in" filters on ids. Switches and limits are read from
 * system properties on every call. enhanceOrderBy is a separate path that reorders sort terms.
 */
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.indexing.constant.ESTextMatchModeEnum;
import kd.fi.bd.indexing.constant.ExIndexConstant;
import kd.fi.bd.indexing.tasks.GLVoucherTextESIndexQueryTask;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.model.indexing.IExIndexQueryResult;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;
import kd.fi.bd.util.FlexUtils;
import kd.fi.bd.util.PermissonType;
import kd.fi.bd.util.filter.FilterValueMergeContainer;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.optimizor.OptimizeControlPanel;

import org.apache.commons.lang3.StringUtils;

/**
 * Description:凭证性能优化相关工具类
 *
 */
public class VoucherQueryUtils {

    private static final Log LOGGER = LogFactory.getLog(VoucherQueryUtils.class);

    private static final String POINT = ".";
    private static final String EMPTY = "";
    /**
     * Separator between the assgrp prefix and the flex field name inside an assist property
     * segment, used with String.split.
     */
    private static final String REGEX = "_";
    /**
     * Escaped because String.split takes a regex; an unescaped dot would match every character and
     * yield no segments.
     */
    private static final String REGEX_POINT = "\\.";

    /**
     * Assist tables for text-type and base-data-type flex values; the first also marks a
     * FlexFilter as text-type.
     */
    private static final String GL_ASSIST_TXT = "gl_assist_txt";
    private static final String GL_ASSIST_BD = "gl_assist_bd";
    /**
     * ASSVAL is the column matched against the filter values, and HG is the column whose values
     * are collected as flex group ids and used as the join key.
     */
    private static final String ASSVAL = "assval";
    private static final String HG = "hg";

    /**
     * Properties with this prefix live on entry rows; most checks in this class are plain
     * startsWith tests against it.
     */
    private static final String ENTRIES_PREFIX = "entries.";
    private static final String Prop_Voucher_Description = ENTRIES_PREFIX + "edescription";
    /**
     * Accepts only non-null filters with no join, exists, expression or join-SQL flags. The
     * selection helpers only split, rewrite or replace filters that pass this test; all others
     * pass through unchanged.
     */
    private static final Predicate<QFilter> IS_SINGLE_Q_FILTER = x -> null != x
            && !x.isJoinFilter()
            && !x.isExistsFilter()
            && !x.isExpressValue()
            && !x.isParseExistsValue()
            && !x.isOnMetaJoinPropertyFilter()
            && !x.isJoinSQLFilter();

    //取ID转换成名称字段的后缀
    private static final String NAME_SUFFIX = ".name";
    /**
     * The leading space lets a suffix be appended directly to a property, giving for example "id
     * desc".
     */
    private static final String DESC_SUFFIX = " desc";
    private static final String ASC_SUFFIX = " asc";
    /**
     * Pairs of a voucher property and the entity it refers to. A filter on a sub-property such as
     * "org.number" is answered by a query on the paired entity and becomes "org in (ids)".
     */
    private static final String[][] MAIN_PROP_REGISTER_MAP = {
            {"org", "bos_org"},
            {"booktype", "bd_accountbookstype"},
            {"period", "bd_period"},
            {"entries.account", "bd_accountview"}
    };

    /**
     * Head sort keys that are pulled to the front, in this order, when order enhancement is on; a
     * key the caller did not sort on is added as "key desc".
     */
    private static final String[] INDEXS = {"org", "booktype", "period", "bookeddate", "billno"};
    private static final String KEY_ENABLE_ENHANCE_ORDER = "fi.gl.voucher.query.enhanceorder.enable";
    private static final String KEY_ENABLE_ENHANCE_FILTER = "fi.gl.voucher.query.enhancefilters.enable";
    //按辅助项查询表达式转换为分录id之in过滤的组合限制值
    private static final String ENHANCE_FLEX_FILTER_GROUPID_LIMITSIZE = "fi.gl.voucher.query.enhanceflexfilters.limitsize";

    /**
     * Static helpers only; no instances.
     */
    private VoucherQueryUtils() {
    }

    /**
     * Read on every call, so the switch can change at runtime; the default is off when the
     * property is absent.
     */
    private static boolean isEnhanceOrderEnable() {
        //排序优化默认关闭
        boolean isEnhanceOrderEnable = Boolean.parseBoolean(
                AppHelper.getSystemProperty(
                        KEY_ENABLE_ENHANCE_ORDER, Boolean.FALSE.toString()));
        LOGGER.info("voucher_order_enhance enable:" + isEnhanceOrderEnable);
        return isEnhanceOrderEnable;
    }

    /**
     * 优化凭证排序字段，提高查询性能
     *
     * @param orderBy 原排序
     * @return 优化后的排序字符串
     */
    public static String enhanceOrderBy(String orderBy, boolean existsEntrySelect) {
        // Sort terms are handled as lowercased, trimmed items from here on; the ".name" suffix is
        // then stripped, so a term on "org.name" sorts on "org".
        LOGGER.info("voucher_order_enhance original order by is : " + orderBy);
        List<String> orderByList = getOrderByList(orderBy);
        //先将取name的后缀统一处理掉
        List<String> enhanceOrderByList = orderByList.stream()
                .map(x -> x.replace(NAME_SUFFIX, EMPTY))
                .collect(Collectors.toList());

        //如果orderby包含分录或查询了分录字段，则在首个分录排序前加入id desc与entries.seq asc
        if ((orderBy != null && orderBy.contains(ENTRIES_PREFIX)) || existsEntrySelect) {
            // Any existing id or entries.seq terms are dropped so that each is reinserted exactly
            // once at a fixed position. This matches every term that begins with "id".
            enhanceOrderByList.removeIf(x -> x.startsWith("id"));
            enhanceOrderByList.removeIf(x -> x.startsWith(ENTRIES_PREFIX + "seq"));
            //计算一下分录排序的索引
            int index = 0;
            // Finds the position of the first entry term; if there is none, index ends equal to
            // the list size.
            for (String orderByItem : enhanceOrderByList) {
                if (orderByItem.startsWith(ENTRIES_PREFIX)) {
                    break;
                }
                index++;
            }
            // Example: "billno desc, entries.account asc" gives index 1. Seq is inserted at 1 and
            // then id is inserted at 1, pushing seq right, so the result is "billno desc, id desc,
            // entries.seq asc, entries.account asc".
            if (index == enhanceOrderByList.size()) {
                // With no entry sort term, both tie-breakers go at the end in the order id, then
                // seq.
                enhanceOrderByList.add("id" + DESC_SUFFIX);
                enhanceOrderByList.add(ENTRIES_PREFIX + "seq" + ASC_SUFFIX);
            } else {
                enhanceOrderByList.add(index, ENTRIES_PREFIX + "seq" + ASC_SUFFIX);
                enhanceOrderByList.add(index, "id" + DESC_SUFFIX);
            }
        }

        //真正的优化逻辑
        if (isEnhanceOrderEnable()) {
            //分录与非分录排队分开处理，各自都满足"INDEXS + ID"排前
            List<String> headOrderByList = enhanceOrderByList.stream()
                    .filter(x -> !x.startsWith(ENTRIES_PREFIX))
                    .collect(Collectors.toList());
            // Splitting into head and entry terms keeps each group's relative order; the combined
            // list is cleared and rebuilt from the two groups.
            List<String> entryOrderByList = enhanceOrderByList.stream()
                    .filter(x -> x.startsWith(ENTRIES_PREFIX))
                    .collect(Collectors.toList());
            enhanceOrderByList.clear();

            //逐个索引字段进行排序优化
            for (String indexKey : INDEXS) {
                // Example, with no entry terms involved: "billno asc, createtime desc" becomes
                // "org desc, booktype desc, period desc, bookeddate desc, billno asc, createtime
                // desc". Keys the caller did not sort on get "desc", and the caller's own
                // direction is kept for the keys it did sort on.
                removeOrderByAndAddToNew(headOrderByList, enhanceOrderByList,
                        x -> x.startsWith(indexKey), indexKey + DESC_SUFFIX);
            }
            //ID排序紧随索引字段之后
            removeOrderByAndAddToNew(headOrderByList, enhanceOrderByList, x -> x.startsWith("id"), null);
            // The id term was passed a null default, so it is moved only when present. Any
            // remaining head terms follow in their original order.
            enhanceOrderByList.addAll(headOrderByList);

            //处理分录排序，分录只处理entries.seq排序,所有排在最后
            removeOrderByAndAddToNew(entryOrderByList, enhanceOrderByList, x ->
                    x.startsWith(ENTRIES_PREFIX + "seq"), null);
            // entries.seq leads the entry group and the other entry terms follow it, so every head
            // term sorts before every entry term.
            enhanceOrderByList.addAll(entryOrderByList);
        }

        LOGGER.info("voucher_order_enhance enhance order by is : " + enhanceOrderByList);
        // Joined with bare commas; an empty input list yields an empty string.
        return String.join(",", enhanceOrderByList.toArray(new String[0]));
    }

    /**
     * The clause is lowercased so that prefix checks such as "id" and "entries." match regardless
     * of case. Items are split on commas and trimmed.
     */
    private static List<String> getOrderByList(String orderBy) {
        // A blank clause yields an empty list, so the caller adds only the tie-breakers, if any.
        if (StringUtils.isBlank(orderBy)) {
            return new ArrayList<>(10);
        }
        String[] orderBys = orderBy.toLowerCase().split(",");
        return Arrays.stream(orderBys).map(String::trim).collect(Collectors.toList());
    }

    /**
     * Moves the first term matching the condition to the new list and removes every other matching
     * term, so duplicate sort keys collapse to their first occurrence. When nothing matches, the
     * default is added unless it is blank or null.
     */
    private static void removeOrderByAndAddToNew(List<String> orderByList, List<String> newOrderByList,
                                                 Predicate<String> matchCondition, String defaultOrderBy) {
        Optional<String> orderBy = orderByList.stream().filter(matchCondition).findFirst();
        if (orderBy.isPresent()) {
            orderByList.removeIf(matchCondition);
            newOrderByList.add(orderBy.get());
        } else if (StringUtils.isNotBlank(defaultOrderBy)) {
            newOrderByList.add(defaultOrderBy);
        }
    }

    /**
     * Unlike the order switch, filter enhancement is on when the property is absent.
     */
    private static boolean isEnhanceFiltersEnable() {
        //优化器默认开启
        boolean isEnhanceFiltersEnable = Boolean.parseBoolean(
                AppHelper.getSystemProperty(
                        KEY_ENABLE_ENHANCE_FILTER, Boolean.TRUE.toString()));
        LOGGER.info("voucher_filter_enhance enable:" + isEnhanceFiltersEnable);
        return isEnhanceFiltersEnable;
    }

    /**
     * 优化凭证查询过滤条件，提高查询性能
     *
     * @param originalFilters 原过滤条件
     * @return 优化后的过滤条件
     */
    public static QFilter[] enhanceFilters(QFilter[] originalFilters, boolean selectEntry) {
        // Null or empty input is returned as it is, without logging.
        if (originalFilters == null || originalFilters.length == 0) {
            return originalFilters;
        }
        LOGGER.info("voucher_filter_enhance original filters is : "
                + formatFilterAsString(Arrays.stream(originalFilters)));
        // Any exception in the steps below is logged and the caller gets back its original array,
        // so a failing rewrite falls back to the unenhanced query.
        try {
            // Nulls are dropped first because the helpers below call getProperty on every element.
            List<QFilter> filterList = Arrays.stream(originalFilters)
                    .filter(Objects::nonNull).collect(Collectors.toList());
            // The order of the following steps matters. Sub-property filters such as
            // "period.number" are turned into "period in" first. The period step then sees a
            // single "in" filter and leaves it alone. The entry copies at the end can pick up the
            // "org in" and "period in" filters the earlier steps produced.
            filterList = distinctToFilterList(filterList.toArray(new QFilter[0]));
            //优化主属性负属性的过滤条件
            enhanceSubPropToMainPropIdFilter(filterList);
            //优化会计期间过滤
            enhancePeriodFilter(filterList);
            //将单据编号的过滤修改为id的过滤
            enhanceVchNumFilterToVchIdFilter(filterList);
            //优化assgrpxxx属相的过滤
            enhanceFlexFilter(filterList);
            //合并相同属性过滤
            if (OptimizeControlPanel.isFilterAutoOptimizeEnabled()) {
                LOGGER.info("start mergeDuplicateFilters original filters is : {}",
                filterList);
                filterList = QFilterBuilder.mergeDuplicateFilters(filterList);
                LOGGER.info("Completed mergeDuplicateFilters merged filters is : {}",
                        filterList);
            }

            // The full-text step runs only when the external index for the text info entity is
            // enabled; its result replaces the whole list.
            boolean isESIndexEnabled = ExIndexConstant.isESIndexEnabled("bd_regtextinfo");
            if (isESIndexEnabled) {
                LOGGER.info("start doFullTextSearchOptimize original filters is : (Enabled={}), {}",
                        isESIndexEnabled,
                        QFilterBuilder.dumpQFilters(filterList));
                filterList = doFullTextSearchOptimize(filterList).getFilters();
            }


            LOGGER.info("voucher_filter_enhance vch no trans filters is : "
                    + formatFilterAsString(filterList.stream()));
            //在判断是否已经存在分录条件，没有的话则需要增加分录条件
            if (isEntryRedundantFilterEnable() &&
                    (selectEntry ||
                            filterList.stream().filter(Objects::nonNull).
                                    anyMatch(x -> isFilterMatchOrNestsAnyMatch(x, y -> y.getProperty().startsWith(ENTRIES_PREFIX))))) {
                // Entry-level copies are added only when the switch is on and the query touches
                // entries, either through selected fields or sort fields (selectEntry) or through
                // any filter or nested filter on an "entries." property.
                enhanceOrgPeriodFilterToEntry(filterList);
                LOGGER.info("voucher_filter_enhance add eorg eperioid filters is : "
                        + formatFilterAsString(filterList.stream()));
            }
            return filterList.toArray(new QFilter[0]);
        } catch (Exception e) {
            LOGGER.error("voucher_filter_enhance failed on:" + e.getMessage(), e);

        }
        // Reached only after an exception, since the try block returns on success.
        return originalFilters;
    }

    /**
     * Makes one pass over the filters that only collects data: org ids, period ids and description
     * filters. Each filter is returned unchanged from the callback. When a description filter
     * exists, it asks the external text index. Within_Limit with matches adds the index's filter.
     * No_Record clears the result and adds only the void filter. Any other status, or no result,
     * joins the voucher to the text tables in raw SQL instead.
     */
    private static QFilterBuilder doFullTextSearchOptimize(List<QFilter> srcFilterList) throws Exception {
        // Sets and flags are filled from inside the lambda, which is why the flag is an
        // AtomicBoolean rather than a local boolean.
        Set<Object> orgIdList = new HashSet<>(8);
        Set<Object> perioIdList = new HashSet<>(8);
        AtomicBoolean hasDescription = new AtomicBoolean(false);
        FilterValueMergeContainer mergeContainer = new FilterValueMergeContainer(2);

        QFilterBuilder optimizeResult = QFilterBuilder.modifyFilters(srcFilterList,
                filter -> {
                    // Properties are lowercased so that spellings such as "orgId" hit the same
                    // case.
                    switch (filter.getProperty().toLowerCase()) {
                        case "org":
                        case "orgid":
                            QFilterBuilder.parseContainerValues(filter.getValue(), t -> orgIdList.add(t));
                            break;
                        case "period":
                        case "periodid":
                            QFilterBuilder.parseContainerValues(filter.getValue(), t -> perioIdList.add(t));
                            break;
                        case "vdescription":
                        case "entries.edescription":
                            hasDescription.set(true);//表名当前搜索条件包含摘要
                            // Description filters are gathered in the merge container so they can
                            // later become conditions on the text column of the join.
                            mergeContainer.addFilter(filter);
                            break;
                        default:
                            break;
                    }
                    return filter;
                },
                new String[]{"entries.edescription", "vdescription", "org", "orgid", "period", "periodid"}

        );

        LOGGER.info("doFullTextSearchOptimize hasDescription={}, mergeContainer={}",
                hasDescription, mergeContainer);


        boolean directJoinTextTable = false;
        if (hasDescription.get()) {
            //先尝使用ES进行过滤匹配优化
            srcFilterList = QFilterBuilder.mergeDuplicateFilters(srcFilterList);
            // Wildcard mode is passed to the index query; the two numeric arguments are passed as
            // they stand.
            ESTextMatchModeEnum textMatchModeEnum = ESTextMatchModeEnum.Wildcard;
            GLVoucherTextESIndexQueryTask queryTask = new GLVoucherTextESIndexQueryTask(null,
                    "bd_regtextinfo",
                    srcFilterList,
                    50,
                    40,
                    textMatchModeEnum);

            IExIndexQueryResult exIndexResult = (IExIndexQueryResult) queryTask.call();
            if (exIndexResult != null) {
                switch (exIndexResult.getRecordCheckStatus()) {
                    case Within_Limit:
                        if (exIndexResult.getActualMatchCnt() > 0) {
                            //加入ES搜索获得的过滤结果
                            //todo: NoRecord情况需要增加说明，跟用户说明结果为空
                            optimizeResult.add(exIndexResult.buildQFilter()).toArray();
                        }
                        break;
                    case No_Record:
                        // No matching text in the index means no voucher can match, so every
                        // collected filter is dropped in favour of the void filter.
                        optimizeResult.clear().add(QFilterBuilder.getVoidFilter()).toArray();
                        break;//其他情况需要使用join text table
                    default:
                        // Any status other than the two above falls through to the direct SQL
                        // join.
                        directJoinTextTable = true;
                }
            } else {
                directJoinTextTable = true;
            }
            LOGGER.info("After GLVoucherTextESIndexQueryTask: directJoinTextTable={}, IExIndexQueryResult={}",
                    directJoinTextTable
                    , exIndexResult);

            //直接关联摘要文本表进行匹配
            if (directJoinTextTable && !mergeContainer.isEmpty()) {

                // The placeholder counts follow the sizes of the collected id sets. For example,
                // two orgs and three periods give a holder for two parameters and a holder for
                // three.
                String joinSql = String.format(" inner join t_bd_regtextownership ownership on ownership.fownerrecid=A.fid " +
                        " inner join t_bd_regtextinfo textinfo on textinfo.fid = ownership.fid " +
                        " and textinfo.forgid in %s and textinfo.fperiodid in %s ",
                        QFilterBuilder.buildSQLParamHolder(orgIdList.size()),
                        QFilterBuilder.buildSQLParamHolder(perioIdList.size())
                );

                // The description filters are turned into extra conditions on textinfo.fregtext,
                // each with its own parameters, which are returned alongside the SQL.
                PairTuple<String, List<Object>> joinSQLInfo =
                        QFilterBuilder.convertToJoinSQL(joinSql, mergeContainer.getFilterBuilder(),
                                paramMode -> " and textinfo.fregtext %s %s");
                // Periods are inserted at index 0 first and orgs then at index 0 ahead of them.
                // The final parameter order is orgs, periods, then description values, matching
                // the order of placeholders in the SQL.
                joinSQLInfo.getValue().addAll(0, perioIdList);
                joinSQLInfo.getValue().addAll(0, orgIdList);


                // The join is attached to gl_voucher; alias A in the SQL is the voucher table the
                // join is written against.
                optimizeResult.add(QFilter.joinSQL("gl_voucher",
                        joinSQLInfo.getKey(),
                        joinSQLInfo.getValue().toArray()));

            }

        }
        LOGGER.info("Final doFullTextSearchOptimize Result: directJoinTextTable={}, IExIndexQueryResult={}",
                optimizeResult);
        return optimizeResult;
    }

    /**
     * 对QFilter数组去重
     *
     * @param filters 公共过滤数组
     * @return 去重后的公共过滤数组, 应该为线性的
     */
    public static List<QFilter> distinctToFilterList(QFilter[] filters) {
        // Keyed by toString so that textually equal filters collapse. LinkedHashMap keeps
        // first-seen order, and a later duplicate replaces the value without moving its position.
        Map<String, QFilter> filterMap = new LinkedHashMap<>(filters.length);
        // or条件不太好处理，整体走去重处理
        //or结构让查询过程会被拆分
        for (QFilter filter : filters) {
            //排除join嵌套filter和特殊filter
            if (!IS_SINGLE_Q_FILTER.test(filter)) {
                // Join, exists and similar filters are kept whole, deduplicated only against
                // identical text.
                filterMap.put(filter.toString(), filter);
                continue;
            }
            List<QFilter.QFilterNest> nests = filter.getNests(true);
            // A chain with any OR link cannot be split, so it is kept whole.
            if (nests.stream().anyMatch(x -> !x.isAnd())) {
                filterMap.put(filter.toString(), filter);
                continue;
            }
            //简单处理下非主filter嵌套结构的filter进行处理
            //去重or成单个、nests成单个以消去单个filter的嵌套情况
            QFilter firstFilter = new QFilter(filter.getProperty(), filter.getCP(), filter.getValue());
            // An all-AND chain is flattened: the main part and each nested part become separate
            // top-level filters. For example, "a=1 and b=2" followed by "b=2" leaves just a=1 and
            // b=2.
            filterMap.put(firstFilter.toString(), firstFilter);
            for (QFilter.QFilterNest nest : nests) {
                QFilter nestFilter = new QFilter(
                        nest.getFilter().getProperty(),
                        nest.getFilter().getCP(),
                        nest.getFilter().getValue());
                filterMap.put(nestFilter.toString(), nestFilter);
            }
        }
        // LinkedList because the later steps keep calling removeAll and add on this list.
        return new LinkedList<>(filterMap.values());
    }

    /**
     * 将原本通过负属性ID和数组进行的过滤统一转换为对主属性ID进行过滤
     *
     * @param filterList filter列表，方法执行过程中会修改此list
     */
    private static void enhanceSubPropToMainPropIdFilter(List<QFilter> filterList) {
        // Runs once per registered property, so one call can rewrite org, booktype, period and
        // entry account filters in turn.
        for (String[] mainPropAndEntity : MAIN_PROP_REGISTER_MAP) {
            String mainProp = mainPropAndEntity[0];
            String mainPropEntity = mainPropAndEntity[1];
            // Picks filters on sub-properties such as "org.number" and leaves "org.id" alone,
            // since that already compares ids. The same-field check keeps mixed chains such as
            // "org.number and period.number" out.
            List<QFilter> subPropFilterList = getFilterMatchOrNestsAnyMatchFilterList(filterList,
                    x -> x.getProperty().startsWith(mainProp + POINT)
                            && !x.getProperty().equalsIgnoreCase(mainProp + POINT + "id"));
            // All picked filters for one property are answered by a single query on the paired
            // entity, with the filters combined there.
            removeSubPropFiltersAndAddMainPropFilters(filterList, subPropFilterList, mainPropEntity, mainProp);
        }
    }

    /**
     * 将原始filter转换为条件filter
     *
     * @param filterList         原始filter列表，方法执行过程中会修改此list
     * @param subPropFilterList  原始的转换后值为负属性的filter
     * @param entity             实体名
     * @param mainProp           实体主属性
     */
    private static void removeSubPropFiltersAndAddMainPropFilters(List<QFilter> filterList,
                                                                  List<QFilter> subPropFilterList,
                                                                  String entity,
                                                                  String mainProp) {
        // With nothing picked the list stays as it is; otherwise the picked filters are removed
        // and one "in" filter on the main property replaces them.
        if (!subPropFilterList.isEmpty()) {
            filterList.removeAll(subPropFilterList);
            filterList.add(transSubPropFilterToMainPropFilter(subPropFilterList,
                    entity,
                    mainProp));
        }
    }

    /**
     * 通过负属性过滤计算出主属性ID的过滤条件
     *
     * @param subPropFilterList  原始的负属性filter
     * @param filterEntity         实体名
     * @param mainProp           实体主属性
     * @return 主属性过滤
     */
    private static QFilter transSubPropFilterToMainPropFilter(List<QFilter> subPropFilterList,
                                                              String filterEntity,
                                                              String mainProp) {
        // Each picked filter and its nested filters are re-pointed at the referenced entity's own
        // property, so "org.number = x" is queried as "number = x" on that entity.
        LOGGER.info("voucher_filter_enhance origianl sub prop filters is : " + subPropFilterList);

        //将orgid等负属性filter转换为原主属性的filter(property值为负属性去掉头)
        List<QFilter> mainPropEntityFilterList = transFilterList(subPropFilterList,
                x -> new QFilter(getSubProperty(x.getProperty()), x.getCP(), x.getValue()));

        LOGGER.info("voucher_filter_enhance trans main prop entity filters is : "
                + mainPropEntityFilterList);

        //原始主属性的filter查询部分主属性ID
        QFilter mainPropFilter = getMainPropFilter(mainPropEntityFilterList, filterEntity, mainProp);
        LOGGER.info("voucher_filter_enhance trans main prop filter is : " + mainPropFilter);
        return mainPropFilter;
    }

    /**
     * Strips the entry prefix and the first segment. "org.number" gives "number",
     * "entries.account.number" gives "number", and "period" or "org." gives "id".
     */
    private static String getSubProperty(String origianlProperty) {
        if (origianlProperty.startsWith(ENTRIES_PREFIX)) {
            origianlProperty = origianlProperty.replace(ENTRIES_PREFIX, EMPTY);
        }
        int pointIndex = origianlProperty.indexOf(POINT);
        if (pointIndex >= 0) {
            String subProperty = origianlProperty.substring(pointIndex + 1);
            return StringUtils.isNotBlank(subProperty) ? subProperty : "id";
        } else {
            return "id";
        }
    }

    //获取主属性ID的过滤条件QFilter
    private static QFilter getMainPropFilter(List<QFilter> entityFilters,
                                             String filterEntity,
                                             String mainProp) {
        //备注，这里没有直接进行join过滤是因为join过滤是有问题的
        //select count(t.fconsoorgid) from t_gl_voucher t
        //	inner join t_org_org t1 on t1.fid=t.fconsoorgid
        //	where t1.fid in ...
        //此场景是非常高的，fconsoorgid过滤没有走索引

        //组织增加权限过滤
        QFilter customFilter = getCustomFilterOnMainPropEntity(mainProp);
        // For org only, the entity query is also limited to the orgs the user may view for
        // gl_voucher, so the resulting id list carries that restriction.
        if (customFilter != null) {
            entityFilters.add(customFilter);
        }
        //查询主属性的的id列表
        List<Object> pkValues =
                QueryServiceHelper.queryPrimaryKeys(filterEntity, entityFilters.toArray(new QFilter[0]), null, -1);
        // If no rows match, the filter carries an empty id list.
        return new QFilter(mainProp, "in", pkValues);
    }

    /**
     * Only org gets an extra filter; every other property returns null and adds nothing.
     */
    private static QFilter getCustomFilterOnMainPropEntity(String mainProp) {
        if ("org".equals(mainProp)) {
            return new QFilter("id",
                    "in",
                    BDUtil.getAcctOrgPkList("gl_voucher", PermissonType.VIEW));
        }
        return null;
    }

    /**
     * 优化器将 >= x and <=y 或者 in 优化为id in
     *
     * @param filterList filter列表，方法执行过程中会修改此list
     */
    private static void enhancePeriodFilter(List<QFilter> filterList) {
        // Selects filters on any property starting with "period", including any "period in" filter
        // produced by the sub-property step.
        List<QFilter> vchPeriodFilterList = getFilterMatchOrNestsAnyMatchFilterList(filterList,
                x -> x.getProperty().startsWith("period"));
        if (vchPeriodFilterList.isEmpty()) {
            return;
        }
        // A lone "in" filter is kept as it is, whatever period property it names, so the output of
        // the sub-property step is not queried a second time.
        if (vchPeriodFilterList.size() == 1 && "in".equalsIgnoreCase(vchPeriodFilterList.get(0).getCP())) {
            return;
        }
        // Every selected filter is re-pointed at the bd_period id. For example, "period >= 100 and
        // period <= 105" becomes a query "id >= 100 and id <= 105" on bd_period, whose keys then
        // form "period in (...)".
        List<QFilter> periodFilterList = transFilterList(vchPeriodFilterList,
                x -> new QFilter(getSubProperty("period"), x.getCP(), x.getValue()));
        List<Object> periodIdList =
                QueryServiceHelper.queryPrimaryKeys("bd_period",
                        periodFilterList.toArray(new QFilter[0]), null, -1);
        // All selected period filters are replaced by one "in" filter on the id list returned by
        // the query.
        filterList.removeAll(vchPeriodFilterList);
        filterList.add(new QFilter("period", "in", periodIdList));

    }

    /**
     * 将单据编号(billno)的过滤修改为id的过滤
     *
     * @param filterList filter列表，方法执行过程中会修改此list
     */
    private static void enhanceVchNumFilterToVchIdFilter(List<QFilter> filterList) {
        // Only equality and "in" on billno are converted; comparisons such as "like" are left for
        // the main query.
        Predicate<QFilter> vchNoFilter = x -> x.getProperty().equalsIgnoreCase("billno")
                && ("=".equalsIgnoreCase(x.getCP()) || "in".equalsIgnoreCase(x.getCP()));
        List<QFilter> vchNumFilterList = getFilterMatchOrNestsAnyMatchFilterList(filterList, vchNoFilter);
        LOGGER.info("voucher_filter_enhance vch num filter is : " + vchNumFilterList);

        if (vchNumFilterList.isEmpty()) {
            return;
        }
        // The bill-number filters are removed from the list but still used for the key query
        // below, on the same gl_voucher entity.
        filterList.removeAll(vchNumFilterList);

        List<Object> vchPkList = QueryServiceHelper.queryPrimaryKeys("gl_voucher",
                vchNumFilterList.toArray(new QFilter[0]), null, -1);
        // If no voucher has the given numbers, the id filter carries an empty list.
        QFilter idFilter = new QFilter("id", "in", vchPkList);
        LOGGER.info("voucher_filter_enhance vch num to id filter is : " + idFilter);
        filterList.add(idFilter);
    }

    /**
     * The default is 1000. A non-numeric property value makes parseInt throw, which enhanceFilters
     * catches, falling back to the original filters.
     */
    private static int getEnhanceFlexFilterGroupIdLimitSize() {
        int limitSize = Integer.parseInt(AppHelper.getSystemProperty(
                ENHANCE_FLEX_FILTER_GROUPID_LIMITSIZE, "1000"));
        LOGGER.info("voucher_filter_enhance flex limt size:" + limitSize);
        return limitSize;
    }

    /**
     * 优化辅助项查询，将辅助项表达式转换为辅助项分组id集合
     *
     * @param filterList filter列表，方法执行过程中会修改此list
     */
    private static void enhanceFlexFilter(List<QFilter> filterList) {
        // Takes only plain filters on "entries.assgrp_" properties with "in" or "=". The main
        // filter and every nested filter must have no nests of their own.
        List<QFilter> flexFilterList = getFilterMatchAndNestsAllMatchFilterList(filterList,
                x -> x.getNests(false).isEmpty()
                        && x.getProperty().startsWith("entries.assgrp_")
                        && ("in".equalsIgnoreCase(x.getCP()) || "=".equalsIgnoreCase(x.getCP())));
        //todo: 目前仅考虑了辅助项表达式
        List<FlexFilter> flexFilters = transFlexFilterList(flexFilterList);
        // Filters whose property has an unexpected shape are dropped by transFlexFilterList; if
        // none remain, nothing changes.
        if (flexFilters.isEmpty()) {
            return;
        }
        //容錯機制：设置合理限制值，组合数量超出限制则忽略掉此类查询优化
        int limitSize = getEnhanceFlexFilterGroupIdLimitSize();
        // A limit of zero or less turns off the group-id rewrite, but the account narrowing below
        // still runs.
        if (limitSize > 0) {
            // The query asks for limit+1 ids, so getting more than the limit shows there are too
            // many. With a limit of 1000, 1001 ids leave the original assgrp filters in place.
            List<Object> flexGroupIds = buildFlexGroupIdList(flexFilters, limitSize);
            if (flexGroupIds.size() <= limitSize) {
                filterList.removeAll(flexFilters.stream().map(FlexFilter::getSourceFilter).collect(Collectors.toList()));
                filterList.add(new QFilter("entries.assgrp", "in", flexGroupIds));
            }
        }

        //如果已经存在科目条件，就不再进行下面的优化
        boolean existsAcctFilter = filterList.stream()
                .anyMatch(x -> x.getProperty().startsWith("entries.account"));
        // Any filter on the entry account, including one made by the sub-property step, makes the
        // extra account narrowing unnecessary.
        if (existsAcctFilter) {
            return;
        }
        Map<String, FlexProperty> flexPropertyMap =
                FlexUtils.batchGetFlexProperty(flexFilters.stream()
                        .map(FlexFilter::getFlexField).distinct().toArray(String[]::new));
        // Ids of the flex properties named by the filters; if none resolve, no account filter is
        // added.
        Set<Long> flexPropIdSet = flexPropertyMap.values().stream()
                .map(FlexProperty::getId)
                .collect(Collectors.toSet());
        if (flexPropIdSet.isEmpty()) {
            return;
        }
        // Finds accounts whose check-item entries use any of these flex properties and restricts
        // entries to those accounts.
        QFilter assistFilter = new QFilter("checkitementry.asstactitem", "in", flexPropIdSet);
        List<Object> accIdList = QueryServiceHelper.queryPrimaryKeys("bd_accountview", assistFilter.toArray(), null, -1);
        filterList.add(new QFilter("entries.account", "in", accIdList));

    }

    private static final String[] ADD_TO_ENTRY_PROPS = new String[]{"org", "period"};
    /**
     * Entry copies use names such as "entries.eorg" and "entries.eperiod".
     */
    private static final String E_PREFIX = "e";
    private static final String ID_SUFFIX = ".id";
    private static final String KEY_ENABLE_ENTRY_FILTER = "fi.gl.voucher.entryredundant.filter.enable";
    /**
     * Maximum characters of one filter written to the log before truncation.
     */
    private static final int FILTER_LEN_LIMIT = 500;

    /**
     * 在id等主属性过滤的基础上，增加分录上面的id条件
     *
     * @param filterList filter列表，方法执行过程中会修改此list
     */
    private static void enhanceOrgPeriodFilterToEntry(List<QFilter> filterList) {
        // Handled separately for org and for period.
        for (String addToEntryProp : ADD_TO_ENTRY_PROPS) {
            // If the query already filters the entry-level field, no copy is added for that
            // property.
            List<QFilter> originalEntryPropFilterList = filterList.stream()
                    .filter(Objects::nonNull)
                    .filter(x -> isFilterMatchOrNestsAnyMatch(x,
                            y -> y.getProperty().startsWith(ENTRIES_PREFIX + E_PREFIX + addToEntryProp))).collect(Collectors.toList());
            if (originalEntryPropFilterList.isEmpty()) {
                // Only filters whose main part and nested parts are all on "org" or "org.id" (or
                // the period equivalents) are copied.
                List<QFilter> porpFilterList = getFilterMatchAndNestsAllMatchFilterList(filterList,
                        x -> x.getProperty().equalsIgnoreCase(addToEntryProp)
                                || x.getProperty().equalsIgnoreCase(addToEntryProp + ID_SUFFIX));

                if (!porpFilterList.isEmpty()) {
                    // Each copy keeps the operator, value and and/or nesting of its source,
                    // renamed to the entry field. The head filters stay, so both levels are
                    // filtered.
                    List<QFilter> propOnEntryFilterList =
                            transFilterList(porpFilterList,
                                    x -> new QFilter(ENTRIES_PREFIX + E_PREFIX + addToEntryProp,
                                            x.getCP(), x.getValue()));
                    filterList.addAll(propOnEntryFilterList);
                }
            }
        }
    }

    /**
     * Public switch for the entry copies; on when the property is absent.
     */
    public static boolean isEntryRedundantFilterEnable() {
        boolean isEntryRedundantFilterEnable = Boolean.parseBoolean(
                AppHelper.getSystemProperty(
                        KEY_ENABLE_ENTRY_FILTER, Boolean.TRUE.toString()));
        LOGGER.info("voucher_filter_enhance entry redundant filter enable:" + isEntryRedundantFilterEnable);
        return isEntryRedundantFilterEnable;
    }

    /**
     * 获取filterList中主filter或任一nest filter满足匹配条件的filter
     *
     * @param filterList   待处理的filterList
     * @param matchCondition 匹配条件
     * @return QFilter
     */
    private static List<QFilter> getFilterMatchOrNestsAnyMatchFilterList(List<QFilter> filterList,
                                                                         Predicate<QFilter> matchCondition) {
        // Combines the single-filter test, the same-field test and an any-match test over the main
        // filter and its nested filters.
        return filterList.stream()
                .filter(Objects::nonNull)
                .filter(IS_SINGLE_Q_FILTER)
                .filter(VoucherQueryUtils::isSameFieldFilter)
                .filter(x -> isFilterMatchOrNestsAnyMatch(x, matchCondition))
                .collect(Collectors.toList());
    }

    /**
     * 获取filterList中主filter与所有nest filter都满足匹配条件的filter
     *
     * @param filterList   待处理的filterList
     * @param matchCondition 匹配条件
     * @return QFilter
     */
    public static List<QFilter> getFilterMatchAndNestsAllMatchFilterList(List<QFilter> filterList,
                                                                         Predicate<QFilter> matchCondition) {
        // Same as the any-match variant, except that the main filter and every nested filter must
        // all satisfy the condition.
        return filterList.stream()
                .filter(Objects::nonNull)
                .filter(IS_SINGLE_Q_FILTER)
                .filter(VoucherQueryUtils::isSameFieldFilter)
                .filter(x -> isFilterMatchAndNestsAllMatch(x, matchCondition))
                .collect(Collectors.toList());
    }

    /**
     * 判断一个filter的field是否一致
     * 如果有or等条件，只要操作的字段一致也是可以进行替换的
     *
     * @param filter 待处理的源filter
     * @return true 为同一个field
     */
    private static boolean isSameFieldFilter(QFilter filter) {
        if (filter == null) {
            return false;
        }
        // A filter without nests always counts as one field.
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        if (nests.isEmpty()) {
            return true;
        }
        // Compares main properties only. For example, "org.number = a or org.name like b" gives
        // {org} and passes, while "org.id = 1 and period = 2" gives {org, period} and fails.
        Set<String> fieldSet = nests.stream()
                .map(x -> getFilterMainProp(x.getFilter().getProperty()))
                .collect(Collectors.toSet());
        fieldSet.add(getFilterMainProp(filter.getProperty()));
        return fieldSet.size() <= 1;
    }

    /**
     * "entries.account.number" gives "entries.account", "org.id" gives "org", and "billno" gives
     * "billno".
     */
    private static String getFilterMainProp(String property) {
        String[] split = property.split(REGEX_POINT);
        if (property.startsWith(ENTRIES_PREFIX)) {
            return ENTRIES_PREFIX + (split.length > 1 ? split[1] : split[0]);
        } else {
            return split[0];
        }
    }

    /**
     * Tests the main filter first and checks nested filters only when it fails.
     */
    private static boolean isFilterMatchOrNestsAnyMatch(QFilter filter, Predicate<QFilter> matchCondition) {
        if (matchCondition.test(filter)) {
            return true;
        }
        return filter.getNests(true).stream().anyMatch(x -> matchCondition.test(x.getFilter()));
    }

    /**
     * Without nests only the main filter is tested; otherwise it and every nested filter must
     * pass.
     */
    private static boolean isFilterMatchAndNestsAllMatch(QFilter filter, Predicate<QFilter> matchCondition) {
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        if (nests.isEmpty()) {
            return matchCondition.test(filter);
        }
        //主filter与nest filter都要满足匹配条件
        return matchCondition.test(filter) && filter.getNests(true).stream().allMatch(x -> matchCondition.test(x.getFilter()));
    }

    /**
     * 将filterList中的每个filter根据transFunc进行转换
     *
     * @param originalFilterList 原始filterList
     * @param transFunc        转换方法
     * @return 转换后的filter
     */
    public static List<QFilter> transFilterList(List<QFilter> originalFilterList,
                                                UnaryOperator<QFilter> transFunc) {
        // Applies the function to the main filter, then rebuilds the chain by joining each
        // converted nested filter with and or or, as the original link was.
        return originalFilterList.stream().map(x -> {
            QFilter transFilter = transFunc.apply(x);
            List<QFilter.QFilterNest> nestList = x.getNests(true);
            if (!nestList.isEmpty()) {
                for (QFilter.QFilterNest nest : nestList) {
                    QFilter nestFilter = nest.getFilter();
                    QFilter transNestFilter = transFunc.apply(nestFilter);
                    if (nest.isAnd()) {
                        transFilter = transFilter.and(transNestFilter);
                    } else {
                        transFilter = transFilter.or(transNestFilter);
                    }
                }
            }
            return transFilter;
        }).collect(Collectors.toList());
    }

    /**
     * 多维表达式转换为辅助项分组id集合
     *
     * @param filters    分录辅助项条件
     * @param limitSize 分组数量
     * @return 辅助项分组id集合
     */
    private static List<Object> buildFlexGroupIdList(List<FlexFilter> filters,
                                                     int limitSize) {
        // Three maps keyed by flex field name: values for text-type fields, base-data ids, and
        // filters still to be run against base-data entities.
        Map<String, List<QFilter>> flexFieldFilterMap = new HashMap<>(filters.size());
        Map<String, List<Object>> flexTxtValuesMap = new HashMap<>(filters.size());
        Map<String, List<Object>> flexBdValuesMap = new HashMap<>(filters.size());

        //按辅助项查询字段构建一个Map
        Map<String, String> flexEntityMap = filters.stream().collect(Collectors.toMap(FlexFilter::getFlexField,
                FlexFilter::getEntity, (oldVal, newVal) -> newVal));
        //按辅助项字段合并filter,同一辅助项可能会有多个表达式,只取交集
        mergetFlexFilter(filters, flexTxtValuesMap, flexBdValuesMap, flexFieldFilterMap);
        //查询基础资料型字段对应的实体id
        queryBaseDataFillBdValues(flexBdValuesMap, flexFieldFilterMap, flexEntityMap);
        // flexEntityMap keeps the last entity seen for a field. Direct values are merged first so
        // the later entity query results are intersected with them. The group-id query is capped
        // at limit+1 so overflow can be detected.
        return queryFlexGroupIdList(flexBdValuesMap, flexTxtValuesMap, limitSize + 1);
    }

    /**
     * 按辅助项字段合并过滤条件,文本型和基础资料ID过滤直接取值,其余基础资料过滤条件按字段归集
     *
     * @param filters            分录所有辅助项filters集合
     * @param txtValuesMap       文本型辅助项字段值
     * @param bdValuesMap        值字段id的集合
     * @param flexFieldFilterMap 其他辅助项字段
     */
    private static void mergetFlexFilter(List<FlexFilter> filters,
                                         Map<String, List<Object>> txtValuesMap,
                                         Map<String, List<Object>> bdValuesMap,
                                         Map<String, List<QFilter>> flexFieldFilterMap) {
        // Every source filter for one field narrows the same value list; see
        // collectFlexFilterValues.
        for (FlexFilter filter : filters) {
            String cp = filter.getSourceFilter().getCP();
            Object value = filter.getSourceFilter().getValue();
            List<Object> values = convertFilterValue(value);
            // Text-type values are compared as stored.
            if (GL_ASSIST_TXT.equalsIgnoreCase(filter.getFlexEntity())) {
                collectFlexFilterValues(txtValuesMap, values, filter.getFlexField());
            } else if ("id".equalsIgnoreCase(filter.getFilterProp())) {
                collectFlexFilterValues(bdValuesMap, values, filter.getFlexField());
            } else {

                // Filters on other sub-properties are kept per field and resolved to ids by
                // querying that field's entity.
                List<QFilter> qFilters = flexFieldFilterMap.computeIfAbsent(filter.getFlexField(),
                        k -> new ArrayList<>(1));
                qFilters.add(new QFilter(filter.getFilterProp(), cp,value));
            }
        }
    }

    private static void queryBaseDataFillBdValues(Map<String, List<Object>> flexBdValuesMap,
                                                  Map<String, List<QFilter>> flexFieldFilterMap,
                                                  Map<String, String> flexEntityMap) {
        // Every field with pending filters gets one primary-key query on its entity; the ids found
        // are intersected with any ids already collected for that field.
        if (!flexFieldFilterMap.isEmpty()) {
            //从基础资料主表根据表达式查询生成id集合,组合过滤和or过滤条件
            for (Map.Entry<String, List<QFilter>> entry : flexFieldFilterMap.entrySet()) {

                String flexField = entry.getKey();

                List<Object> entityPkValues = QueryServiceHelper.queryPrimaryKeys(flexEntityMap.get(flexField),
                        entry.getValue().toArray(new QFilter[]{}),
                        null,
                        -1);
                collectFlexFilterValues(flexBdValuesMap, entityPkValues, flexField);
            }
        }
    }

    /**
     * 同一辅助项字段的多个过滤值取交集
     *
     * @param flexFieldFilterValuesMap 辅助项字段集合和对应值
     * @param values                   过滤条件对应值
     * @param flexField                辅助项字段
     */
    private static void collectFlexFilterValues(Map<String, List<Object>> flexFieldFilterValuesMap,
                                                List<Object> values,
                                                String flexField) {
        // The first list for a field is copied; later lists narrow it with retainAll. For example,
        // "= 5" then "in (3, 5, 7)" leaves [5], and disjoint values leave an empty list.
        List<Object> filterValues = flexFieldFilterValuesMap.get(flexField);
        if (filterValues == null) {
            filterValues = new ArrayList<>(values);
            flexFieldFilterValuesMap.put(flexField, filterValues);
        } else {
            filterValues.retainAll(values);
        }
    }

    /**
     * Returns a list of the filter's values with nulls dropped. Integers become Longs so that
     * retainAll, which uses equals, matches Long ids: Integer 5 does not equal Long 5.
     */
    private static List<Object> convertFilterValue(Object value) {
        if (DebugTrace.enable()) {
            LOGGER.info("voucher_filter_enhance convertFilterValue value is:{}", DebugTraceHelper.toString(value));
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream()
                    .filter(Objects::nonNull)
                    .map(x -> {
                        if (x instanceof Integer) {
                            return Long.valueOf(x.toString());
                        }
                        return x;
                    })
                    .collect(Collectors.toList());
        } else {
            if (value instanceof Integer) {
                return Collections.singletonList(Long.valueOf(value.toString()));
            }
            return Collections.singletonList(value);
        }
    }

    /**
     * 通过基础资料集合list和文本资料值集合list查询辅助项分组id
     *
     * @param bdFlexValuesMap  基础辅助项kv
     * @param txtFlexValuesMap 文本辅助项kv
     * @param top              分组id数量限制
     * @return 辅助项分组idList
     */
    private static List<Object> queryFlexGroupIdList(Map<String, List<Object>> bdFlexValuesMap,
                                                     Map<String, List<Object>> txtFlexValuesMap,
                                                     int top) {
        // Base-data groups are queried first, and text groups are joined onto them. Both data sets
        // are closed on exit. If both maps are empty, both are null and an empty list is returned.
        try (DataSet bdDataSet = queryFlexDataSet(bdFlexValuesMap, null, GL_ASSIST_BD);
             DataSet dataSet = queryFlexDataSet(txtFlexValuesMap, bdDataSet, GL_ASSIST_TXT)) {
            if (dataSet == null) {
                return Collections.emptyList();
            }
            // top limits the rows read; the caller compares the count with its limit.
            try (DataSet topDataSet = dataSet.top(top)) {
                List<Object> flexGroupIdList = new ArrayList<>(top);
                for (Row row : topDataSet) {
                    flexGroupIdList.add(row.getLong(HG));
                }
                return flexGroupIdList;
            }
        }
    }

    /**
     * 辅助资料值字段查询
     *
     * @param flexValuesMap 辅助项资料kv
     * @param result        查询结果，每次都生成新的重新接收
     * @param assistEntity  辅助资料表名
     * @return 辅助资料值对应所有id
     */
    private static DataSet queryFlexDataSet(Map<String, List<Object>> flexValuesMap,
                                            DataSet result,
                                            String assistEntity) {
        // For each field, selects the group ids whose assist value is in that field's values and
        // inner-joins them on hg with the running result. Only groups matching every field
        // survive: {1, 2, 3} joined with {2, 3, 4} gives {2, 3}. An empty map returns the incoming
        // result unchanged.
        for (List<Object> values : flexValuesMap.values()) {
            QFilter qFilter = new QFilter(ASSVAL, "in", values);
            DataSet dataSet = QueryServiceHelper.queryDataSet(VoucherQueryUtils.class.getName(),
                    assistEntity,
                    HG,
                    qFilter.toArray(),
                    HG);
            // The first data set becomes the running result; each later one is joined into it.
            if (null == result) {
                result = dataSet;
            } else {
                result = result.join(dataSet, JoinType.INNER)
                        .on(HG, HG).select(new String[]{HG}).finish();
            }
        }
        return result;
    }

    /**
     * 根据原始辅助项filter生成新的filter对象
     *
     * @param sourceFilter 原始辅助项filter
     * @return 转换的新filter
     */
    private static FlexFilter buildFlexFilter(QFilter sourceFilter) {
        String property = sourceFilter.getProperty();
        String[] pointSplit = property.split(REGEX_POINT);
        // Four segments, as in "entries.assgrp_f1.someentity.number", mean a base-data field: flex
        // field "f1", entity "someentity", sub-property "number". Three segments mean a text field
        // whose last segment is the sub-property.
        if (pointSplit.length == 4) {
            String[] split = pointSplit[1].split(REGEX);
            // The second segment must contain exactly one underscore; anything else yields null,
            // and the filter is left out of flex handling.
            if (split.length == 2) {
                return new FlexFilter(split[1], sourceFilter, GL_ASSIST_BD, pointSplit[2], pointSplit[3]);
            }
        } else if (pointSplit.length == 3) {
            String[] split = pointSplit[1].split(REGEX);
            if (split.length == 2) {
                return new FlexFilter(split[1], sourceFilter, GL_ASSIST_TXT, GL_ASSIST_TXT, pointSplit[2]);
            }
        }
        return null;
    }

    private static List<FlexFilter> transFlexFilterList(List<QFilter> sourceFilterList) {
        // Nulls from unrecognised shapes are filtered out, so the rest of the flex step only sees
        // parsed filters.
        return sourceFilterList.stream().map(VoucherQueryUtils::buildFlexFilter)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 优化凭证查询，获得主键
     * 目前主要是优化QFilter
     *
     * @param filters  公共过滤条件
     * @param orderBys 排序方式
     * @param top      限制条数
     */
    public static List<Object> queryPrimaryKeys(QFilter[] filters, String orderBys, int top) {
        // Key queries never set the entry flag, so entry copies are added only when some filter
        // itself touches entries.
        QFilter[] enhanceFilters = enhanceFilters(filters, false);
        return QueryServiceHelper.queryPrimaryKeys(VoucherQueryUtils.class.getName(),
                "gl_voucher", enhanceFilters, orderBys, top);
    }

    /**
     * 优化凭证过滤条件，查询出DataSet
     *
     * @param selectFields 数据项
     * @param filters      公共过滤条件
     * @param orderBys     排序方式
     * @param top          限制条数
     */
    public static DataSet queryDataSet(String selectFields, QFilter[] filters,
                                       String orderBys, int top) {
        // The entry flag is set when any selected field or sort field mentions "entries.".
        QFilter[] enhanceFilters = enhanceFilters(filters,
                isContainsEntrySelect(selectFields, orderBys));
        return QueryServiceHelper.queryDataSet(VoucherQueryUtils.class.getName(),
                "gl_voucher", selectFields, enhanceFilters, orderBys, top);
    }

    /**
     * 优化凭证过滤条件，使用ORM查询数据集
     *
     * @param vchEntityType 凭证元数据
     * @param selectFields  查询字段
     * @param filters       过滤条件
     * @param orderBys      排序字段
     * @param top           限制条数
     */
    public static DataSet ormQueryDataSet(IDataEntityType vchEntityType,
                                          String selectFields, QFilter[] filters,
                                          String orderBys, int top) {
        // A fresh ORM bound to the caller's voucher metadata, so the query uses that entity type
        // for gl_voucher.
        ORM orm = ORM.create();
        orm.setDataEntityType("gl_voucher", vchEntityType);
        QFilter[] enhanceFilters = enhanceFilters(filters,
                isContainsEntrySelect(selectFields, orderBys));
        return orm.queryDataSet(VoucherQueryUtils.class.getName(), "gl_voucher",
                selectFields, enhanceFilters, orderBys, top);
    }

    /**
     * 优化凭证过滤条件
     *
     * @param filters 公共过滤条件
     */
    public static boolean exists(QFilter[] filters) {
        // Only the enhanced filters are checked, with the entry flag off.
        QFilter[] enhanceFilters = enhanceFilters(filters, false);
        return QueryServiceHelper.exists("gl_voucher", enhanceFilters);
    }


    /**
     * A substring check, so "entries." anywhere in the text counts, not only at the start of a
     * field.
     */
    private static boolean isContainsEntrySelect(String selectFields, String orderBys) {
        return (StringUtils.isNotBlank(selectFields) && selectFields.contains(ENTRIES_PREFIX))
                || (StringUtils.isNotBlank(orderBys) && orderBys.contains(ENTRIES_PREFIX));
    }

    /**
     * Joins filters with " | " for logging. A 520-character filter is cut to 500 characters
     * followed by "--ignore 20 chars -- ".
     */
    private static String formatFilterAsString(Stream<QFilter> filterStream) {
        if (null == filterStream) {
            return "- null -";
        }
        return StringUtils.join(
                filterStream.map(x -> {
                    if (null == x) {
                        return "null";
                    }
                    String fullString = x.toString();
                    return fullString.length() <= FILTER_LEN_LIMIT ? fullString
                            : fullString.substring(0, FILTER_LEN_LIMIT)
                            + String.format("--ignore %s chars -- ", fullString.length() - FILTER_LEN_LIMIT);
                }).collect(Collectors.toList()),
                " | ");
    }

    /**
     * One parsed assist filter: the original QFilter plus the parts of its property that decide
     * which table and entity are queried.
     */
    private static class FlexFilter {

        /**
         * The part after the underscore in the assgrp segment; used as the key that groups filters
         * on the same assist field.
         */
        private final String flexField;

        private final QFilter sourceFilter;

        /**
         * gl_assist_txt for three-segment properties and gl_assist_bd otherwise; the text value
         * takes the direct-value path in mergetFlexFilter.
         */
        private final String flexEntity;
        /**
         * The entity queried for non-id base-data filters; for text fields it is the text assist
         * table name.
         */
        private final String entity;
        /**
         * The last segment of the property. "id" means the values are already base-data ids.
         */
        private final String filterProp;

        private FlexFilter(String flexField, QFilter sourceFilter,
                           String flexEntity, String entity, String filterProp) {
            this.flexField = flexField;
            this.sourceFilter = sourceFilter;
            this.flexEntity = flexEntity;
            this.entity = entity;
            this.filterProp = filterProp;
        }

        public String getFlexField() {
            return flexField;
        }

        public QFilter getSourceFilter() {
            return sourceFilter;
        }

        public String getFlexEntity() {
            return flexEntity;
        }

        public String getEntity() {
            return entity;
        }

        public String getFilterProp() {
            return filterProp;
        }

    }
}
