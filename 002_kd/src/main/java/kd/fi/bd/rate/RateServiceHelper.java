/*
 * Looks up exchange rates between currencies from the rate tree entity and labels each one with a
 * direct or indirect rate type taken from the rate-type configuration. batchGetExchangeRate drives
 * the work. It first queries rows stored as source-to-target. For the currencies still missing, it
 * queries rows stored the other way and swaps their direct and indirect values. Last, it attaches
 * rate types from batchGetRateType. Rate rows and config entries are both sorted newest effective
 * date first, so keeping the first row per key yields the latest one on or before the given date.
 */
package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.QFBuilder;

public class RateServiceHelper {

    /**
     * Used when a rate row stores precision 0 and when getRatePrecision cannot resolve a rate; it
     * matches the ExchangeRate field default.
     */
    private static final int DEFAULT_PRECISION = 8;
    private static final String BD_EXRATE_TREE = "bd_exrate_tree";
    private static final String EXCVAL = "excval";
    private static final String INDIRECTEXRATE = "indirectexrate";
    private static final String EFFECTDATE = "effectdate";
    private static final String ORGCUR = "orgcur";
    private static final String EXCTABLE = "exctable";
    private static final String CUR = "cur";
    private static final String ENABLE = "enable";
    private static final String ID = "id";
    private static final String PRECISION = "precision";
    private static final String BD_EXRATE_CONFIG = "bd_exrate_config";
    private static final String ENTRYENTITY = "entryentity";
    private static final String EFFECTIVEDATE = "effectivedate";
    private static final String SOURCECUR = "sourcecur";
    private static final String TARGETCUR = "targetcur";
    private static final String ISINDIRECT = "isindirect";
    private static final String DELIMITER = "_";

    private RateServiceHelper() {
    }

    /**
     * <h2>批量获取汇率</h2>
     * <p>根据原始币别、目标币别、汇率表、指定日期获取对应汇率</p>
     * <p>如果生效日期存在多条数据，则取最新一条数据</p>
     * <p>如果生效日期为空，则取最新数据</p>
     * <p>如果原始币别为空，则取汇率表下，所有未失效的币别 与 目标币别的汇率</p>
     *
     * @param originalCurrencyIds 原始币别列表（可空）
     * @param targetCurrencyId 目标币别
     * @param rateTableId 汇率表id
     * @param effectDate 生效日期（可空）
     * @return 汇率，根据原始币别id映射
     */
    public static Map<Long, ExchangeRate> batchGetExchangeRate(Collection<Long> originalCurrencyIds,
        Long targetCurrencyId, Long rateTableId, Date effectDate) {

        /*
         * 1）按原始币别正向查汇率
         * 2）如果原始币别列表不为空，并且列表中币别存在不在第一步的取得的列表中，反向查汇率
         */

        // 获取汇率类型
        Map<Long, RateType> rateTypeMap = null;
        // Types are computed up front only for caller-given currencies; with no list they are
        // resolved later for whatever currencies the queries return.
        if (originalCurrencyIds != null && !originalCurrencyIds.isEmpty()) {
            rateTypeMap = batchGetRateType(originalCurrencyIds, targetCurrencyId, effectDate);
        }

        // 查询按 “orgcur” 正向取汇率
        List<DynamicObject> rateDynList =
            batchLoadExchangeRateDyn(originalCurrencyIds, targetCurrencyId, rateTableId, effectDate,
                Boolean.FALSE);
        // Forward pass: rows with orgcur in the list and cur equal to the target, newest first,
        // reduced to one ExchangeRate per source currency.
        Map<Long, ExchangeRate> rateMap = getRateMap(rateDynList, Boolean.FALSE);

        // 查询按 “cur” 反向取汇率
        if (originalCurrencyIds != null && !originalCurrencyIds.isEmpty()) {
            // Removes every currency found forward from the caller's own collection, so the
            // argument must be modifiable and is left holding only the currencies the reverse
            // query still has to find.
            originalCurrencyIds.removeAll(rateMap.keySet());
            // Every currency was resolved forward, so the reverse query is skipped and the
            // precomputed types are attached before returning.
            if (originalCurrencyIds.isEmpty()) {
                if (rateTypeMap != null) {
                    for (Map.Entry<Long, RateType> entry : rateTypeMap.entrySet()) {
                        ExchangeRate exchangeRate = rateMap.computeIfAbsent(entry.getKey(), k -> new ExchangeRate());
                        exchangeRate.setRateType(entry.getValue());
                    }
                }
                // Both return paths map the target currency to a 1:1 rate, so looking up
                // target-to-target needs no special case.
                rateMap.put(targetCurrencyId, getDefaultOne());
                return rateMap;
            }
        }
        // Reverse pass: rows with orgcur equal to the target and cur in the remaining list; with
        // no list, every enabled cur stored against the target in this table.
        List<DynamicObject> rateDynListSwap =
            batchLoadExchangeRateDyn(originalCurrencyIds, targetCurrencyId, rateTableId, effectDate, Boolean.TRUE);
        Map<Long, ExchangeRate> rateMapSwap = getRateMap(rateDynListSwap, Boolean.TRUE);
        // Forward results overwrite reverse ones for the same currency, so a rate stored in the
        // requested direction wins over a swapped one.
        rateMapSwap.putAll(rateMap);

        // No caller list: types are looked up for the currencies actually found, and any the
        // lookup omits default to direct.
        if (rateTypeMap == null) {
            Set<Long> oriCurIdSet = rateMapSwap.keySet();
            rateTypeMap = batchGetRateType(oriCurIdSet, targetCurrencyId, effectDate);

            for (Map.Entry<Long, ExchangeRate> entry : rateMapSwap.entrySet()) {
                entry.getValue().setRateType(rateTypeMap.getOrDefault(entry.getKey(), RateType.DIRECT_RATE));
            }
        } else {
            // Caller list given: every requested currency gets an entry, so one with no rate row
            // in either direction comes back carrying only its type, with both rates null.
            for (Map.Entry<Long, RateType> entry : rateTypeMap.entrySet()) {
                ExchangeRate exchangeRate = rateMapSwap.computeIfAbsent(entry.getKey(), k -> new ExchangeRate());
                exchangeRate.setRateType(entry.getValue());
            }
        }

        // Put last so it replaces any row the queries returned for the target currency itself.
        rateMapSwap.put(targetCurrencyId, getDefaultOne());
        return rateMapSwap;
    }

    /**
     * <h2>批量获取汇率类型</h2>
     *
     * @param originalCurrencyIds 原始币别列表
     * @param targetCurrencyId 目标币别
     * @param effectDate 汇率类型生效日期
     * @return Map[原币别, 汇率类型]
     */
    public static Map<Long, RateType> batchGetRateType(Collection<Long> originalCurrencyIds, Long targetCurrencyId,
        Date effectDate) {

        // With the system switch off every currency is direct and the config entity is never read.
        if (isEnableIndirectRateConversion()) {
            Map<String, Boolean> rateTypeConfigMap = getRateTypeConfigMap(effectDate);
            Map<Long, RateType> rateTypeMap = new HashMap<>(originalCurrencyIds.size());
            for (long originalCurrencyId : originalCurrencyIds) {
                // An empty config or a currency paired with itself resolves to direct.
                boolean indirect = getIndirectConfig(originalCurrencyId, targetCurrencyId, rateTypeConfigMap);
                rateTypeMap.put(originalCurrencyId, indirect ? RateType.INDIRECT_RATE : RateType.DIRECT_RATE);
            }
            return rateTypeMap;
        }

        // Collectors.toMap throws IllegalStateException if the same id appears twice, unlike the
        // put loop above.
        return originalCurrencyIds.stream().collect(Collectors.toMap(x -> x, x -> RateType.DIRECT_RATE));
    }

    /**
     * <h2>是否启用间接汇率</h2>
     * <p>系统参数中使用外币汇率转换</p>
     * @return 是否启用间接汇率
     */
    public static boolean isEnableIndirectRateConversion() {
        // The base-data flag is read through ThreadCache under a key built from this class name,
        // with BaseDataServiceHelper supplying the value.
        return (Boolean)ThreadCache.get(RateServiceHelper.class.getName() + "#isEnableIndirectRateConversion",
            BaseDataServiceHelper::isEnableIndirectRateConversion);
    }

    /**
     * <h2>获取汇率类型配置</h2>
     *
     * @param effectDate 生效日期，可空
     * @return Map[原币别&目标币别, 是否间接汇率]
     */
    private static Map<String, Boolean> getRateTypeConfigMap(Date effectDate) {

        // The config is loaded as a single record with no filter; its entry rows hold the per-pair
        // settings.
        DynamicObject rateTypeConfigDyn =
            BusinessDataServiceHelper.loadSingleFromCache(BD_EXRATE_CONFIG, new QFilter[0]);
        if (rateTypeConfigDyn == null) {
            // No config record gives an empty map, which getIndirectConfig treats as all direct.
            return Collections.emptyMap();
        }

        DynamicObjectCollection configEntryDynColl = rateTypeConfigDyn.getDynamicObjectCollection(ENTRYENTITY);
        // With a date, only entries effective on or before it count; with null, all entries count.
        Predicate<DynamicObject> filter =
            effectDate == null ? (x) -> Boolean.TRUE : x -> x.getDate(EFFECTIVEDATE).compareTo(effectDate) <= 0;

        // 按生效日期降序排序
        List<DynamicObject> configEntryDynList = configEntryDynColl
            .stream()
            .filter(filter)
            .sorted((o1, o2) -> o2.getDate(EFFECTIVEDATE).compareTo(o1.getDate(EFFECTIVEDATE)))
            .collect(Collectors.toList());

        Map<String, Boolean> configMap = new HashMap<>(configEntryDynList.size());
        for (DynamicObject configEntryDyn : configEntryDynList) {
            DynamicObject oriCurDyn = configEntryDyn.getDynamicObject(SOURCECUR);
            DynamicObject tarCurDyn = configEntryDyn.getDynamicObject(TARGETCUR);
            // An empty source or target currency becomes id 0, which getIndirectConfig uses as a
            // wildcard for that side.
            long oriCurId = oriCurDyn != null ? oriCurDyn.getLong(ID) : 0L;
            long tarCurId = tarCurDyn != null ? tarCurDyn.getLong(ID) : 0L;
            boolean indirect = configEntryDyn.getBoolean(ISINDIRECT);

            // Key is "sourceId_targetId", e.g. source 7 and target 1 give "7_1".
            String configKey = String.join(DELIMITER, String.valueOf(oriCurId), String.valueOf(tarCurId));
            // Entries arrive newest first, so the first entry per key is the latest applicable one
            // and older entries for the same pair are skipped.
            if (configMap.containsKey(configKey)) {
                continue;
            }

            configMap.put(configKey, indirect);
        }

        return configMap;
    }

    /**
     * <h2>获取单个币别间接汇率配置</h2>
     *
     * @param originalCurrencyId 原币别
     * @param targetCurrencyId 目标币别
     * @param rateTypeConfigMap 汇率类型配置Map
     * @return 是否间接汇率配置，默认false
     */
    private static boolean getIndirectConfig(long originalCurrencyId, long targetCurrencyId,
        Map<String, Boolean> rateTypeConfigMap) {

        if (rateTypeConfigMap.isEmpty()) {
            return Boolean.FALSE;
        }
        // A currency against itself is direct even if a config entry says otherwise.
        if (originalCurrencyId == targetCurrencyId) {
            return Boolean.FALSE;
        }

        // Keys are tried from most to least specific: exact pair, source with any target, any
        // source with target. For source 7 and target 1 that is 7_1, then 7_0, then 0_1, and the
        // first key present decides; a 0_0 entry is never consulted.
        Long[] oriKeys = {originalCurrencyId, originalCurrencyId, 0L};
        Long[] tarKeys = {targetCurrencyId, 0L, targetCurrencyId};

        for (int i = 0; i < 3; i++) {
            String configKey = String.join(DELIMITER, String.valueOf(oriKeys[i]), String.valueOf(tarKeys[i]));

            Boolean indirect = rateTypeConfigMap.get(configKey);
            if (indirect != null) {
                return indirect;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * <h2>拼装汇率映射</h2>
     * <p>注意swap应保持和 汇率动态对象列表是一致的，否则会出现汇率类型反向</p>
     *
     * @param rateDynList 汇率动态对象列表
     * @param swap 是否交换币别，true则与汇率动态对象中“原始货币”反向
     * @return Map[原始货币, 汇率]
     */
    private static Map<Long, ExchangeRate> getRateMap(List<DynamicObject> rateDynList, boolean swap) {
        // Map<源币别, 汇率> 源币别 指代 原始币别
        Map<Long, ExchangeRate> rateMap = new HashMap<>(rateDynList.size());
        // Rows arrive newest first, so the first row per currency is kept and older ones are
        // skipped.
        for (DynamicObject rateDyn : rateDynList) {
            // In a reverse row the requested currency sits in cur, not orgcur.
            String oriCurField = swap ? CUR : ORGCUR;
            long oriCurId = rateDyn.getLong(oriCurField + "." + ID);
            if (rateMap.containsKey(oriCurId)) {
                continue;
            }
            int precision = getPrecision(rateDyn);
            BigDecimal directRate = rateDyn.getBigDecimal(EXCVAL);
            BigDecimal indirectRate = rateDyn.getBigDecimal(INDIRECTEXRATE);
            ExchangeRate exchangeRate = new ExchangeRate();
            if (swap) {
                // indirectRate和directRate互换
                exchangeRate.setDirectRate(indirectRate);
                exchangeRate.setIndirectRate(directRate);
            } else {
                exchangeRate.setDirectRate(directRate);
                exchangeRate.setIndirectRate(indirectRate);
            }
            // 币别、精度、生效日期不用调整
            exchangeRate.setPrecision(precision);
            exchangeRate.setEffectDate(rateDyn.getDate(EFFECTDATE));
            rateMap.put(oriCurId, exchangeRate);
        }
        return rateMap;
    }

    /**
     * <h2>批量查询汇率动态对象列表</h2>
     * <p>注意：targetCurrencyId 和 rateTableId 不能为空</p>
     *
     * @param originalCurrencyIds 起始币别
     * @param targetCurrencyId 目标币别
     * @param rateTableId 汇率表Id
     * @param effectDate 生效日期
     * @param swap 是否反向查询
     * @return 按生效日期降序排列的汇率动态对象列表
     */
    private static List<DynamicObject> batchLoadExchangeRateDyn(Collection<Long> originalCurrencyIds,
        Long targetCurrencyId, Long rateTableId, Date effectDate, boolean swap) {

        // An empty Optional, from a failed argument check on target or table, yields an empty list
        // without a query.
        Optional<QFBuilder> qfBuilder =
            buildQueryRateFilter(originalCurrencyIds, targetCurrencyId, rateTableId, effectDate, swap);
        if (qfBuilder.isPresent()) {

            String selectProperties =
                String.join(",", ID, EXCVAL, INDIRECTEXRATE, PRECISION, ORGCUR, CUR, EFFECTDATE);
            // Sorted by effect date descending because getRateMap keeps only the first row it
            // meets per currency.
            Map<Object, DynamicObject> rateDynMap =
                BusinessDataServiceHelper.loadFromCache(BD_EXRATE_TREE, selectProperties, qfBuilder.get().toArray());
            return rateDynMap.values()
                .stream()
                .sorted((o1, o2) -> o2.getDate(EFFECTDATE).compareTo(o1.getDate(EFFECTDATE)))
                .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    /**
     * <h2>构建汇率查询条件</h2>
     *
     * @param originalCurrencyIds 起始币别
     * @param targetCurrencyId 目标币别
     * @param rateTableId 汇率表
     * @param effectDate 生效日期
     * @param swap 是否交换币别，true则以目标币别为原始货币反向查询
     * @return 过滤条件
     */
    private static Optional<QFBuilder> buildQueryRateFilter(Collection<Long> originalCurrencyIds, Long targetCurrencyId,
        Long rateTableId, Date effectDate, boolean swap) {

        boolean nonNull = BDUtil.checkArgumentNonNull(targetCurrencyId, rateTableId);

        if (!nonNull) {
            return Optional.empty();
        }

        QFBuilder qfBuilder = new QFBuilder();
        // 是否按原始币别过滤
        if (originalCurrencyIds != null && !originalCurrencyIds.isEmpty()) {
            // The list constrains the side that holds the requested currency: orgcur forward, cur
            // reverse; a null or empty list leaves that side open.
            if (swap) {
                qfBuilder.add(CUR, "in", originalCurrencyIds);
            } else {
                qfBuilder.add(ORGCUR, "in", originalCurrencyIds);
            }
        }

        // The target sits on the opposite side: cur forward, orgcur reverse.
        if (swap) {
            qfBuilder.add(ORGCUR, "=", targetCurrencyId);
        } else {
            qfBuilder.add(CUR, "=", targetCurrencyId);
        }

        qfBuilder.add(EXCTABLE, "=", rateTableId);
        // 是否按生效日期过滤
        if (effectDate != null) {
            // Without a date every effective date qualifies, and the descending sort then picks
            // the newest overall.
            qfBuilder.add(EFFECTDATE, "<=", effectDate);
        }
        qfBuilder.add(ENABLE, "=", true);

        return Optional.of(qfBuilder);
    }

    /**
     * <h2>获取汇率类型</h2>
     *
     * @param originalCurrencyId 原币别
     * @param targetCurrencyId 目标币别
     * @param effectDate 生效日期
     * @return 汇率类型
     */
    public static RateType getRateType(long originalCurrencyId, long targetCurrencyId, Date effectDate) {
        // Equal currencies return direct without reading the system switch or the config.
        if (originalCurrencyId == targetCurrencyId) {
            return RateType.DIRECT_RATE;
        }
        // The batch result holds an entry for every id passed in, so this lookup finds the single
        // id.
        return batchGetRateType(Collections.singletonList(originalCurrencyId), targetCurrencyId, effectDate)
            .get(originalCurrencyId);
    }

    /**
     * <h2>获取汇率</h2>
     * <p>根据原始币别、目标币别、汇率表、指定日期获取对应汇率</p>
     * <p>如果生效日期存在多条数据，则取最新一条数据</p>
     * <p>如果生效日期为空，则取最新数据</p>
     *
     * @param originalCurrencyId 原始币别
     * @param targetCurrencyId 目标币别
     * @param rateTableId 汇率表id
     * @param effectDate 生效日期
     * @return 汇率
     */
    public static ExchangeRate getExchangeRate(Long originalCurrencyId, Long targetCurrencyId, Long rateTableId,
        Date effectDate) {

        // Any null argument yields null rather than an exception.
        boolean nonNull = BDUtil.checkArgumentNonNull(originalCurrencyId, targetCurrencyId, rateTableId);
        if (!nonNull) {
            return null;
        }
        // Equal currencies get a 1:1 rate without querying.
        if (originalCurrencyId.longValue() == targetCurrencyId.longValue()) {
            return getDefaultOne();
        }
        // A modifiable list is needed because batchGetExchangeRate removes found ids from it.
        List<Long> originalCurrencyIds = new ArrayList<>(1);
        originalCurrencyIds.add(originalCurrencyId);
        Map<Long, ExchangeRate> rateMap =
            batchGetExchangeRate(originalCurrencyIds, targetCurrencyId, rateTableId, effectDate);

        // Not null here, since the batch call adds an entry for every requested id, but its rates
        // are null when no row matched in either direction.
        return rateMap.get(originalCurrencyId);
    }

    /**
     * <h2>获取默认的一对一汇率</h2>
     *
     * @return 汇率
     */
    public static ExchangeRate getDefaultOne() {
        // Precision stays at the ExchangeRate default of 8 and the type stays unset, which reads
        // as direct.
        ExchangeRate exchangeRate = new ExchangeRate();
        exchangeRate.setDirectRate(BigDecimal.ONE);
        exchangeRate.setIndirectRate(BigDecimal.ONE);
        return exchangeRate;
    }

    /**
     * <h2>获取汇率精度</h2>
     *
     * @param originalCurrencyId 原币别
     * @param targetCurrencyId 目标币别
     * @param rateTableId 汇率表
     * @param effectDate 生效日期
     * @return 精度
     */
    public static int getRatePrecision(Long originalCurrencyId, Long targetCurrencyId, Long rateTableId,
        Date effectDate) {
        boolean nonNull = BDUtil.checkArgumentNonNull(originalCurrencyId, targetCurrencyId, rateTableId);
        if (!nonNull) {
            return DEFAULT_PRECISION;
        }
        ExchangeRate exchangeRate =
            getExchangeRate(originalCurrencyId, targetCurrencyId, rateTableId, effectDate);
        // A pair with no rate row still returns an ExchangeRate, whose precision is the default 8.
        return exchangeRate == null ? DEFAULT_PRECISION : exchangeRate.getPrecision();
    }

    private static int getPrecision(DynamicObject rateDyn) {
        // Stored precision 0 counts as unset and becomes 8; any other value, negatives included,
        // passes through.
        return rateDyn.getInt(PRECISION) == 0 ? DEFAULT_PRECISION : rateDyn.getInt(PRECISION);
    }
}
