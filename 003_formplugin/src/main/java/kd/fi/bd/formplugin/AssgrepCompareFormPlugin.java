/*
 * Shows a grid that compares source accounts and their assist-item values with the matching
 * accounts and values in one or more target account tables, all taken from custom parameters of
 * the form that opened this one. After new data is created, the source account table is shown, one
 * column group per target table is made visible, and one grid row is built per distinct row index
 * in the JSON compare list. The multi-select source account field limits its picker to accounts
 * from that list, and each change to it rebuilds the grid with only the chosen accounts. Column
 * numbers come from each table's position in the goalActTableId list, read again on every use.
 */
package kd.fi.bd.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.formplugin.info.AssgrepCompareInfo;

public class AssgrepCompareFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private final static Log logger = LogFactory.getLog(AssgrepCompareFormPlugin.class);

    /**
     * 源科目字段
     */
    private final static String FIELD_SRC_ACCOUNT = "srcaccount";

    private final static String FIELD_SRC_ACCOUNT_TABLE = "srcaccounttable";

    private final static String FIELD_ACT = "actfield";

    private final static String FIELD_ASSGREP = "assgrepfield";

    private final static String FIELD_GROUP = "fieldgroup";

    private final static String ENTRY_COMPARE = "compareentry";

    /**
     * Highest column group suffix the grid is hidden over, so groups fieldgroup1 to fieldgroup9
     * are each reset before any is shown.
     */
    private final static int MAX_INDEX = 9;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here makes beforeF7Select run before the source account picker opens.
        MulBasedataEdit srcAccount = this.getView().getControl(FIELD_SRC_ACCOUNT);
        srcAccount.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //显示 源科目表
        FormShowParameter param = this.getView().getFormShowParameter();
        Long srcActTableId = (Long) param.getCustomParam("srcActTableId");
        // Source table id comes only from the srcActTableId custom parameter; a null here leaves
        // the field empty.
        this.getModel().setValue(FIELD_SRC_ACCOUNT_TABLE, srcActTableId);
        //显示字段分组
        this.showFieldGroup();
        //加载数据
        loadData(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        //加载科目
        Object source = evt.getSource();
        Control sourceCtl = (Control) source;
        String key = sourceCtl.getKey();
        // Controls without a key cannot match the source account field, so nothing is filtered.
        if (key == null) {
            return;
        }
        if (FIELD_SRC_ACCOUNT.equals(key)) {
            FormShowParameter param = this.getView().getFormShowParameter();
            Long srcAccountTableId = (Long) param.getCustomParam("srcActTableId");
            if (srcAccountTableId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("未从页面参数中取到源科目表id", "AssgrepCompareFormPlugin_0", "fi-bd-formplugin", new Object[0]));
                // Cancelling stops the picker from opening unfiltered when the opener passed no
                // source table.
                evt.setCancel(true);
                return;
            }
            String orgIdStr = (String) param.getCustomParam("orgId");
            if (orgIdStr == null) {
                this.getView().showTipNotification(ResManager.loadKDString("未从页面参数中取到组织id", "AssgrepCompareFormPlugin_1", "fi-bd-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // orgId arrives as a string parameter and must parse as a long, otherwise Long.valueOf
            // throws.
            Long orgId = Long.valueOf(orgIdStr);

            //过滤条件
            ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            List<QFilter> qFilters = filterParam.getQFilters();
            // The three filters together allow only accounts in the source table, visible to the
            // organization under base-data rules, and listed in the compare information.
            qFilters.add(new QFilter("accounttable", "=", srcAccountTableId));
            qFilters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
            qFilters.add(new QFilter("id", "in", this.getAccountIdList()));
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if (FIELD_SRC_ACCOUNT.equals(propName)) {
            // Each change to the selected source accounts clears and refills the grid, so the grid
            // always reflects the current selection.
            this.loadData(true);
        }
    }

    /**
     * 显示字段分组
     */
    private void showFieldGroup() {
        FormShowParameter param = this.getView().getFormShowParameter();
        //目标科目体系列表
        List<Long> goalActTableIdList = (List<Long>) param.getCustomParam("goalActTableId");
        //科目体系id 与 字段序号的对应关系
        Map<Long, Integer> fieldIndexMap = this.getActTableFieldIndexMap();
        Map<Long, String> actTableNameMap = this.getActTableNameMap();
        //显示隐藏字段
        EntryGrid entry = this.getView().getControl(ENTRY_COMPARE);
        for (int i = 1; i <= MAX_INDEX; i++) {
            // All groups are hidden first so that only the target tables passed in become visible.
            entry.setColumnProperty(FIELD_GROUP + i, "vi", false);
        }
        for (Long id : goalActTableIdList) {
            // Index is the table's 1-based position in goalActTableId; for example with tables [A,
            // B], B maps to fieldgroup2 and its header becomes B's name.
            int index = fieldIndexMap.get(id);
            entry.setColumnProperty(FIELD_GROUP + index, "vi", true);
            entry.setColumnProperty(FIELD_GROUP + index, "header", new LocaleString(actTableNameMap.get(id)));
        }

    }

    /**
     * 加载数据
     *
     * @param isPropChanged 字段值发生变化
     */
    private void loadData(boolean isPropChanged) {
        // Clearing first keeps rows from a previous load from surviving a reload.
        this.getModel().deleteEntryData(ENTRY_COMPARE);
        List<AssgrepCompareInfo> compareInfoList = this.getCompareInfoList();
        if (compareInfoList.isEmpty()) {
            return;
        }

        //获取顶层行数
        Set<Integer> rowIndexSet = new HashSet<>(compareInfoList.size());
        for (AssgrepCompareInfo compareInfo : compareInfoList) {
            int rowIndex = compareInfo.getRowIndex();
            rowIndexSet.add(rowIndex);
        }
        // One grid row is created per distinct row index; for example items with row indexes 0, 0,
        // 1 give two rows.
        this.getModel().batchCreateNewEntryRow(ENTRY_COMPARE, rowIndexSet.size());

        //填充数据
        int rowIndex = -1;
        int compareInfoRowIndex = -1;
        for (AssgrepCompareInfo compareInfo : compareInfoList) {
            // The grid row advances only when the row index differs from the previous item's, so
            // items sharing a row index must be adjacent; with 0, 0, 1 the first two fill grid row
            // 0 and the third fills row 1.
            if (compareInfoRowIndex == -1 || compareInfoRowIndex != compareInfo.getRowIndex()) {
                compareInfoRowIndex = compareInfo.getRowIndex();
                rowIndex++;
            }
            Long srcAccountId = compareInfo.getSrcAccountId();
            List<Long> srcAssgrepIdList = compareInfo.getSrcAssgrepIdList();
            //源科目字段
            this.getModel().setValue(FIELD_ACT + 0, srcAccountId, rowIndex);
            //源辅助项字段
            this.getModel().setValue(FIELD_ASSGREP + 0, srcAssgrepIdList.toArray(), rowIndex);

            //目标科目体系id
            Long goalActTableId = compareInfo.getGoalActTableId();
            // Items without a target table fill only the source columns of their row.
            if (goalActTableId != null) {
                //目标科目
                Long goalAccountId = compareInfo.getGoalAccountId();
                List<Long> goalAssgrepIdList = compareInfo.getGoalAssgrepIdList();
                // Target columns are chosen by the target table's position, so each item in a
                // group fills its own column group in the shared row.
                this.getModel().setValue(this.getGoalActFieldKey(goalActTableId), goalAccountId, rowIndex);
                this.getModel().setValue(this.getGoalAssrepFieldKey(goalActTableId), goalAssgrepIdList.toArray(), rowIndex);
            }
        }
    }

    /**
     * 获取 科目体系名称
     */
    private Map<Long, String> getActTableNameMap() {
        FormShowParameter param = this.getView().getFormShowParameter();
        List<Long> goalActTableIdList = (List<Long>) param.getCustomParam("goalActTableId");
        QFilter idFilter = new QFilter("id", "in", goalActTableIdList);
        // Only id and name are read, for the headers of the visible column groups.
        DynamicObjectCollection actTables = QueryServiceHelper.query("bd_accounttable", "id, name", new QFilter[]{idFilter});
        //返回结果
        Map<Long, String> actTableNameMap = new HashMap<>(8);
        for (DynamicObject actTable : actTables) {
            long id = actTable.getLong("id");
            String name = actTable.getString("name");
            actTableNameMap.put(id, name);
        }
        return actTableNameMap;
    }

    /**
     * 获取相关计算信息
     */
    private List<AssgrepCompareInfo> getCompareInfoList() {
        // The multi-select value is a collection of link rows whose fbasedataid holds the selected
        // account.
        DynamicObjectCollection srcAccountList = (DynamicObjectCollection) this.getModel().getValue(FIELD_SRC_ACCOUNT);
        List<Long> srcActIdList = new ArrayList<>();
        for (DynamicObject srcAccount : srcAccountList) {
            DynamicObject account = srcAccount.getDynamicObject("fbasedataid");
            srcActIdList.add(account.getLong("id"));
        }
        FormShowParameter param = this.getView().getFormShowParameter();
        //所有待计算的科目
        JSONArray compareInfoJsonObj = (JSONArray) param.getCustomParam("assgrepCompareInfo");
        List<AssgrepCompareInfo> compareInfoList = new ArrayList<>();
        compareInfoJsonObj.forEach(json -> {
            try {
                String jsonStr = json.toString();
                AssgrepCompareInfo compareInfo = JSONUtils.cast(jsonStr, AssgrepCompareInfo.class);
                // With no account selected every item is kept; otherwise only items whose source
                // account is among the selected ones.
                if (srcAccountList.isEmpty() || srcActIdList.contains(compareInfo.getSrcAccountId())) {
                    compareInfoList.add(compareInfo);
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                // A compare item that cannot be cast to AssgrepCompareInfo aborts the whole load
                // as a system error after logging.
                throw new KDBizException(e, BosErrorCode.systemError);
            }
        });
        return compareInfoList;
    }

    /**
     * Returns an empty key when the table is not in goalActTableId, which is then passed to
     * setValue as is.
     */
    private String getGoalActFieldKey(Long actTableId) {
        Map<Long, Integer> map = getActTableFieldIndexMap();
        if (!map.containsKey(actTableId)) {
            return "";
        }
        int index = map.get(actTableId);
        return FIELD_ACT + index;
    }

    /**
     * Same lookup as getGoalActFieldKey, but builds the assist-item column key for that table.
     */
    private String getGoalAssrepFieldKey(Long actTableId) {
        Map<Long, Integer> map = getActTableFieldIndexMap();
        if (!map.containsKey(actTableId)) {
            return "";
        }
        int index = map.get(actTableId);
        return FIELD_ASSGREP + index;
    }

    /**
     * 获取科目体系 与 字段序号的对应关系
     */
    private Map<Long, Integer> getActTableFieldIndexMap() {
        FormShowParameter param = this.getView().getFormShowParameter();
        //目标科目体系列表
        List<Long> goalActTableIdList = (List<Long>) param.getCustomParam("goalActTableId");
        Map<Long, Integer> map = new HashMap<>(8);
        // Numbering starts at 1 because suffix 0 is the source columns; a table listed twice keeps
        // its later position.
        int cnt = 1;
        for (Long id : goalActTableIdList) {
            map.put(id, cnt++);
        }
        return map;
    }

    /**
     * Collects every source account in the compare list, duplicates included, for the picker's id
     * filter.
     */
    private List<Long> getAccountIdList() {
        //所有待计算的科目
        FormShowParameter param = this.getView().getFormShowParameter();
        JSONArray compareInfoJsonObj = (JSONArray) param.getCustomParam("assgrepCompareInfo");
        List<Long> actIdList = new ArrayList<>();
        compareInfoJsonObj.forEach(json -> {
            try {
                String jsonStr = json.toString();
                AssgrepCompareInfo compareInfo = JSONUtils.cast(jsonStr, AssgrepCompareInfo.class);
                actIdList.add(compareInfo.getSrcAccountId());
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                // Cast failures are logged and rethrown, so the picker cannot open with a partial
                // id list.
                throw new KDBizException(e, BosErrorCode.systemError);
            }
        });
        return actIdList;
    }

}
