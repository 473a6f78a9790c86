/*
 * Caches one full-text updater and one full-text query client per index name, and converts ORM
 * query filters into full-text filters. The only object is the eagerly built `instance`. The
 * updater cache belongs to that object, while the query cache is a static map assigned in its
 * constructor. Both caches are filled lazily through FullTextFactory under a lock on the map
 * itself, which `clear` and `reloadFullTextClient` also take. The static helpers stand alone. They
 * check whether an index exists, build index names, read server settings and translate operators,
 * filters and values.
 */
package kd.fi.bd.indexing.es;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTValue;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.fulltext.FullTextUpdater;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.fulltext.storage.highlevel.HighLevelAccess;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.indexing.constant.ESTextMatchModeEnum;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.filter.WildcardMatcher;
import kd.fi.bd.util.filter.WildcardPositionEnum;

import org.elasticsearch.client.RestHighLevelClient;

public class ElasticSearchHelper {

    /**
     * Selects which of the two client caches `clear` empties.
     */
    public static enum ESConnectorType
    {
        Updater, Query;
    }
    
    /**
     * Reads go through without a lock. Every write happens while holding this map's monitor, so a
     * missing entry is created at most once while a writer holds the lock.
     */
    private Map<String, FullTextUpdater> fullTextUpdaterMap = new ConcurrentHashMap<>(4);
    /**
     * Static, yet assigned only in the private constructor. The single construction runs during
     * class initialization through `instance`, so the map exists before any caller can reach it.
     */
    private static Map<String, FullTextQuery> fullTextQueryMap;

    public static final ElasticSearchHelper instance = new ElasticSearchHelper();
    
    private ElasticSearchHelper() {
        fullTextQueryMap = new ConcurrentHashMap<>(4);
    }

    /**
     * Dropping the cached clients makes the next `getFullTextUpdater` or `getFullTextQuery` call
     * build fresh ones through FullTextFactory.
     */
    public void clear(ESConnectorType cacheType) {
        switch(cacheType) {
        case Updater:
            synchronized (fullTextUpdaterMap) {
                this.fullTextUpdaterMap.clear();
            }
            break;
        case Query:
            synchronized (fullTextQueryMap) {
                fullTextQueryMap.clear();
            }
            break;
        }
    }

    /**
     * Uses double-checked creation: a lock-free lookup first, then a second lookup under the map
     * lock before calling the factory. This keeps two racing callers from both creating and
     * storing an updater for the same index.
     */
    public FullTextUpdater getFullTextUpdater(String indexName) {
        FullTextUpdater updater = this.fullTextUpdaterMap.get(indexName);
        if (updater == null) {
            synchronized (fullTextUpdaterMap) {
                if ((updater = this.fullTextUpdaterMap.get(indexName)) == null) {
                    this.fullTextUpdaterMap.put(indexName, updater = FullTextFactory.getFullTextUpdater(indexName));
                }
            }
        }
        return updater;
    }
    
    
    public FullTextQuery getFullTextQuery(String esIndexName) {
        FullTextQuery fullTextQuery = fullTextQueryMap.get(esIndexName);
        if(fullTextQuery == null)
        {
            synchronized(fullTextQueryMap)
            {
                if ((fullTextQuery = fullTextQueryMap.get(esIndexName)) == null) {
                    fullTextQueryMap.put(esIndexName, fullTextQuery = FullTextFactory.getFullTextQuery(esIndexName));
                }
            }
        }
        return fullTextQuery;
    }
    
    /**
     * Always builds and stores new clients, even when cached ones exist. The two maps are locked
     * one after the other, so a concurrent reader can briefly get the new updater together with
     * the old query client.
     */
    public void reloadFullTextClient(String esIndexName) {
        synchronized (fullTextUpdaterMap) {
            this.fullTextUpdaterMap.put(esIndexName, FullTextFactory.getFullTextUpdater(esIndexName));
        }
        synchronized (fullTextQueryMap) {
            fullTextQueryMap.put(esIndexName, FullTextFactory.getFullTextQuery(esIndexName));
        }
    }
    
    public static boolean isIndexExist(String esIndexName) {
        // Creates a new REST client on every call and closes it afterwards.
        RestHighLevelClient client = HighLevelAccess.createRestHighLevelClient(esIndexName);
        try {
            // The client is created from the entity name, but the existence check uses the derived
            // full name. An IOException on close is swallowed, so the check result is still
            // returned.
            return HighLevelAccess.isIndexExist(client, buildIndexFullName(esIndexName));
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }
    
    public static String buildIndexFullName(String esIndexEntityName) {
        // The suffix is appended to whatever prefix CommonUtil derives, so a prefix "p" yields
        // "p_data".
        return CommonUtil.getIndexNamePrefix(esIndexEntityName) + "_data";
    }
    
    public static Map<String, String> getSystemConfiguredESIndex(String subPrefix) {
        String esPrefix = "elasticsearch.server.";
        // A null subPrefix matches every key under the server prefix. A subPrefix "fi." narrows
        // the match to keys starting "elasticsearch.server.fi.".
        String lookupPrefix = subPrefix == null ? ( "elasticsearch.server.") : ( "elasticsearch.server." + subPrefix) ;
        Map<String, String> result = new LinkedHashMap<>(8);
        WildcardMatcher.filterSystemConfigured(WildcardPositionEnum.Prefix, Collections.singleton(lookupPrefix), (name, value)->{
            // Stores the key with the server prefix removed and keeps insertion order. For
            // example, "elasticsearch.server.fi.url" is stored as "fi.url".
            result.put(name.replace(esPrefix, ""), value);
            return true;
        });
        return result;
    }
    
    /**
     * Operators are lower-cased first, so "IN" and "in" both give IN. Both ">" and ">=" give GT,
     * and both "<" and "<=" give LT. All text operators return the FTCompare of the given match
     * mode. The listed negations and any other operator throw IllegalArgumentException.
     */
    public static FTCompare convertFilterQCP(String srcQcp, ESTextMatchModeEnum forceMatchMode) {
        switch(srcQcp.toLowerCase()) {
        case "=":
            return FTCompare.EQ;
        case ">=":
        case ">":
            return FTCompare.GT;
        case "<":
        case "<=":
            return FTCompare.LT;
        case "in":
            return FTCompare.IN;
        case "is not null":
            return FTCompare.NOTNULL;
        case "like":
        case "match":
        case "ftlike":
        case "exists":
        case "ilike":
            return forceMatchMode.getValue();
        case "is null":
        case "not exists":
        case "not in":
        case "!=":
        case "<>":
        case "not like":
        default:
            throw new IllegalArgumentException("Unsupported Query Operator: " + srcQcp);
        }
    }
    
    public static void convertQFilterToESFilter(ESTextMatchModeEnum textMatchMode, Map<String, PairTuple<String, FTDataType>> esFilterProps, BiConsumer<FTFilter, Integer> convertProcFunc, Collection<QFilter> srcFilters) {
        // Returns without calling the consumer when the consumer is null or when either the
        // filters or the mapping are null or empty.
        if(convertProcFunc == null || srcFilters == null || srcFilters.isEmpty() || esFilterProps == null || esFilterProps.isEmpty())
            return;
        
        // Only the mapped QFilter property names are passed to collectFilterInfos. The callback's
        // index is forwarded unchanged to the consumer.
        QFilterBuilder. collectFilterInfos(srcFilters, (filter, index)->{
            PairTuple<String, FTDataType> esProp = esFilterProps.get( filter.getProperty());
            
            if(FTDataType.STRING.equals(esProp.getValue()))
            {
                switch(filter.getCP().toLowerCase())
                {
                case "like":
                case "match":
                case "ftlike":
                    // Writes the trimmed value back into the caller's QFilter. The source filter
                    // therefore keeps the value with its leading and trailing wildcard keys
                    // removed after this call.
                    filter.__setValue(WildcardMatcher.trimWildcardKeys(WildcardPositionEnum.Pre_Suffix, (Object) filter.getValue()));
                    break;
                }
            }
            
            FTValue ftValue;
            // A Collection value, such as the list for "in", becomes a multi-value FTValue. Any
            // other value is wrapped in a one-element array.
            if(filter.getValue() instanceof Collection)
                ftValue = FTValue.normal(esProp.getValue(), ((Collection<?>)filter.getValue()).toArray());
            else
                ftValue = FTValue.normal(esProp.getValue(), new Object[] {filter.getValue()});
            
            // Emits the ES field name from the mapping, not the QFilter property name.
            convertProcFunc.accept(new FTFilter(esProp.getKey(), convertFilterQCP(filter.getCP(), textMatchMode),ftValue), index);
        }, esFilterProps.keySet().toArray(new String[0]));
    }
    
    
    public static void convertQFilterToESFilter(ESTextMatchModeEnum textMatchMode, Map<String, PairTuple<String, FTDataType>> esFilterProps, BiConsumer<FTFilter, Integer> convertProcFunc, QFilter...srcFilters) {
        // No arguments produce an empty list, which hits the early return.
        convertQFilterToESFilter(textMatchMode, esFilterProps, convertProcFunc, Arrays.asList(srcFilters));
    }
    
    public static List<FTFilter> convertQFilterToESFilter(ESTextMatchModeEnum textMatchMode, Map<String, PairTuple<String, FTDataType>> esFilterProps, Collection<QFilter> srcFilters) {
        // Collects the filters in callback order. The list is empty when the early-return case
        // applies.
        List<FTFilter> esFilters = new LinkedList<>();
        convertQFilterToESFilter(textMatchMode, esFilterProps, (f,i)->esFilters.add(f), srcFilters);
        return esFilters;
    }
    
    /**
     * Rebuilds the value by kind. Language values keep their language and become a String array,
     * pinyin values become a String array, and all other values reuse the data type and pass
     * `getValues()` straight through. A null input returns null.
     */
    public static FTValue cloneFTValue(FTValue src) {
        if(src == null)
            return null;
        
        FTValue newValue;
        if(src.isLang())
            newValue = FTValue.lang(src.getLang(), IDataValueUtil.enumerateObjectToArray(src.getValues(), String.class));
        else if(src.isPinyin())
            newValue = FTValue.pinyin(IDataValueUtil.enumerateObjectToArray(src.getValues(), String.class));
        else
            newValue = FTValue.normal(src.getDataType(), src.getValues());
        return newValue;
    }
}
