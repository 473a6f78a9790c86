/*
 * Handles the list button that starts a change to an account version's start date. It checks the
 * single selected row against the current use organization, the version chain and the previous
 * version. It then opens bd_accountview for editing in a new tab, with the values the edit plugin
 * reads: ismodifydate, orgId, the previous version serialized to Base64, and the entry rows whose
 * default value must be filled. The required-row list comes from matching the dimension entries of
 * both versions by dimension id, using a two-pointer walk over sorted copies.
 */
package kd.fi.bd.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;

/**
 * "修改版本化日期"操作的列表插件
 *
 */
public class AccountVersionListForModifyDate extends AbstractTreeListPlugin {

    /**
     * Used both as the custom parameter flag that switches the edit form into modify-date mode and
     * as the id of the close callback.
     */
    protected static final String ISMODIFYDATE = "ismodifydate";

    /**
     * 要校验的字段
     */
    private static final String[] validateProperties = new String[] {"accounttype", "pltype", "level",
            "accrualdirection", "iscash", "isbank", "iscashequivalent", "isjournal", "acnotice", "ischangecurrency",
            "isqty"};

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The primary key of the first selected row becomes the edited record; validation has
        // already limited the selection to exactly one row.
        if ("modifydate".equals(key)) {
            IListView view = (IListView) this.getView();
            ListSelectedRowCollection selectedRows = view.getSelectedRows();
            ListSelectedRowCollection rows = view.getSelectedRows();
            Tuple<String, Tuple<DynamicObject, List<Integer>>> validateResult = this.validateForModifyDate(selectedRows);
            if ("pass".equals(validateResult.item1)) {
                DynamicObject lastVersion = validateResult.item2.item1;
                BaseShowParameter parameter = new BaseShowParameter();
                parameter.setFormId("bd_accountview");
                parameter.setPkId(rows.getPrimaryKeyValues()[0]);
                parameter.setStatus(OperationStatus.EDIT);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setCustomParam(ISMODIFYDATE, true);
                parameter.setCustomParam("orgId", lastVersion.getLong("org_id"));
                parameter.setCustomParam("lastversion", SerializationUtils.serializeToBase64(lastVersion));
                // The row list is null when the current version has no dimension rows; the
                // parameter is then left out, and the edit form skips its required-default check.
                List<Integer> toBeCheckedRows = validateResult.item2.item2;
                if (toBeCheckedRows != null) {
                    parameter.setCustomParam("tobecheckedrows", toBeCheckedRows);
                }
                parameter.setCloseCallBack(new CloseCallBack(this, ISMODIFYDATE));
                this.getView().showForm(parameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("%s", "AccountTreeList_8", "fi-bd-formplugin",
                        new Object[] {validateResult.item1}));
            }
        }
    }

    /**
     * 修改版本化日期校验
     */
    private Tuple<String, Tuple<DynamicObject, List<Integer>>> validateForModifyDate(ListSelectedRowCollection rows) {
        // Returns a pair: the first item is either the literal pass or the message to show. The
        // second item, holding the previous version and the 0-based entry indices that need a
        // default, is only set on pass.
        List<Integer> toBeCheckedIndexList = new ArrayList<>(10);
        if (rows.isEmpty()) {
            return new Tuple(ResManager.loadKDString("请选择一条数据。", "AccountVersionListForModifyDate_1", "fi-bd-formplugin",
                    new Object[0]), null);
        }
        if (rows.size() > 1) {
            return new Tuple(ResManager.loadKDString("暂不支持一次修改多条版本化记录。", "AccountVersionListForModifyDate_2",
                    "fi-bd-formplugin", new Object[0]), null);
        }
        // The use organization comes from getContainer and is parsed through its string form
        // because it may be a Long or a cached String. A missing org, or one that BDUtil.isBizUnit
        // rejects, ends in the message at the bottom.
        Object orgId = this.getContainer().get("useorg");
        if (orgId != null && BDUtil.isBizUnit(Long.parseLong(String.valueOf(orgId)))) {
            ListSelectedRow row = rows.iterator().next();
            Object primaryKeyValue = row.getPrimaryKeyValue();
            DynamicObject currentVersion = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue, "bd_accountview");
            // Only leaf accounts pass; non-leaf accounts are refused before any version lookup.
            if (!(Boolean) currentVersion.get("isleaf")) {
                return new Tuple(
                        ResManager.loadKDString("当前科目非明细科目，不支持默认值设置。", "AccountVersionListForModifyDate_4", "fi-bd-formplugin",
                                new Object[0]),
                        null);
            }
            // The newest version is the one whose end date equals AccountVersionUtil.getEndDate();
            // a start date equal to getInitBeginDate() means no earlier version exists.
            int isLatestVersion = ((Date) currentVersion.get("enddate")).compareTo(AccountVersionUtil.getEndDate());
            if (isLatestVersion != 0) {
                return new Tuple(
                        ResManager.loadKDString("只能修改最新版本化记录的科目，请重新选择。", "AccountVersionListForModifyDate_5", "fi-bd-formplugin",
                                new Object[0]),
                        null);
            }
            int isExistLastVersion = ((Date) currentVersion.get("startdate")).compareTo(AccountVersionUtil.getInitBeginDate());
            if (isExistLastVersion == 0) {
                return new Tuple(ResManager.loadKDString("该科目未被版本化，请重新选择。", "AccountVersionListForModifyDate_6", "fi-bd-formplugin",
                        new Object[0]), null);
            }
            // Versions of one account share masterid and are contiguous, so the previous version
            // is the one that ends exactly where the current one starts.
            QFilter masterIdFilter = new QFilter("masterid", "=", currentVersion.get("masterid"));
            QFilter endDateFilter = new QFilter("enddate", "=", currentVersion.get("startdate"));
            DynamicObject lastVersion = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview",
                    new QFilter[] {masterIdFilter, endDateFilter});
            if (lastVersion == null) {
                return new Tuple(ResManager.loadKDString("未获取到上一版本化记录。", "AccountVersionListForModifyDate_7", "fi-bd-formplugin",
                        new Object[0]), null);
            }
            // Every property in validateProperties must be equal in both versions; any difference
            // is reported by its display name and blocks the change.
            List<String> changedProperties = Arrays.stream(validateProperties)
                    .filter(x -> !currentVersion.get(x).equals(lastVersion.get(x))).collect(Collectors.toList());
            if (!changedProperties.isEmpty()) {
                List<String> displayNameList = new ArrayList<>(changedProperties.size());
                changedProperties.forEach(x -> displayNameList
                        .add(currentVersion.getDynamicObjectType().getProperty(x).getDisplayName().toString()));
                return new Tuple(String.format(ResManager.loadKDString(
                        "相比上条版本化记录，该版本修改了%s属性，不支持默认值设置。", "AccountVersionListForModifyDate_8",
                        "fi-bd-formplugin", new Object[0]), displayNameList.toString()), null);
            }
            // 核算维度必填维度校验
            DynamicObjectCollection currentAssistGroup = (DynamicObjectCollection) currentVersion
                    .get("checkitementry");
            DynamicObjectCollection lastAssistGroup = (DynamicObjectCollection) lastVersion
                    .get("checkitementry");
            // With no dimension rows there is nothing to check, and the row list is passed as null
            // rather than empty.
            if (currentAssistGroup.isEmpty()) {
                return new Tuple("pass", new Tuple(lastVersion, null));
            }
            Map<DynamicObject, DynamicObject> sharedAssgrpMap = new HashMap<>(16);
            List<Long> pkIds = new ArrayList<>(10);
            // 记录分录原始顺序，并按核算维度排序
            List<DynamicObject> currentAssistGroupSorted = currentAssistGroup.stream().peek(x -> pkIds.add((Long) x.getPkValue()))
                    .sorted(Comparator.comparingLong(o1 -> (Long) o1.get("asstactitem_id"))).collect(Collectors.toList());
            List<DynamicObject> lastAssistGroupSorted = lastAssistGroup.stream()
                    .sorted(Comparator.comparingLong(o1 -> (Long) o1.get("asstactitem_id"))).collect(Collectors.toList());
            // 利用双指针有序匹配
            int i = 0, j = 0;
            while (i < currentAssistGroup.size() && j < lastAssistGroup.size()) {
                int compare = Long.compare((Long) currentAssistGroupSorted.get(i).get("asstactitem_id"),
                        (Long) lastAssistGroupSorted.get(j).get("asstactitem_id"));
                if (compare == 0) {
                    sharedAssgrpMap.put(currentAssistGroupSorted.get(i), lastAssistGroupSorted.get(j));
                    i++;
                    j++;
                    continue;
                } else if (compare < 0) {
                    // A dimension absent from the previous version needs a default only if it is
                    // required.
                    if ((Boolean) currentAssistGroupSorted.get(i).get("isrequire")) {
                        toBeCheckedIndexList
                                .add(pkIds.indexOf(currentAssistGroupSorted.get(i).getPkValue()));
                    }
                    i++;
                    continue;
                } else {
                    // 亦即current>last需要移动last的指针
                    j++;
                }
            }
            // Once the previous list is used up, every remaining current dimension is new. If the
            // current list ran out first, the leftover previous dimensions were removed and need
            // nothing.
            if (j == lastAssistGroup.size() && i != currentAssistGroup.size()) {
                for (int k = i; k < currentAssistGroup.size(); k++) {
                    DynamicObject currentAssgrp = currentAssistGroupSorted.get(k);
                    if ((Boolean) currentAssgrp.get("isrequire")) {
                        toBeCheckedIndexList
                                .add(pkIds.indexOf(currentAssgrp.getPkValue()));
                    }
                }
            }

            // A paired dimension fails the whole check when isdetail differs, and needs a default
            // when it changed from optional to required. The index list is not sorted here; the
            // edit form sorts it for its message.
            for (Map.Entry<DynamicObject, DynamicObject> entry : sharedAssgrpMap.entrySet()) {
                DynamicObject currentAssgrp = entry.getKey();
                DynamicObject lastAssgrp = entry.getValue();
                if (!currentAssgrp.get("isdetail").equals(lastAssgrp.get("isdetail"))) {
                    return new Tuple(String.format(ResManager.loadKDString(
                            "相比上个版本，当前版本化记录修改了核算维度【%s】的【明细】属性，不支持默认值设置",
                            "AccountVersionListForModifyDate_9", "fi-bd-formplugin", new Object[0]),
                            currentAssgrp.get("asstactitem.name")), null);
                } else if ((Boolean) currentAssgrp.get("isrequire") && !(Boolean) lastAssgrp.get("isrequire")) {
                    toBeCheckedIndexList
                            .add(pkIds.indexOf(currentAssgrp.getPkValue()));
                }
            }
            return new Tuple("pass", new Tuple(lastVersion, toBeCheckedIndexList));
        } else {
            return new Tuple(
                    ResManager.loadKDString("当前组织非实体组织或未关联账簿，不支持默认值设置。", "AccountVersionListForModifyDate_3",
                            "fi-bd-formplugin", new Object[0]),
                    null);
        }
    }

    /**
     * 获取使用组织和科目表
     *
     * @return Map<String, Object> 使用组织和科目表
     */
    private Map<String, Object> getContainer() {
        // The use organization falls back from the filter to the page cache keys createOrg, then
        // deforg. The account table falls back to the first control filter value. In this class,
        // only the useorg entry is read.
        Map<String, Object> map = new HashMap<>();
        FilterContainer fgv = (FilterContainer) this.getControl("filtercontainerap");
        Map<String, Object> selectedValues = fgv.getSelectedValues();
        Object useorgId = selectedValues.get("useorg.id");
        if (useorgId == null) {
            useorgId = this.getPageCache().get("createOrg");
            if (useorgId == null) {
                String deforg = this.getPageCache().get("deforg");
                if (deforg != null) {
                    useorgId = Long.valueOf(deforg);
                }
            }
        }
        map.put("useorg", useorgId);
        Object tableId = selectedValues.get("accounttable.id");
        if (tableId == null) {
            List<Object> fs = ((IListView) this.getView()).getControlFilters().getFilter("accounttable.id");
            if (fs != null && !fs.isEmpty()) {
                tableId = fs.get(0);
            }
        }
        map.put("accounttable", tableId);
        return map;
    }
}
