/*
 * Lets the user pick target organizations in a list and assign the chosen base data records to
 * them. The list shows only orgs returned by BaseDataServiceHelper.getAssignDesOrgs for the use
 * org and control strategy, minus the record's admin org and create org. initialize loads the use
 * org, create org, admin org and strategy into fields, which the search and pager handlers reuse.
 * A search stores its fields and text in the page cache, and a pager click rebuilds the same
 * filter from them, so the search survives paging. OK checks each selected org for records with
 * the same number, assigns the records to the orgs without duplicates and warns when any org was
 * skipped.
 */
package kd.fi.bd.formplugin.bdctrl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

/**
 * 分配组织插件
 *
 */
public class AssignOrgPlugin extends AbstractFormPlugin implements ListRowClickListener, SearchEnterListener {

    /**
     * Field key of the record's admin org, read from the queried record.
     */
    public static final String BD_ORG = "org";
    /**
     * These fields are set once in initialize and then read by the anonymous pager listener and by
     * search.
     */
    private Long useOrgId = null;
    private Long adminOrgId = null;
    private Long createOrgId = null;
    private String ctrlType = null;

    @Override
    public void initialize() {
        super.initialize();

        String entityNumber = null;
        if (useOrgId == null || ctrlType == null) {
            List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
            entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
            // Only the first id is queried, so the create org, admin org and control strategy all
            // come from that one record.
            DynamicObject data = QueryServiceHelper.queryOne(entityNumber, "id, createorg, org, ctrlstrategy",
                    new QFilter[]{new QFilter("id", "=", ids.get(0))});

            // The useOrgId parameter may arrive as Integer or Long; any other type leaves the
            // field null.
            if (this.getView().getFormShowParameter().getCustomParam("useOrgId") instanceof Integer) {
                useOrgId = ((Integer) this.getView().getFormShowParameter().getCustomParam("useOrgId")).longValue();
            } else if (this.getView().getFormShowParameter().getCustomParam("useOrgId") instanceof Long) {
                useOrgId = (Long) this.getView().getFormShowParameter().getCustomParam("useOrgId");
            }

            createOrgId = data.getLong("createorg");
            adminOrgId = data.getLong(BD_ORG);

            ctrlType = data.getString("ctrlstrategy");

        }
        // The "query" parameter is unboxed directly, so it must be present; in query mode the list
        // is view-only and OK is hidden.
        boolean isQuery = (Boolean) this.getView().getFormShowParameter().getCustomParam("query");
        if (isQuery) {

            this.getView().setVisible(false, new String[]{"btnok"});

        } else {
            BillList billList = this.getControl("billlistap");
            billList.addListRowClickListener(this);

            // A final copy so the anonymous pager listener can use the entity number.
            String finalEntityNumber = entityNumber;
            billList.addPagerClickListener(new PagerClickListener() {
                @Override
                public void pagerClick(PagerClickEvent pagerClickEvent) {

                    // A pager click only reapplies the filter when a search text is cached;
                    // otherwise the list keeps its current filter.
                    String searchfiled = AssignOrgPlugin.this.getPageCache().get("searchfiled");

                    if (StringUtils.isNotBlank(searchfiled)) {
                        String viewSchema = BaseDataServiceHelper.getCtrlStgyViewSchema(finalEntityNumber);

                        // When the control strategy view schema is blank, the literal 16 is passed
                        // instead.
                        List<Long> ids = BaseDataServiceHelper.getAssignDesOrgs(useOrgId, ctrlType, Long.parseLong(StringUtils.isBlank(viewSchema) ? "16" : viewSchema));

                        // Because the fields are Long, List.remove(Object) is chosen, so the
                        // matching org id is removed rather than an element at an index.
                        ids.remove(adminOrgId);
                        ids.remove(createOrgId);
                        QFilter idFilter = new QFilter("id", "in", ids);

                        String filedlistStr = AssignOrgPlugin.this.getPageCache().get("filedList");

                        if (StringUtils.isNotBlank(filedlistStr)) {
                            List<String> filedList = (List<String>) SerializationUtils.fromJsonString(filedlistStr, List.class);

                            // Every field gets a LIKE match with the text wrapped in %, OR-ed
                            // together; for example, fields number and name with text "abc" give
                            // number like %abc% or name like %abc%.
                            QFilter orFilter = new QFilter(filedList.get(0), "like", "%" + searchfiled + "%");
                            for (int i = 1; i < filedList.size(); i++) {
                                QFilter filter = new QFilter(filedList.get(i), "like", "%" + searchfiled + "%");
                                orFilter = QFilter.or(orFilter, filter);
                            }
                            billList.setFilter(idFilter.and(orFilter));
                        }
                    }
                }
            });

            this.addClickListeners(new String[]{"btnok"});

        }

        Search search = this.getControl("searchap");
        search.addEnterListener(this);

        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);

        // The initial org set uses the control view's primary key as the view id, unlike search
        // and paging, which use the view schema lookup.
        List<Long> ids = BaseDataServiceHelper.getAssignDesOrgs(useOrgId, ctrlType, (Long) ctrlview.getPkValue());

        ids.remove(adminOrgId);
        ids.remove(createOrgId);

        BillList billList = this.getControl("billlistap");
        // Added to the list's own filter parameters, so the first load shows only assignable orgs.
        billList.getFilterParameter().getQFilters().add(new QFilter("id", "in", ids));

    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        Control control = (Control) evt.getSource();
        if (control.getKey().equals("btnok")) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection col = billList.getSelectedRows();
            // With no selection it shows a tip and returns before any assignment.
            if (col.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的组织", "AssignOrgPlugin_0", "bos-form-business", new Object[0]));
                return;
            }
            List<Long> dataIDs = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
            List<String> numberList = (List<String>) this.getView().getFormShowParameter().getCustomParam("numbers");
            List<Long> orgIDs = new ArrayList<>(10);
            String entity = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
            for (ListSelectedRow row : col) {
                // Each row's primary key is turned into a Long through its string form.
                orgIDs.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
            }

            Set<Long> orgIds = new HashSet<>(orgIDs.size());
            boolean flag = false;
            for (Long orgID : orgIDs) {
                Boolean isDuplicate = null;
                // An entity-specific control plugin may decide duplicates by record ids; if there
                // is no plugin or it returns null, the check falls back to comparing numbers
                // against numberList.
                IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entity);
                if (baseDataCtrlPlugin != null) {
                    isDuplicate = baseDataCtrlPlugin.chectDuplicate(entity, orgID, dataIDs);//判断目标组织中是否存在相同编码的基础资料
                }
                if (isDuplicate == null) {
                    isDuplicate = BaseDataServiceHelper.chectDuplicate(entity, orgID, numberList);//判断目标组织中是否存在相同编码的基础资料
                }
                // Orgs with duplicates are left out of the assignment and only raise the warning
                // flag.
                if (isDuplicate) {
                    flag = true;
                } else {
                    orgIds.add(orgID);
                }
            }
            // Called even when every selected org had duplicates, in which case the org list
            // passed is empty.
            BaseDataServiceHelper.batchAssign(entity, useOrgId, dataIDs, new ArrayList(orgIds));
            if (flag) {
                this.getView().showTipNotification(ResManager.loadKDString("目标组织存在相同编码的基础资料！", "AssignOrgPlugin_1", "bos-form-business", new Object[0]), 2000);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "AssignOrgPlugin_2", "fi-bd-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void listRowClick(ListRowClickEvent arg) {
        // The selected-items panel is cleared and refilled from the current selection on every row
        // click, so it mirrors the selection and does not accumulate.
        ListSelectedRowCollection col = arg.getListSelectedRowCollection();
        F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
        f7SelectedList.removeAllItems();
        List<ValueTextItem> items = new ArrayList<>();
        for (ListSelectedRow row : col) {
            ValueTextItem item = new ValueTextItem(String.valueOf(row.getPrimaryKeyValue()), row.getName());
            items.add(item);
        }
        f7SelectedList.addItems(items);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent arg) {
    }

    @Override
    public void search(SearchEnterEvent arg) {
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");

        String viewSchema = BaseDataServiceHelper.getCtrlStgyViewSchema(entityNumber);

        // The org set is recomputed on each search with the same blank-schema fallback as the
        // pager listener.
        List<Long> ids = BaseDataServiceHelper.getAssignDesOrgs(useOrgId, ctrlType, Long.parseLong(StringUtils.isBlank(viewSchema) ? "16" : viewSchema));

        BillList billList = this.getControl("billlistap");
        List<Map<String, Object>> searchFields = arg.getSearchFields();

        ids.remove(adminOrgId);
        ids.remove(createOrgId);
        QFilter idFilter = new QFilter("id", "in", ids);

        // A null search field list means the search was cleared, so the cached text is removed to
        // stop the pager from reapplying it.
        if (searchFields == null) {
            this.getPageCache().remove("searchfiled");
            billList.setFilter(idFilter);
        } else {

            // Only the first search group is used, and only its first value is matched.
            List<String> filedList = (List<String>) searchFields.get(0).get("fieldName");
            List<String> text = (List<String>) searchFields.get(0).get("value");
            String filelistStr = SerializationUtils.toJsonString(filedList);

            // Cached so the pager listener can rebuild this same filter when the user changes
            // page.
            this.getPageCache().put("filedList", filelistStr);
            this.getPageCache().put("searchfiled", text.get(0));

            QFilter orFilter = new QFilter(filedList.get(0), "like", "%" + text.get(0) + "%");
            for (int i = 1; i < filedList.size(); i++) {
                QFilter filter = new QFilter(filedList.get(i), "like", "%" + text.get(0) + "%");
                orFilter = QFilter.or(orFilter, filter);
            }
            billList.setFilter(idFilter.and(orFilter));
        }
        // The new filter only shows in the list after this refresh.
        billList.refresh();
    }
}
