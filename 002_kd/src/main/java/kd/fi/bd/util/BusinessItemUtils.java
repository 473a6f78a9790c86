/*
 * Reads the bd_businessitem tree: collects every descendant id of an item depth-first, with one
 * load per non-leaf node, and formats a list of items into a "(number)name; " label string.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description: 核算项目工具类
 */
public class BusinessItemUtils {
    /**
     * @Description 递归获取核算项目所有子核算项目，并封装主键
     * @param busItemId
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> getAllSubBusItem(Long busItemId) {
        List<Long> busItemIds = new ArrayList<>( 10 );
        // Only direct children are loaded here; the given item's own id is never added.
        DynamicObject[] busItemDyms = BusinessDataServiceHelper.load( "bd_businessitem", "id,isleaf,parent", new QFilter[]{new QFilter( "parent.id", "=", busItemId )} );
        for (DynamicObject busItemDym : busItemDyms) {
            boolean ifLeaf = busItemDym.getBoolean( "isleaf" );
            if (!ifLeaf) {
                // A non-leaf child's descendants are added before the child itself. For example,
                // root R with non-leaf child A, which has leaf B, gives [B, A].
                List<Long> subBusItems = getAllSubBusItem( Long.parseLong( busItemDym.getPkValue() + "" ) );
                if (subBusItems.size() > 0) {
                    busItemIds.addAll( subBusItems );
                }
            }
            busItemIds.add( Long.parseLong( busItemDym.getPkValue() + "" ) );
        }
        return busItemIds;
    }

    /**
     * @Description 将核算项目转为对象列表展示Label
     * @param busItemPks
     * @return java.lang.String
     */
    public static String fillBusItemLabel(List<Long> busItemPks) {
        DynamicObject[] busItems = BusinessDataServiceHelper.load( "bd_businessitem", "name,number", new QFilter[]{new QFilter( "id", "in", busItemPks )} );
        // The label starts with a space, and each item adds "(number)name; " in load order.
        StringBuilder builder = new StringBuilder( " " );
        for (DynamicObject item : busItems) {
            builder.append( String.format( "(%s)%s; ", item.get( "number" ), item.get( "name" ) ) );
        }
        return builder.toString();
    }
}
