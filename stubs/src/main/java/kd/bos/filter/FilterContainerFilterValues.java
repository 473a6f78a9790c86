// Stand-in of the host platform (kd.bos.*): the values of a list's filter bar, as cached in the page cache: fast filter values and the other (custom) filter values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.entity.filter.FilterKeyValueCollections;

/**
 * In this stub, serialize writes the fast and other values under "fast" and "other", each with a
 * filterKey and its values. deSerialize reads them back, giving null for a missing part and an
 * empty row list when values is absent.
 */
public class FilterContainerFilterValues {

    private final FilterKeyValueCollections fastFilterValues;
    private final FilterKeyValueCollections otherFilterValues;

    public FilterContainerFilterValues(FilterKeyValueCollections fastFilterValues, FilterKeyValueCollections otherFilterValues) {
        this.fastFilterValues = fastFilterValues;
        this.otherFilterValues = otherFilterValues;
    }

    public FilterKeyValueCollections getFastFilterValues() {
        return fastFilterValues;
    }

    public FilterKeyValueCollections getOtherFilterValues() {
        return otherFilterValues;
    }

    public String serialize() {
        JSONObject json = new JSONObject();
        json.put("fast", toJson(fastFilterValues));
        json.put("other", toJson(otherFilterValues));
        return json.toJSONString();
    }

    public static FilterContainerFilterValues deSerialize(String text) {
        JSONObject json = JSON.parseObject(text);
        return new FilterContainerFilterValues(fromJson(json.getJSONObject("fast")), fromJson(json.getJSONObject("other")));
    }

    private static JSONObject toJson(FilterKeyValueCollections values) {
        if (values == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("filterKey", values.getFilterKey());
        json.put("values", values.getFilterValueCollection());
        return json;
    }

    private static FilterKeyValueCollections fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        List<Map<String, List<Object>>> values = json.containsKey("values")
                ? JSON.parseObject(json.getString("values"), new TypeReference<List<Map<String, List<Object>>>>() {
                })
                : new ArrayList<>();
        return new FilterKeyValueCollections(json.getString("filterKey"), values);
    }
}
