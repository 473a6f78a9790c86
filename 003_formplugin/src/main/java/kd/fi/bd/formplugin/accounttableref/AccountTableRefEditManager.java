/*
 * Backs the account table reference form ("bd_accounttableref") by wrapping its view and data
 * model. It reads header values such as the create or use org, the old and new account tables and
 * the enable date. From these it fills the "mappingentry" grid with old accounts, maps each row to
 * a new account by long number and full name, and rebuilds each row's assist group sub-entries,
 * descriptions and "ismapping" flag. Flags kept in the page cache through the cache manager are
 * stored as "true"/"false" strings, and a blank value means not yet known. These flags record
 * enable status, record existence, new table modify permission, voucher checking and property
 * changes. loadNewAcccounts and rollBackValue set a flag to false before they write and to true
 * afterwards, so readers of those flags see false while the write runs.
 */
package kd.fi.bd.formplugin.accounttableref;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.QFBuilder;

// AccountTableRef: 科目表参照
public class AccountTableRefEditManager {

    /**
     * Key of the custom show parameter read by isPersonalizedModify; when it is true, the use org
     * stands in for the create org.
     */
    private static final String IS_PERSONALIZE_DATA = "isPersonalizeData";
    private static final String NEW_ASSGRP = "newassgrp";
    private static final String OLD_ASSGRP = "oldassgrp";
    private static final String ID_SUFFIX = "_id";
    private static final String USEORG_ID = "useorg_id";

    private final IFormView view;
    private final IDataModel model;
    private final AccountTableRefEditCacheManager cacheManager;

    /**
     * Rejects a null view or model, and a view of any other entity, with an
     * IllegalArgumentException that has no message. The cache manager is built on this view's page
     * cache, so every flag it keeps belongs to this page.
     */
    protected AccountTableRefEditManager(IFormView view, IDataModel model) {
        if (Objects.isNull(model)
                || Objects.isNull(view)
                || !view.getEntityId().equalsIgnoreCase("bd_accounttableref")) {
            throw new IllegalArgumentException();
        }
        this.view = view;
        this.model = model;
        this.cacheManager = new AccountTableRefEditCacheManager(view.getPageCache());
    }

    protected IFormView getView() {
        return view;
    }

    protected IDataModel getModel() {
        return model;
    }

    protected AccountTableRefEditCacheManager getCacheManager() {
        return cacheManager;
    }

    protected void setName(Object value) {
        setValue("name", value);
    }

    protected void setNumber(Object value) {
        setValue("number", value);
    }

    protected void setOldAssgrp(Object value, int index) {
        setValue(OLD_ASSGRP, value, index);
    }

    protected void setNewAccount(Object value, int index) {
        setValue("newaccount", value, index);
    }

    protected void setNewAssgrp(Object value, int index) {
        setValue(NEW_ASSGRP, value, index);
    }

    /**
     * The mapping flag is written as the strings "0" and "1", not as booleans.
     */
    protected void setIsMappingFalse(int index) {
        setValue("ismapping", "0", index);
    }

    protected void setIsMappingTrue(int index) {
        setValue("ismapping", "1", index);
    }

    protected long getId() {
        return getModel().getDataEntity().getLong("id");
    }

    protected long getMasterId() {
        // The cast unboxes the value, so "masterid" must hold a Long when this is called.
        return (Long) getValue("masterid");
    }

    protected Date getDate() {
        return (Date) getValue("enabledate");
    }

    /**
     * Returns true only when the parameter exists, is a Boolean and is true; a missing or
     * non-Boolean value counts as false.
     */
    protected boolean isPersonalizedModify() {
        Object isPersonalizedModify = getView().getFormShowParameter().getCustomParam(IS_PERSONALIZE_DATA);
        if (Objects.isNull(isPersonalizedModify) || !(isPersonalizedModify instanceof Boolean)) {
            return false;
        }
        return (Boolean) isPersonalizedModify;
    }

    /**
     * In personalized mode the use org replaces "createorg_id", so every account query and helper
     * call below then runs against the use org.
     */
    protected long getCreateOrgId() {
        if (isPersonalizedModify()) {
            return getUseOrgId();
        }
        return (Long) getValue("createorg_id");
    }

    /**
     * When "useorg_id" is 0, the method falls back to the "org" string in the parent page's cache.
     * It returns 0 if there is no parent page id, no parent view or a blank value. A non-numeric
     * cached value makes Long.parseLong throw NumberFormatException.
     */
    protected long getUseOrgId() {
        long useOrgId = (Long) getValue(USEORG_ID);
        if (useOrgId == 0L) {
            // 从父页面获取
            String parentPageId = getView().getFormShowParameter().getParentPageId();
            if (StringUtils.isNotBlank(parentPageId)) {
                IFormView parentView = getView().getViewNoPlugin(parentPageId);
                if (!Objects.isNull(parentView)) {
                    IPageCache parentPageCache = parentView.getPageCache();
                    String orgValue = parentPageCache.get("org");
                    if (StringUtils.isNotBlank(orgValue)) {
                        return Long.parseLong(orgValue);
                    }
                }
            }
        }
        return useOrgId;
    }

    protected long getOldAccountTableId() {
        return getAccountTableId("oldacttable");
    }

    protected long getNewAccountTableId() {
        return getAccountTableId("newacttable");
    }

    protected DynamicObject getNewAccountTable() {
        return (DynamicObject) getValue("newacttable");
    }

    /**
     * Returns 0 when the field is empty, and callers treat 0 as "no table chosen".
     */
    private long getAccountTableId(String accountTableFieldKey) {
        DynamicObject accountTableDO = (DynamicObject) getValue(accountTableFieldKey);
        return null == accountTableDO ? 0L : accountTableDO.getLong("id");
    }

    protected DynamicObject getOldAccount(int rowIndex) {
        return (DynamicObject) getValue("oldaccount", rowIndex);
    }

    protected DynamicObject getNewAccount(int rowIndex) {
        return (DynamicObject) getValue("newaccount", rowIndex);
    }

    protected DynamicObject getEntryRowEntity(int rowIndex) {
        return getModel().getEntryRowEntity("mappingentry", rowIndex);
    }

    protected DynamicObjectCollection getEntries() {
        return getModel().getEntryEntity("mappingentry");
    }

    /**
     * Rebuilds the grid from the old table's accounts for the org and date, and does nothing if
     * any of the three is missing. masterid maps to the current id, and on a duplicate master the
     * later id wins. For example, with accounts {10→100, 11→110, 12→120} and rows whose masters
     * are 10 and 99, the row for 99 is deleted and the row for 10 is set to id 100. Masters 11 and
     * 12 are left in the map and appended as new rows with ids 110 and 120.
     */
    protected void loadOldAccounts() {
        long orgId = getCreateOrgId();
        long oldAccountTableId = getOldAccountTableId();
        Date date = getDate();
        if (orgId == 0L || oldAccountTableId == 0L || Objects.isNull(date)) {
            // 非法参数, 直接返回
            return;
        }

        List<DynamicObject> orgAccountDOs = AccountUtils.getAccountDOs(orgId, oldAccountTableId,
                date, null, new String[]{"id",
                        "masterid"});
        Map<Long, Long> master2id = orgAccountDOs.stream().collect(Collectors.toMap(
                x -> x.getLong("masterid"),
                x -> x.getLong("id"), (oldVal, newVal) -> newVal));

        DynamicObjectCollection entries = getEntries();
        // Delete indices are taken as seq - 1 before any row is removed, which assumes seq matches
        // row position.
        int[] deleteRows = entries.stream().filter(
                        x -> null == x.getDynamicObject("oldaccount")
                                || !master2id.containsKey(x.getDynamicObject("oldaccount").getLong("masterid")))
                .mapToInt(x -> x.getInt("seq") - 1).toArray();

        // Each matched master is removed from the map while its row is updated, so after this loop
        // the map holds only accounts not yet in the grid. These updates use seq - 1 and run
        // before the deletions, while the indices are still valid.
        for (DynamicObject row : entries) {
            DynamicObject oldAccount = row.getDynamicObject("oldaccount");
            if (Objects.isNull(oldAccount)) {
                continue;
            }
            long masterId = oldAccount.getLong("masterid");
            if (master2id.containsKey(masterId)) {
                getModel().setValue("oldaccount",
                        master2id.remove(masterId), row.getInt("seq") - 1);
            }
        }

        // The cast requires the model to be an AbstractFormDataModel, because deleteEntryRows and
        // batchCreateNewEntryRow are only called through that type.
        AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) getModel();
        // 删除多余行后, 再新增行
        abstractFormDataModel.deleteEntryRows("mappingentry", deleteRows);
        // The new rows are created in one batch between beginInit and endInit, and updateView then
        // refreshes the grid.
        abstractFormDataModel.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("oldaccount");
        Collection<Long> values = master2id.values();
        for (Long id : values) {
            vs.addRow(id);
        }
        abstractFormDataModel.batchCreateNewEntryRow("mappingentry", vs);
        abstractFormDataModel.endInit();
        getView().updateView();
    }

    /**
     * Rows without an old account come first, and the rest are ordered by comparing long numbers
     * as strings. For example, "1001.01" sorts before "1002" because '1' < '2' at the fourth
     * character.
     */
    protected void sortOldAccounts() {
        DynamicObjectCollection mappingEntries = getEntries();
        mappingEntries.sort((x, y) -> {
            DynamicObject xOldAccount = x.getDynamicObject("oldaccount");
            DynamicObject yOldAccount = y.getDynamicObject("oldaccount");
            // 老科目为空的行排在前面
            if (Objects.isNull(xOldAccount)) {
                return Objects.isNull(yOldAccount) ? 0 : -1;
            }
            if (Objects.isNull(yOldAccount)) {
                return 1;
            }
            String xLongNumber = xOldAccount.getString("longnumber");
            String yLongNumber = yOldAccount.getString("longnumber");
            return xLongNumber.compareTo(yLongNumber);
        });

        // seq is renumbered from 1 after sorting so that seq - 1 again equals the row index, which
        // other methods here rely on.
        int i = 1;
        for (DynamicObject entry : mappingEntries) {
            entry.set("seq", i++);
        }
        getModel().setValue("mappingentry", mappingEntries);
        getView().updateView();
    }

    protected void loadAllOldAssgrpInfo() {
        int entryRowCount = getModel().getEntryRowCount("mappingentry");
        for (int i = 0; i < entryRowCount; i++) {
            loadOldAssgrpInfo(i);
        }
    }

    protected void loadAllNewAssgrpInfo() {
        int entryRowCount = getModel().getEntryRowCount("mappingentry");
        for (int i = 0; i < entryRowCount; i++) {
            loadNewAssgrpInfo(i);
        }
    }

    protected void loadOldAssgrpInfo(int rowIndex) {
        if (rowIndex < 0) {
            return;
        }
        setOldAssgrp(getAssgrpInfo(getOldAccount(rowIndex)), rowIndex);
    }

    protected void loadNewAssgrpInfo(int rowIndex) {
        if (rowIndex < 0) {
            return;
        }
        setNewAssgrp(getAssgrpInfo(getNewAccount(rowIndex)), rowIndex);
    }

    /**
     * Returns "" for a null account or one with no check items. Otherwise it joins the assist item
     * names with a single backslash, since the Java literal "\\" is one character; items A and B
     * give "A\B".
     */
    private String getAssgrpInfo(DynamicObject account) {
        if (Objects.isNull(account)) {
            return "";
        }
        return String.join("\\", account.getDynamicObjectCollection("checkitementry")
                .stream().map(x -> x.getString("asstactitem.name")).toArray(String[]::new));
    }

    /**
     * The voucher check flag is set to "false" while rows are rewritten, so getCheckVoucher
     * reports false during the update. Each early return and the normal end set it back to "true".
     */
    protected void loadNewAcccounts() {
        setCheckVoucherFalse();
        long orgId = getCreateOrgId();
        long newAccountTableId = getNewAccountTableId();
        Date date = getDate();
        if (orgId == 0L || newAccountTableId == 0L || Objects.isNull(date)) {
            // 非法参数, 直接返回
            setCheckVoucherTrue();
            return;
        }

        List<DynamicObject> orgAccountDOs = AccountUtils.getAccountDOs(orgId, newAccountTableId,
                date, null, new String[]{"id",
                        "masterid"});
        Map<Long, Long> master2id = orgAccountDOs.stream().collect(Collectors.toMap(
                x -> x.getLong("masterid"),
                x -> x.getLong("id"), (oldVal, newVal) -> newVal));
        DynamicObjectCollection entryEntity = getEntries();
        // Each filled new account is replaced by the account of the same master in the chosen new
        // table. If that master is not in the table, the cell is set to null and cleared.
        for (DynamicObject row : entryEntity) {
            DynamicObject newAccount = row.getDynamicObject("newaccount");
            if (Objects.isNull(newAccount)) {
                continue;
            }
            long masterId = newAccount.getLong("masterid");
            Long newAccountId = master2id.get(masterId) == null ? null : master2id.get(masterId);
            setNewAccount(newAccountId, row.getInt("seq") - 1);
        }
        getModel().updateCache();
        getView().updateView();
        setCheckVoucherTrue();
    }

    /**
     * Rebuilds a row's "assgrpentry" from the difference between the old and new accounts' check
     * items, and clears it when either account is empty. A new item is kept if the old account
     * lacks it, or if the old account does not require it while the new one does. For example, old
     * {A:false, B:true} and new {A:true, B:true, C:false} keep A with true and C with false, and
     * drop B.
     */
    protected void updateAssgrpSubEntry(int rowIndex) {
        if (rowIndex < 0) {
            return;
        }
        DynamicObject entryRowEntity = getEntryRowEntity(rowIndex);
        if (null == entryRowEntity) {
            return;
        }
        DynamicObject oldAct = entryRowEntity.getDynamicObject("oldaccount");
        DynamicObject newAct = entryRowEntity.getDynamicObject("newaccount");
        DynamicObjectCollection assgrpEntries = entryRowEntity.getDynamicObjectCollection("assgrpentry");
        if (null == oldAct || null == newAct) {
            assgrpEntries.clear();
        } else {
            // 获取差异行数据
            Map<Long, Boolean> assgrpMap = new HashMap<>(assgrpEntries.size());
            Map<Long, Boolean> oldAssists2mustInput = oldAct.getDynamicObjectCollection("checkitementry")
                    .stream().collect(Collectors.toMap(x -> x.getLong("asstactitem" + ID_SUFFIX),
                            x -> x.getBoolean("isrequire"), (oldVal, newVal) -> newVal));
            Map<Long, Boolean> newAssists2mustInput = newAct.getDynamicObjectCollection("checkitementry")
                    .stream().collect(Collectors.toMap(x -> x.getLong("asstactitem" + ID_SUFFIX),
                            x -> x.getBoolean("isrequire"), (oldVal, newVal) -> newVal));
            // 获得差异行信息
            newAssists2mustInput.forEach((assistId, mustInput) -> {
                Boolean oldMustInput = oldAssists2mustInput.get(assistId);
                // By operator precedence this reads isNull(old) || (!old && must).
                if (Objects.isNull(oldMustInput) || !oldMustInput && mustInput) {
                    assgrpMap.put(assistId, mustInput);
                }
            });

            // Existing rows whose assist type is not in the difference are removed. Matched rows
            // get their required flag updated and are taken out of the map, so only the types not
            // yet present are added after this loop.
            Iterator<DynamicObject> iterator = assgrpEntries.iterator();
            // 遍历辅助组明细行, 删除无效行和更新已有有效行必录字段, 对差异行信息进行移除
            while (iterator.hasNext()) {
                DynamicObject assgrpRow = iterator.next();
                long assistId = assgrpRow.getLong("assisttype" + ID_SUFFIX);
                Boolean mustInput = assgrpMap.get(assistId);
                if (Objects.isNull(mustInput)) {
                    // 无效行
                    iterator.remove();
                    continue;
                }
                // 已有有效行
                assgrpMap.remove(assistId);
                assgrpRow.set("mustinput", mustInput);
            }
            for (Map.Entry<Long, Boolean> entry : assgrpMap.entrySet()) {
                DynamicObject newRow = assgrpEntries.addNew();
                newRow.set("assisttype" + ID_SUFFIX,
                        entry.getKey());
                newRow.set("mustinput", entry.getValue());
            }
        }

        // The description cell is enabled only when some assist rows remain, and an empty
        // collection is stored as null.
        getView().setEnable(!assgrpEntries.isEmpty(), rowIndex,
                new String[]{"assgrpdesc"});
        entryRowEntity.set("assgrpentry",
                assgrpEntries.isEmpty() ? null : assgrpEntries);
    }

    /**
     * Collects the new account's assist item ids so that getDesc shows only items the new account
     * still has. When there is no new account the set stays null and nothing is filtered.
     */
    protected void updateAssgrpDesc(int rowIndex) {
        DynamicObject entryRowEntity = getEntryRowEntity(rowIndex);
        if (Objects.isNull(entryRowEntity)) {
            return;
        }
        DynamicObjectCollection assgrpEntries;
        assgrpEntries = entryRowEntity.getDynamicObjectCollection("assgrpentry");
        // 拿对应的行找到新科目，再找到新科目的辅助组，拿到对应的id
        DynamicObject newAccDyn = entryRowEntity.getDynamicObject("newaccount");
        Set<Long> assistIdSet = null;
        if (newAccDyn != null) {
            DynamicObjectCollection assistEntryColl = newAccDyn.getDynamicObjectCollection("checkitementry");
            assistIdSet = assistEntryColl.stream().map(x -> x.getLong("asstactitem.id"))
                    .collect(Collectors.toSet());
        }
        if (assgrpEntries.isEmpty()) {
            setValue("assgrpdesc", "", rowIndex);
            return;
        }
        String desc = getDesc(assgrpEntries, assistIdSet);
        setValue("assgrpdesc", desc, rowIndex);
    }

    protected void loadAllAssgrpDesc() {
        int count = getModel().getEntryRowCount("mappingentry");
        for (int i = 0; i < count; i++) {
            updateAssgrpDesc(i);
        }
    }

    /**
     * Builds a text of the form "name：value；" with full-width punctuation. The assist type names
     * are bulk-loaded once, by id, as a fallback for rows whose joined name is blank.
     */
    private String getDesc(DynamicObjectCollection entries, Set<Long> assistIdSet) {
        StringBuilder sb = new StringBuilder();
        List<Long> assistTypeIds = entries.stream().map(x -> x.getLong("assisttype" + ID_SUFFIX)).collect(Collectors.toList());
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", assistTypeIds);
        Map<Object, DynamicObject> assistTypes = BusinessDataServiceHelper.loadFromCache("bd_asstacttype",
                "name", qfBuilder.toArray());

        for (DynamicObject row : entries) {
            // The loop stops once the text is over 50 characters, so at most one item extends past
            // that limit before truncation.
            if (sb.length() > 50) {
                // 超过50字符不再循环
                break;
            }
            Long assistTypeId = row.getLong("assisttype" + ID_SUFFIX);
            if (assistIdSet != null && !assistIdSet.contains(assistTypeId)) {
                // 辅助组设置去除多余的辅助指标
                continue;
            }
            String name = row.getString("assisttype.name");
            if (StringUtils.isBlank(name)) {
                // name为空时, 从预先加载的辅助类型中获取
                DynamicObject assistType = assistTypes.get(assistTypeId);
                if (Objects.isNull(assistType)) {
                    continue;
                }

                name = assistType.getString("name");
            }
            sb.append(name).append("\uff1a");
            String type = row.getString("assisttype.valuetype");
            String value = row.getString("value");
            String entityId = null;
            // For type "1" the value is an id in the entity named by the assist type's value
            // source, and for type "2" it is an id in "bos_assistantdata_detail". In both cases it
            // is shown as "number-name", or as "" if no record is found. Any other type keeps the
            // raw value. Long.valueOf throws if the value is not numeric.
            if ("1".equals(type)) {
                entityId = row.getString("assisttype.valuesource.id");
            } else if ("2".equals(type)) {
                entityId = "bos_assistantdata_detail";
            }
            if (StringUtils.isNotBlank(entityId) && StringUtils.isNotBlank(value)) {
                DynamicObject valFormDb = BusinessDataServiceHelper.loadSingleFromCache(entityId, "name, number",
                        new QFilter("id", "=", Long.valueOf(value)).toArray());
                if (Objects.isNull(valFormDb)) {
                    value = "";
                } else {
                    value = valFormDb.getString("number") + "-" + valFormDb.getString("name");
                }
            }
            sb.append(value).append("\uff1b");
        }
        // A text over 50 characters is cut to exactly 50, which may split an item. A shorter text
        // only loses its final character, the trailing "；". If every row was skipped, the result
        // is "".
        if (sb.length() > 0) {
            return sb.length() > 50 ? sb.substring(0, 50) : sb.substring(0, sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Sets "1" only when an old table is chosen, both accounts are present, and both the long
     * number and the full name match exactly. Any failed check sets "0".
     */
    protected void updateIsMapping(int rowIndex) {
        long oldAccountTableId = getOldAccountTableId();
        if (oldAccountTableId <= 0) {
            // 老科目表为空时，默认为未映射
            setIsMappingFalse(rowIndex);
            return;
        }
        DynamicObject oldAct = (DynamicObject) getModel().getValue("oldaccount", rowIndex);
        if (oldAct == null) {
            // 老科目为空时，默认为未映射
            setIsMappingFalse(rowIndex);
            return;
        }
        DynamicObject newAct = (DynamicObject) getModel().getValue("newaccount", rowIndex);
        if (newAct == null) {
            // 新科目为空时，默认为未映射
            setIsMappingFalse(rowIndex);
            return;
        }
        if (!oldAct.getString("longnumber").equals(newAct.getString("longnumber"))) {
            // 科目长编码不一致，则默认未映射
            setIsMappingFalse(rowIndex);
            return;
        }
        if (!oldAct.getString("fullname").equals(newAct.getString("fullname"))) {
            // 科目全名不一致，则默认未映射
            setIsMappingFalse(rowIndex);
            return;
        }
        setIsMappingTrue(rowIndex);
    }

    /**
     * Matches each old account to a new account, first by long number joined with full name and
     * then by long number alone. For example, "1001" and "Cash" give the key "1001Cash". On
     * duplicate keys the later account wins.
     */
    protected void autoMapping(boolean isCover) {
        long orgId = getCreateOrgId();
        long newActTableId = getNewAccountTableId();
        Date date = getDate();
        if (orgId == 0L || newActTableId == 0L || Objects.isNull(date)) {
            return;
        }
        DynamicObjectCollection mappingEntries = getEntries();

        List<DynamicObject> newAccountDOs = AccountUtils.getAccountDOs(orgId, newActTableId, date, null,
                new String[]{"id", "longnumber", "fullname", "isleaf"});
        Map<String, DynamicObject> longNumber2newAccount = newAccountDOs.stream().collect(Collectors.toMap(x ->
                        x.getString("longnumber"), x -> x,
                (oldVal, newVal) -> newVal));
        Map<String, DynamicObject> longNumberAndFullName2newAccount = newAccountDOs.stream().collect(Collectors.toMap(x ->
                        x.getString("longnumber") + x.getString("fullname"), x -> x,
                (oldVal, newVal) -> newVal));

        for (DynamicObject mappingRow : mappingEntries) {
            DynamicObject oldAccount = mappingRow.getDynamicObject("oldaccount");
            if (oldAccount == null) {
                continue;
            }
            String oldActNumber = oldAccount.getString("longnumber");
            String oldActName = oldAccount.getString("fullname");
            DynamicObject newAccount = mappingRow.getDynamicObject("newaccount");
            // Without isCover, rows that already have a new account are left alone. Rows without
            // an old account are always skipped.
            if ((!isCover) && (null != newAccount)) { // 如果不能覆盖并且新科目已有选中，则continue
                continue;
            }
            // 用于匹配的新科目
            DynamicObject newAccountDO = longNumberAndFullName2newAccount.containsKey(oldActNumber + oldActName) ? longNumberAndFullName2newAccount.get(oldActNumber + oldActName)
                    : longNumber2newAccount.get(oldActNumber);
            int seq = mappingRow.getInt("seq");

            // 只有老科目跟新科目的isleaf都为true/false，才进行自动映射
            if (null != newAccountDO && oldAccount.getBoolean("isleaf") == newAccountDO.getBoolean("isleaf")) {
                setNewAccount(newAccountDO.getLong("id"), seq - 1);
            } else {
                setNewAccount(null, seq - 1);
            }
        }
        getView().updateView();
    }

    /**
     * The property-changed flag is "false" only while this write runs. Afterwards it is set to
     * "true" rather than to its earlier value.
     */
    protected void rollBackValue(String field, Object value) {
        setPropertyChangedFalse();
        setValue(field, value);
        setPropertyChangedTrue();
    }

    protected void rollBackValue(String field, Object value, int rowIndex) {
        setPropertyChangedFalse();
        setValue(field, value, rowIndex);
        setPropertyChangedTrue();
    }

    /**
     * Answers from the cache when a value is stored. Otherwise it checks for a reference record
     * with enable status C or E and caches the result. An unsaved bill with id 0 returns false
     * without caching, so the query runs again once the bill has an id.
     */
    protected boolean isEnable() {
        String isEnableVal = getCacheManager().getIsEnableValue();
        if (StringUtils.isBlank(isEnableVal)) {
            long id = getId();
            boolean isEnable = false;
            if (id > 0) {
                QFBuilder builder = new QFBuilder();
                builder.add("accountref", "=", id);
                builder.add("enablestatus", "in", new String[]{"C",
                        "E"});
                isEnable = QueryServiceHelper.exists("bd_accttabref_record", builder.toArray());
                getCacheManager().setIsEnableValue(String.valueOf(isEnable));
            }
            return isEnable;
        }
        return Boolean.parseBoolean(isEnableVal);
    }

    /**
     * Uses the same caching as isEnable but has no status filter, so any reference record counts.
     */
    protected boolean existsRecord() {
        String existsRecordVal = getCacheManager().getExistsRecordValue();
        if (StringUtils.isBlank(existsRecordVal)) {
            long id = getId();
            boolean existsRecord = false;
            if (id > 0) {
                QFBuilder builder = new QFBuilder();
                builder.add("accountref", "=", id);
                existsRecord = QueryServiceHelper.exists("bd_accttabref_record", builder.toArray());
                getCacheManager().setExistsRecordValue(String.valueOf(existsRecord));
            }
            return existsRecord;
        }
        return Boolean.parseBoolean(existsRecordVal);
    }

    // 根据有无生成凭证判断新科目表是否可修改
    protected boolean getNewTabModifyEnable(DynamicObject originalAccountTable) {
        // Runs before the cache lookup, so having no records always allows editing and overwrites
        // any cached "false".
        if (!existsRecord()) {
            setNewTabModifyEnable(Boolean.TRUE);
            return true;
        }
        String newAccountTableModifyEnableVal = getCacheManager().getNewAccountTableModifyEnable();
        if (StringUtils.isNotBlank(newAccountTableModifyEnableVal)) {
            return Objects.equals(Boolean.TRUE.toString(), newAccountTableModifyEnableVal);
        }

        // With no original table there is nothing to protect, so editing is allowed and "true" is
        // cached. Otherwise the voucher helper decides, using the filled new accounts' master ids,
        // and the result is cached.
        if (Objects.isNull(originalAccountTable)) {
            setNewTabModifyEnable(Boolean.TRUE);
            return true;
        }
        boolean accountTableModifyEnable = AccountTableRefVoucherHelper.getAccountTableModifyEnable(getId(),
                getCreateOrgId(), originalAccountTable.getLong("id"), getNewAccountMasterIds(), getDate());
        setNewTabModifyEnable(accountTableModifyEnable);
        return accountTableModifyEnable;
    }

    // 根据有无生成凭证判断新科目是否可修改
    protected boolean getNewAccountModifyEnable(DynamicObject originalAccount) {
        // The checks run in order: no records allows editing, then a modifiable new table allows
        // it, then a null original account allows it. Only after these does the helper check
        // vouchers for the original account's master in the new table. The table answer may come
        // from an earlier cached call.
        if (!existsRecord()) {
            return true;
        }
        if (getNewTabModifyEnable(getNewAccountTable())) {
            return true;
        }
        if (Objects.isNull(originalAccount)) {
            return true;
        }

        return AccountTableRefVoucherHelper.getAccountModifyEnable(getId(), getCreateOrgId(),
                originalAccount.getLong("masterid"), getNewAccountTableId(), getDate());
    }

    // 新科目表设置中填充的新科目
    private List<Long> getNewAccountMasterIds() {
        // Master ids are listed in row order, rows without a new account are skipped, and
        // duplicates are kept.
        return getEntries().stream().filter(x -> x.getDynamicObject("newaccount") != null)
                .map(x -> x.getLong("newaccount.masterid"))
                .collect(Collectors.toList());
    }

    protected void setNewTabModifyEnable(Boolean value) {
        getCacheManager().setNewAccountTableModifyEnable(value.toString());
    }

    protected boolean getCheckVoucher() {
        // Returns true only when records exist and the flag is not "false"; an unset or blank flag
        // counts as true.
        return existsRecord() && !Objects.equals(Boolean.FALSE.toString(), getCacheManager().getCheckVoucherValue()) ;
    }

    protected void setCheckVoucherTrue() {
        getCacheManager().setCheckVoucherValue(Boolean.TRUE.toString());
    }

    protected void setCheckVoucherFalse() {
        getCacheManager().setCheckVoucherValue(Boolean.FALSE.toString());
    }

    protected boolean getPropertyChanged() {
        // An unset or blank flag counts as changed; only the string "false" reads as unchanged.
        return !Objects.equals(Boolean.FALSE.toString(), getCacheManager().getPropertyChangedValue());
    }

    protected void setPropertyChangedTrue() {
        getCacheManager().setPropertyChangedValue(Boolean.TRUE.toString());
    }

    protected void setPropertyChangedFalse() {
        getCacheManager().setPropertyChangedValue(Boolean.FALSE.toString());
    }

    /**
     * The private setValue and getValue helpers pass straight through to the model, for header
     * fields or for the entry row at the given index.
     */
    private void setValue(String field, Object value) {
        getModel().setValue(field, value);
    }

    private void setValue(String field, Object value, int index) {
        getModel().setValue(field, value, index);
    }

    private Object getValue(String field) {
        return getModel().getValue(field);
    }

    private Object getValue(String field, int index) {
        return getModel().getValue(field, index);
    }
}
