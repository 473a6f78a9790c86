/*
 * Wraps a page cache and keeps five string flags for the account table edit form under fixed keys,
 * each with a paired setter and getter. Values are stored and returned exactly as given, without
 * parsing or checking. The constructor requires a non-null cache and throws a business exception
 * otherwise. clear removes only the keys listed in CACHE_KEYS, so any new key must also be listed
 * there or it will survive clear.
 */
package kd.fi.bd.formplugin.accounttableref;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;

/**
 * @Description:科目表表单控件参数缓存对象
 */
public class AccountTableRefEditCacheManager {
    /**改变属性名,文本框*/
    private static final String PROPERTY_CHANGED = "propertyChanged";
    /**校验凭证*/
    private static final String CHECK_VOUCHER = "checkVoucher";
    /**是否生效*/
    private static final String IS_ENABLE = "isEnable";
    /**是否存在已使用记录*/
    private static final String EXISTS_RECORD = "existsRecord";
    /**新科目页签修改维度*/
    private static final String NEW_TAB_MODIFY_ENABLE = "new_tab_modify_enable";
    /**缓存键*/
    private static final String[] CACHE_KEYS = {PROPERTY_CHANGED, IS_ENABLE, EXISTS_RECORD, CHECK_VOUCHER, NEW_TAB_MODIFY_ENABLE};
    /**页面缓存*/
    private IPageCache cache;


    /**
     * 带参构造器
     * @param cache 页面缓存，必须传入此参数，否则无法使用相应方法
     */
    protected AccountTableRefEditCacheManager(IPageCache cache){
        // Rejecting a null cache here lets every accessor use cache without its own null check.
        if(Objects.isNull(cache)) {
            // 参数缓存不能为空
            throw new KDBizException(ResManager.loadKDString("参数缓存不能为空","AccountTableRefEditCacheManager_0","fi-bd-formplugin"));
        }
        this.cache = cache;
    }

    /**
     * 设置是否存在已使用记录的值
     * @param value 0代表默认值，未使用，1代表已使用
     */
    protected void setExistsRecordValue(String value) {
        cache.put(EXISTS_RECORD, value);
    }
    /**
     * 获取是否存在已使用记录缓存值
     * @return 是否存在已使用记录的缓存值
     */
    protected String getExistsRecordValue(){
        // Each getter returns whatever the cache holds for its key, including the cache's result
        // for a key that was never set or was cleared.
        return cache.get(EXISTS_RECORD);
    }

    /**
     * 设置生效属性的值
     * @param value true表示有记录启用，false表示未启用
     */
    protected void setIsEnableValue(String value) {
        cache.put(IS_ENABLE, value);
    }
    /**
     * 获取生效属性缓存值
     * @return 生效属性的缓存值
     */
    protected String getIsEnableValue(){
        return cache.get(IS_ENABLE);
    }
    /**
     * 设置改变属性名的值
     * @param value 编码序号的值
     */
    protected void setPropertyChangedValue(String value) {
        cache.put(PROPERTY_CHANGED, value);
    }
    /**
     * 获取改变属性名缓存值
     * @return 编码序号字段的缓存值
     */
    protected String getPropertyChangedValue(){
        return cache.get(PROPERTY_CHANGED);
    }

    /**
     * 设置校验凭证的值
     * @param value 校验凭证的值
     */
    protected void setCheckVoucherValue(String value) {
        cache.put(CHECK_VOUCHER, value);
    }
    /**
     * 获取校验凭证缓存值
     * @return 校验凭证的缓存值
     */
    protected String getCheckVoucherValue(){
        return cache.get(CHECK_VOUCHER);
    }

    /**
     * 设置新科目页签是否修改核算维度的值，有修改为1，没有修改为0
     */
    protected void setNewAccountTableModifyEnable(String  value){
        cache.put(NEW_TAB_MODIFY_ENABLE, value);
    }

    /**
     * 获取新科目页签是否修改核算维度的新值
     */
    protected String getNewAccountTableModifyEnable(){
        return cache.get(NEW_TAB_MODIFY_ENABLE);
    }


    /**
     * 清空缓存数据
     */
    protected void clear(){
        // Other entries in the same page cache, such as those written by other code, are left
        // untouched.
        for(String key : CACHE_KEYS){
            cache.remove(key);
        }
    }
}
