/*
 * Runs the account edit form in a mode for changing the start date of an account's newest version.
 * The ismodifydate custom parameter, set by the list plugin when it opens the form, switches this
 * mode on. After binding, it locks every field except the start date and the dimension entry's
 * default value column, and fills that column with readable names looked up from the stored
 * default ids. On save, it checks the new start date against the previous version (passed in as a
 * Base64 string) and checks the rows listed in tobecheckedrows. It then moves the previous
 * version's end date to the new start and saves both records in one call.
 */
package kd.fi.bd.formplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 版本化修改界面
 *
 */
public class AccountVersionEditForModifyDate extends AbstractBillPlugIn {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only the save button in modify-date mode gets extra handling here; other buttons and
        // saves in a normal edit get nothing beyond the base plugin.
        if ("bar_save".equals(key) && getView().getFormShowParameter().getCustomParam("ismodifydate") != null) {
            // The previous version is restored from the string the list plugin validated when it
            // opened this form, so the record saved below is that same object.
            DynamicObject lastVersion = (DynamicObject) SerializationUtils
                    .deSerializeFromBase64((String) getView().getFormShowParameter().getCustomParam("lastversion"));
            // If nothing could be restored, the save stops with an error and the form stays open.
            if (lastVersion == null) {
                getView().showErrorNotification(ResManager.loadKDString("获取记录失败，请尝试重新打开", "AccountTreeList_9",
                        "fi-bd-common", new Object[0]));
                return;
            }
            String validateResult = validateForModifyDate(lastVersion);
            // validateForModifyDate returns either the literal pass or a ready-made message, which
            // is shown as a tip instead of saving.
            if ("pass".equals(validateResult)) {
                // 上一版本的结束日期同步为当前版本的新开始日期
                Date newDate = (Date) getModel().getValue("startdate");
                // Making the previous end date equal to the new start keeps the two versions
                // contiguous, which is how the list plugin finds a previous version (same
                // masterid, enddate equal to this startdate).
                lastVersion.set("enddate", newDate);
                // Both records go to a single save call, so the current version and the shortened
                // previous one are written together.
                SaveServiceHelper.save(new DynamicObject[] {getModel().getDataEntity(true), lastVersion});
                getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "AccountviewEdit_15",
                        "fi-bd-formplugin", new Object[0]));
                // 父页面列表刷新
                getView().getParentView().invokeOperation("refresh");
                // The changed flag is cleared before closing, so the just-saved data is not
                // treated as unsaved edits when the view closes.
                getModel().setDataChanged(false);
                getView().close();
            } else {
                getView().showTipNotification(ResManager.loadKDString("%s", "AccountTreeList_8", "fi-bd-formplugin",
                        new Object[] {validateResult}));
            }
        }
    }

    /**
     * 界面加载前回填核算维度默认值的显示名称
     *
     * @param e e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Display names for defaults are filled only in modify-date mode; in a normal edit,
        // afterBindData hides the defaultval column.
        if (getView().getFormShowParameter().getCustomParam("ismodifydate") != null) {
            super.beforeBindData(e);
            // 核算维度设置默认值
            DynamicObjectCollection assistGroup = getModel().getEntryEntity("checkitementry");
            assistGroup.forEach(assistItem -> {
                DynamicObject assist = assistItem.getDynamicObject("asstactitem");
                String valuetype = assist.getString("valuetype");
                Object defaultValId = assistItem.get("defaulid");
                // Rows without a stored default id keep an empty display value.
                if (StringUtils.isBlank(defaultValId)) {
                    return;
                }
                // valuetype decides where the shown name comes from: 1 loads the record from the
                // entity whose id is held by valuesource, 2 loads an assistant data detail, 3
                // shows the stored value itself, and any other code leaves the cell empty.
                switch (valuetype) {
                    // 基础资料
                    case "1":
                        DynamicObject valuesource = assist.getDynamicObject("valuesource");
                        DynamicObject result = BusinessDataServiceHelper.loadSingleFromCache(
                                Long.parseLong(String.valueOf(defaultValId)), valuesource.getString("id"));
                        // A default id that loads no record leaves the cell blank, and the save
                        // check then reports that row if it is one of the required rows.
                        if (result != null) {
                            getModel().setValue("defaultval", result.getString("name"),
                                    assistGroup.indexOf(assistItem));
                        }
                        break;
                    // 辅助资料
                    case "2":
                        DynamicObject detail = BusinessDataServiceHelper.loadSingleFromCache(
                                Long.parseLong(String.valueOf(defaultValId)), "bos_assistantdata_detail");
                        if (detail != null) {
                            getModel().setValue("defaultval", detail.getString("name"),
                                    assistGroup.indexOf(assistItem));
                        }
                        break;
                    // 其他
                    case "3":
                        getModel().setValue("defaultval", defaultValId,
                                assistGroup.indexOf(assistItem));
                        break;
                    default:
                        break;
                }

            });
        }
    }

    /**
     * 修改界面加载后处理
     *
     * @param e e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = getView();
        if (getView().getFormShowParameter().getCustomParam("ismodifydate") != null) {
            // 所有字段设置成不可编辑
            view.setEnable(Boolean.FALSE,
                    getModel().getDataEntityType().getAllFields().keySet().toArray(new String[] {}));

            // Entry buttons and controls are disabled on top of the header fields, so rows cannot
            // be added to or removed from either entry.
            view.setEnable(Boolean.FALSE,
                    new String[] {"currencyentry", "advconbaritemap",
                            "advconbaritemap2", "addcheckitem",
                            "delcheckitem", "addcurrencyitem",
                            "advconbaritemap1", "seq",
                            "insertentry"});
            // 单据体字段不可编辑
            Set<String> toBeDisabledFields = ((EntityType) getModel().getDataEntityType().getAllEntities()
                    .get("checkitementry")).getFields().keySet();
            toBeDisabledFields.remove("defaultval");
            // Row index -1 applies the disable to every row of checkitementry, leaving only
            // defaultval editable there.
            view.setEnable(Boolean.FALSE, -1, toBeDisabledFields.toArray(new String[] {}));

            // Showing and enabling startdate and the entry must come after the blanket disables
            // above; moving these calls earlier would leave them locked.
            view.setVisible(Boolean.TRUE, new String[] {"startdate",
                    "defaultval"});
            view.setEnable(Boolean.TRUE,
                    new String[] {"startdate", "checkitementry"});

            // 核算维度取消操作列
            Map<String, Object> operateIconMap = new HashMap<>(1);
            // hasOperateIcon false removes the row operation column, and the same map is reused
            // for the currency entry.
            operateIconMap.put("hasOperateIcon", false);
            getView().updateControlMetadata("checkitementry", operateIconMap);
            // 借贷设置取消操作列
            getView().updateControlMetadata("currencyentry", operateIconMap);
        } else {
            // Outside modify-date mode, the default value column is hidden and nothing is locked.
            view.setVisible(Boolean.FALSE, new String[] {"defaultval"});

        }
    }

    /**
     * 修改版本化日期校验
     */
    private String validateForModifyDate(DynamicObject lastVersion) {
        if (lastVersion != null) {
            DynamicObject currentVersion = getModel().getDataEntity();
            Date currentDate =
                    (Date) currentVersion.get("startdate");
            Date lastVersionStartDate =
                    (Date) lastVersion.get("startdate");
            // This holds the previous version's end date, which equals the current start before
            // editing; the latest allowed start is the last day of that month.
            Date currentVersionStartDate =
                    (Date) lastVersion.get("enddate");
            // Calendar field 2 is MONTH and 5 is DAY_OF_MONTH. The earliest allowed start is day 1
            // of the month after the previous version's start, so a previous start on day 15 of
            // month 3 gives day 1 of month 4. The time of day carries over from the source dates.
            Calendar legalStartCalender = Calendar.getInstance();
            legalStartCalender.setTime(lastVersionStartDate);
            legalStartCalender.add(2, 1);
            // 月初
            legalStartCalender.set(5, 1);
            Date legalStartDate = legalStartCalender.getTime();
            Calendar legalEndCalender = Calendar.getInstance();
            legalEndCalender.setTime(currentVersionStartDate);
            // 月末
            legalEndCalender.set(5, legalEndCalender.getActualMaximum(5));
            Date legalEndDate = legalEndCalender.getTime();
            // A start before the earliest date is reported with that year and month; a start after
            // the latest date is reported with the full day.
            if (currentDate.compareTo(legalStartDate) < 0) {
                return String.format(
                        ResManager.loadKDString(
                                "修改失败，版本化日期必须从上一个版本化记录日期的下一个期间开始设置，即%1$d年%2$d月",
                                "AccountVersionEditForModifyDate_1", "fi-bd-formplugin", new Object[0]),
                        DateUtils.getYear(legalStartDate),
                        DateUtils.getMonth(legalStartDate));
            } else if (currentDate.compareTo(legalEndDate) > 0) {
                return String.format(
                        ResManager.loadKDString("修改失败，版本化日期不能晚于当前版本化记录的版本化期间(%1$d年%2$d月%3$d日)",
                                "AccountVersionEditForModifyDate_2", "fi-bd-formplugin", new Object[0]),
                        DateUtils.getYear(legalEndDate),
                        DateUtils.getMonth(legalEndDate),
                        DateUtils.getDay(legalEndDate));
            }
            // 核算维度必填校验
            List<Integer> toBeCheckedRows =
                    (List<Integer>) getView().getFormShowParameter().getCustomParam("tobecheckedrows");
            // showResult collects 1-based row numbers for the message, while checkResult keeps the
            // 0-based indices and only decides pass or fail.
            List<Integer> showResult = new ArrayList<>(10);
            if (toBeCheckedRows != null) {
                DynamicObjectCollection assgrpCollection =
                        getModel().getEntryEntity("checkitementry");
                // tobecheckedrows holds 0-based positions in checkitementry, computed by the list
                // plugin; a row fails when its defaultval is blank. Sorting before peek makes the
                // message ascending, so blank rows at indices 3 and 0 are shown as [1, 4].
                List<Integer> checkResult =
                        toBeCheckedRows.stream()
                                .filter(x -> StringUtils.isBlank(assgrpCollection.get(x).get("defaultval")))
                                .sorted(Comparator.comparingInt(x -> x))
                                .peek(x -> showResult.add(x + 1)).collect(Collectors.toList());
                if (!checkResult.isEmpty()) {
                    return String.format(
                            ResManager.loadKDString(
                                    "修改失败，核算维度分录中第%s行为新增且必录的维度或由非必录改为了必录，必须填写默认值",
                                    "AccountVersionEditForModifyDate_3", "fi-bd-formplugin", new Object[0]),
                            showResult.toString());
                }
            }
        }
        // Without a tobecheckedrows parameter, the required-default check is skipped and only the
        // date range decides the result.
        return "pass";
    }

}
