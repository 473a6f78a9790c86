/*
 * Holds the three custom compare-type IDs for the current, previous and next period and maps each
 * to a localized label loaded through ResManager when the class initializes. The plugin switches
 * on these same constants to pick the target period.
 */
package kd.fi.bd.plugin;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class CustomCompare {

    private CustomCompare() {
        throw new IllegalStateException("Utility class");
    }

    //    865760366578131968	本期
    //    865760640340354048	下一期
    //    865760791251411968	上一期
    public static final String CURPERIOD = "865760366578131968";
    public static final String PREVPERIOD = "865760791251411968";
    public static final String NEXTPERIOD = "865760640340354048";

    private static final Map<String, String> compareMap = ImmutableMap.of(CURPERIOD,
            ResManager.loadKDString("本期", "CustomCompare_0", "fi-bd-common"),
            PREVPERIOD, ResManager.loadKDString("上一期", "CustomCompare_1", "fi-bd-common"),
            NEXTPERIOD, ResManager.loadKDString("下一期", "CustomCompare_2", "fi-bd-common"));

    /**
     * 自定义比较：本期、上一期、下一期
     * @param compareType compare ID
     * @return 是否是自定义
     */
    public static boolean isCustomCompare(String compareType) {
        // Only the three period IDs return true and any other string returns false; a null
        // argument makes the string switch throw NullPointerException.
        boolean isCustom = false;
        switch (compareType) {
            case CURPERIOD:
            case PREVPERIOD:
            case NEXTPERIOD:
                isCustom = true;
                break;
            default:
                break;
        }
        return isCustom;
    }

    /**
     * get the description
     * @param id id
     * @return description
     */
    public static String getDescription(String id) {
        // Returns null for any ID other than the three period constants.
        return compareMap.get(id);
    }
}
