/*
 * Backs an admin form for the Elasticsearch text index that holds general-ledger voucher
 * descriptions, and for the change-capture task records that keep that index in step. Toolbar
 * presses arrive through itemClick. beforeItemClick first disables the other guarded buttons, and
 * the finally block in itemClick re-enables them, so only one operation is offered at a time.
 * Plain buttons arrive through click and run the search test or clear the log. Every operation
 * reads the organisation list and date range from the form and the selected row of the index grid,
 * then reports through the log grid. A distributed-lock probe on load and page-cache progress
 * values tie the form to long-running initialisation.
 */
package kd.fi.bd.formplugin.cdcservice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.indexing.constant.ExIndexConstant;
import kd.fi.bd.indexing.es.ElasticSearchHelper;
import kd.fi.bd.indexing.integrator.ESTextIndexGLIntegrator;
import kd.fi.bd.indexing.integrator.GLStatisticIntegrator;
import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * 凭证摘要索引服务管理插件界面
 *
 */
public class ESIndexCDCServicePlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener , ProgresssListener {

    private static final Log logger = LogFactory.getLog(ESIndexCDCServicePlugin.class);
    /**
     * Serves as this form's id and as the distributed-lock key, which isBeingUsed and the unlock
     * helpers share.
     */
    private final static String EN_FORMID_ESIndexCDCService = "bd_esindexcdcservice";

    private final static String KEY_INFO_TOOLBAR = "advcontoolbarap1";
    private final static String KEY_DOREFRESHING = "dorefreshing";
    private final static String KEY_REGNEWINDEX = "regnewindex";
    private final static String KEY_CREATEINDEX = "createindex";
    private final static String KEY_CLEARINDEXDATA = "clearindexdata";
    private final static String KEY_INDEXENTITY = "indexentity";
    private final static String KEY_L_SELREGNUM = "selregnum";
    private final static String KEY_L_SELINDEXNAME = "selindexname";
    private final static String KEY_L_SELREGSTATUS = "selregstatus";

    private final static String KEY_MULORG = "mulorg";
    private final static String KEY_DATERANGE = "daterange";

    private final static String KEY_INDEXINIT = "indexinit";
    private final static String KEY_INDEXUNINIT = "indexuninit";
    private final static String KEY_GROUPINIT = "groupinit";
    private final static String KEY_GROUPUNINIT = "groupuninit";

    private final static String KEY_TEXT = "text";
    private final static String KEY_SEARCHTEST = "searchtest";
    private final static String KEY_CLEANALL = "cleanall";
    private final static String KEY_SEARCHENTITY = "searchentity";

    private final static String KEY_PROGRESSBAR = "progressbar";

    private final static String KEY_TASK_TOOLBAR = "advcontoolbarap";
    private final static String KEY_ENTRYENTITY = "entryentity";
    private final static String KEY_REFRESH = "entityrefresh";
    private final static String KEY_ENTITYDELETE = "entitydelete";

    /**
     * Must list the entry fields in the same order as the select list in
     * doRefreshESSyncTaskStatus, because values are copied by column position: column 0 goes to
     * "id", column 10 to "laststatus".
     */
    private final static String[] Table_Header = {"id","tasktype","org","period","lastcomptime","transregdt","instanceid","last_cdc_id","last_max_srcid","last_max_srcentryid","laststatus"};

    /**
     * Page-cache key whose stored value records whether a run is active: start writes "true" under
     * it and stop writes "false".
     */
    private final static String CACHEKEY_STARTPROPGRESS = "false";
    private final static String CACHEKEY_PROGRESS = "progress";

    /**
     * The eight operation buttons that disabledOperation and enableOperation toggle as a group;
     * the refresh items are not among them.
     */
    private final static String[] Button_Disable = {KEY_REGNEWINDEX,KEY_CREATEINDEX,KEY_CLEARINDEXDATA,KEY_ENTITYDELETE,KEY_INDEXINIT,KEY_INDEXUNINIT,KEY_GROUPINIT,KEY_GROUPUNINIT};

    /**
     * One formatter per plugin instance; it stamps every log row with second precision.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Wires three toolbars to itemClick, row selection in the index grid to entryRowClick, the
     * plain buttons to click, and the progress bar to onProgress.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(KEY_INFO_TOOLBAR,KEY_TASK_TOOLBAR,"toolbarap");
        EntryGrid entryGrid = this.getView().getControl(KEY_INDEXENTITY);
        entryGrid.addRowClickListener(this);

        this.addClickListeners(KEY_INDEXINIT,KEY_INDEXUNINIT,KEY_SEARCHTEST,KEY_CLEANALL,"startout");
        ProgressBar progress = this.getView().getControl(KEY_PROGRESSBAR);
        progress.addProgressListener(this);
    }

    /**
     * Dispatches plain button clicks by control key; keys with no case do nothing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key){
            case KEY_SEARCHTEST:
                doESIndexSearchTest();
                break;

            case KEY_CLEANALL:
                doCleanSearchLog();
                break;
                default:break;
        }
    }

    /**
     * Disables every guarded button except the pressed one before the operation runs; the two
     * refresh items skip this so they never lock the form.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        String itemKey = evt.getItemKey();
        if(KEY_REFRESH.equals(itemKey) || KEY_DOREFRESHING.equals(itemKey))
            return;
        disabledOperation(itemKey);
    }

    /**
     * Routes toolbar items to their operations. Any exception is logged and shown as a
     * notification instead of propagating, and the finally block always re-enables the other
     * guarded buttons. For regnewindex the switch re-enables them itself and the finally block
     * repeats it.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        try {
            switch (itemKey) {
                case KEY_DOREFRESHING:
                    doESIndexInfoRefresh();
                    break;

                case KEY_REGNEWINDEX:
                    enableOperation(itemKey);
                    break;

                case KEY_CREATEINDEX:
                    doESIndexCreate();
                    break;

                case KEY_CLEARINDEXDATA:
                    doESIndexClear();
                    break;

                case KEY_REFRESH:
                    doRefreshESSyncTaskStatus();
                    break;

                case KEY_ENTITYDELETE:
                   doDeleteCDCTaskStatus();
                    break;

                case KEY_INDEXINIT:
                    doESIndexInit();
                    break;

                case KEY_INDEXUNINIT:
                    doESIndexUnInit();
                    break;

                case KEY_GROUPINIT:
                    doGroupIndexCreate();
                    break;

                case KEY_GROUPUNINIT:
                    doGroupIndexDelete();
                    break;

                default:
                    break;
            }
        }catch(Exception e){
            // The full stack goes to the log, while the user sees only the message; String.valueOf
            // turns a null message into the text "null".
            logger.error(e.getMessage(), e);
            this.getView().showErrorNotification(String.valueOf(e.getMessage()));
        }finally {
            enableOperation(itemKey);
        }
    }

    /**
     * Runs the typed text against the selected index, filtered by the chosen organisations and
     * periods. It collects the first column of each hit as a record id, then loads those ids from
     * bd_regtextinfo into the search grid.
     */
    protected void doESIndexSearchTest(){
        Collection<Long> periodIds = getPeriodIds();
        Collection<Long> orgs = getOrgIds();
        String text = (String) getModel().getValue(KEY_TEXT);
        List<Object> queryResult = new ArrayList<>(50);
        // The numbers 50 and 1 are passed through to the index query, and each returned row is
        // handed to the callback, which reads its column 0 as a long id.
        ESTextIndexGLIntegrator.getInstance().queryESGLVoucherIndex(
                getCurrentSelectedIndexName(),text, orgs, periodIds, 50,1,v->{
                    queryResult.add(IDataValueUtil.getLong(v, 0));
                });
        IDataModel model = this.getModel();
        model.beginInit();
        // Old results are removed before filling, so each search replaces the grid rather than
        // appending to it.
        model.deleteEntryData(KEY_SEARCHENTITY);
        model.clearNoDataRow();

        // The grid shows only ids that also exist in bd_regtextinfo, and rows come back sorted by
        // id, not in the order the index returned them.
        QFilter[] qFilters = {new QFilter("id", "in", queryResult)};
        try (DataSet bd_regtextinfo = QueryServiceHelper.queryDataSet(
                "kd.fi.bd.formplugin.cdcservice.ESIndexCDCServicePlugin.doESIndexSearchTest"
                ,"bd_regtextinfo", "id, orgid, period, regtext",
                qFilters, "id")) {
            // Each row becomes one entry row, with columns 0 to 3 copied to textid, orgid,
            // periodid and textvalue.
            for(Row row :bd_regtextinfo) {
                int rowIndex = model.createNewEntryRow(KEY_SEARCHENTITY);
                model.setValue("textid", row.get(0), rowIndex);
                model.setValue("orgid", row.get(1), rowIndex);
                model.setValue("periodid", row.get(2), rowIndex);
                model.setValue("textvalue", row.get(3), rowIndex);
            }
        }

        model.endInit();
        this.getView().updateView(KEY_SEARCHENTITY);
    }

    /**
     * Empties the log grid and pushes the change to the client.
     */
    private void doCleanSearchLog(){
        IDataModel model = this.getModel();
        model.beginInit();
        model.deleteEntryData("logentity");
        model.endInit();
        this.getView().updateView("logentity");
    }

    /**
     * Appends one timestamped row to the log grid. It then focuses that row so the newest message
     * is brought into view.
     */
    private void createLog(String date,String message){
        IDataModel model = this.getModel();
        model.beginInit();
        int newEntryRow = model.createNewEntryRow("logentity");
        model.setValue("logtime",date,newEntryRow);
        model.setValue("loginfo",message,newEntryRow);
        model.endInit();
        this.getView().updateView("logentity");

        EntryGrid logentity = this.getView().getControl("logentity");
        logentity.focusCell(newEntryRow,"logtime");
    }

    /**
     * Builds org/period dimension groups from vouchers using the page's org and period filters;
     * empty selections arrive as null (see getPageInputOrgPeriodFilterValues).
     */
    private void doGroupIndexCreate(){
        createLog(sdf.format(new Date()),"The group index initialization method starts to execute ...");

        Collection<Long>[] orgPeriods = getPageInputOrgPeriodFilterValues();
        //形成组
        GLStatisticIntegrator.initOrgPeriodDimGroupFromGLVoucher(orgPeriods[0], orgPeriods[1]);

        createLog(sdf.format(new Date()),"The group index initialization method is completed !");
    }

    /**
     * Removes the org/period dimension groups for the same page filters that doGroupIndexCreate
     * uses.
     */
    private void doGroupIndexDelete(){
        createLog(sdf.format(new Date()),"The group index uninit method starts to execute ...");

        Collection<Long>[] orgPeriods = getPageInputOrgPeriodFilterValues();
        //删除组
        GLStatisticIntegrator.deleteOrgPeriodDimGroup(orgPeriods[0], orgPeriods[1]);

        createLog(sdf.format(new Date()),"The group index uninit method is completed !");
    }

    /**
     * Mirrors the clicked index-grid row into three labels so later operations show which index is
     * targeted; clicks in other grids are ignored.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);

        EntryGrid source = (EntryGrid)evt.getSource();
        String key = source.getKey();
        int row = evt.getRow();
        if(KEY_INDEXENTITY.equals(key)){
            // Fetches just the clicked row as a one-element array.
            DynamicObject[] entryEntity = this.getModel().getEntryEntity(KEY_INDEXENTITY, row, row+1);
            String esindexname = ((String) entryEntity[0].get("esindexname"));
            // String.valueOf renders the boolean status as "true" or "false" and a missing value
            // as "null".
            String regstatus = String.valueOf(entryEntity[0].get("regstatus"));
            String regnum = String.valueOf(entryEntity[0].get("regnum"));
            ((Label)this.getView().getControl(KEY_L_SELINDEXNAME)).setText(esindexname);
            ((Label)this.getView().getControl(KEY_L_SELREGSTATUS)).setText(regstatus);
            ((Label)this.getView().getControl(KEY_L_SELREGNUM)).setText(regnum);
            this.getView().updateView("flexpanelap1");
        }
    }

    /**
     * Rebuilds the index grid from the system-configured index list. For each index it records
     * whether a registration number exists, what that number is, whether the index exists on the
     * server, and its connection text.
     */
    private void doESIndexInfoRefresh(){
        this.createLog(sdf.format(new Date()),"ES index base info refreshing ...");

        IDataModel model = this.getModel();
        model.beginInit();
        model.deleteEntryData(KEY_INDEXENTITY);
        // Returns a map from index name to connection information; the empty argument is passed
        // through unchanged.
        Map<String, String> indexList = ElasticSearchHelper.getSystemConfiguredESIndex("");
        for(Map.Entry<String,String> entry :indexList.entrySet()){
            int rowIndex = model.createNewEntryRow(KEY_INDEXENTITY);
            String esindexName = entry.getKey();
            Integer esIndexRegNum = ESTextIndexGLIntegrator.getInstance().getRegisterESIndexSeqNum(esindexName);
            model.setValue("esindexname",esindexName,rowIndex);
            // A non-null sequence number means registered, so regstatus is true exactly when
            // regnum has a value.
            model.setValue("regstatus",esIndexRegNum!=null,rowIndex);
            model.setValue("regnum",esIndexRegNum,rowIndex);
            boolean indexExist;
            // A failed existence check counts as "not existing", so one unreachable index does not
            // abort the refresh of the others.
            try {
                indexExist = ElasticSearchHelper.isIndexExist(entry.getKey());
            }catch (Exception ex){
                indexExist = false;
            }
            model.setValue("isexisted",indexExist,rowIndex);
            model.setValue("connectinfo",entry.getValue(),rowIndex);
        }
        model.endInit();
        this.getView().updateView(KEY_INDEXENTITY);
        this.createLog(sdf.format(new Date()),"ES index base info was refreshed !!!");
    }

    /**
     * Returns a two-slot array: slot 0 holds the selected organisation ids and slot 1 the period
     * ids overlapping the date range. Any slot that comes out empty is replaced by null.
     */
    protected Collection<Long>[] getPageInputOrgPeriodFilterValues(){
        DateRangeEdit control = this.getView().getControl(KEY_DATERANGE);
        Date datestart = ((Date) this.getModel().getValue(control.getStartDateFieldKey()));
        Date dateend = ((Date) this.getModel().getValue(control.getEndDateFieldKey()));
        //Selected Accounting Entity
        Collection<Long>[] result = new Collection[2];
        // Each multi-select row carries the organisation under fbasedataid; its primary key is
        // cast directly to Long.
        result[0] = ((DynamicObjectCollection) this.getModel().getValue(KEY_MULORG)).stream().map(x -> ((Long) x.getDynamicObject("fbasedataid").getPkValue())).collect(Collectors.toList());
        result[1] = convertDateRangeToPeriodIds(datestart, dateend);
        // Only empty collections are nulled. With no organisation chosen, for example, result[0]
        // becomes null while a non-empty period set stays as is.
        for(int i=0;i<result.length;i++){
            if(result[i] == null || !result[i].isEmpty())
                continue;
            result[i]=null;
        }
        return result;
    }

    /**
     * Registers the selected index under the "fi" scope without loading any data into it.
     */
    protected void doESIndexCreate(){
        this.createLog(sdf.format(new Date()),"The index create method starts to execute ...");
        // Requires a selected index row; with several rows selected, the first wins.
        ESTextIndexGLIntegrator.getInstance().registerGLVoucherDescriptionESIndex("fi", getCurrentSelectedIndexName());
        this.createLog(sdf.format(new Date()),"The index create method is completed !");
    }

    /**
     * Resets progress, registers the selected index and starts the voucher-text load task for the
     * page filters. On failure it clears progress, logs the failure and rethrows wrapped, so
     * itemClick shows the error.
     */
    protected void doESIndexInit(){
        this.createLog(sdf.format(new Date()),"The es index initialization method starts to execute ...");

        //获取界面信息
        Collection<Long>[] orgPeriods = getPageInputOrgPeriodFilterValues();
        // start must run before the task so the page cache holds a numeric progress value before
        // onProgress polls it.
        try {
            start();
            doInitializeESIndexData(getCurrentSelectedIndexName(), orgPeriods[0], orgPeriods[1]);
        } catch (Exception e) {
            stop();
            this.createLog(sdf.format(new Date()),"The es index initialization method failed !");
            throw new RuntimeException(e);
        }
        this.createLog(sdf.format(new Date()),"The es index initialization method is completed !");
    }

    /**
     * Removes the stored registration text for the page's org and period filters; null slots are
     * passed through as they are.
     */
    protected void doESIndexUnInit(){
        this.createLog(sdf.format(new Date()),"The es index uninit method starts to execute ...");

        //获取界面信息
        Collection<Long>[] orgPeriods = getPageInputOrgPeriodFilterValues();
        ESTextIndexGLIntegrator.deleteRegText(orgPeriods[0],orgPeriods[1]);

        this.createLog(sdf.format(new Date()),"The es index uninit method is completed !");
    }

    /**
     * Selects periods that overlap the range: a period qualifies when it begins on or before
     * endDate and ends on or after startDate. A range of 15 March to 10 April therefore picks both
     * the March and April periods.
     */
    private Collection<Long> convertDateRangeToPeriodIds(Date startDate, Date endDate){
        QFilterBuilder builder1 = new QFilterBuilder();
        builder1.add("begindate", "<=", endDate).add("enddate", ">=", startDate);

        // Keys are converted through their string form to Long and gathered into a set, which
        // removes duplicates.
        return ((Collection<Object>) QueryServiceHelper.queryPrimaryKeys(
                "bd_period", builder1.toArray(new QFilter[0]), null, -1))
                .stream().map(x -> (Long.valueOf(x.toString()))).collect(Collectors.toSet());
    }

    /**
     * registerGLVoucherDescriptionESIndex returns the index number, which is passed to the task
     * start together with this page's id. The 0 is the same task type that
     * doRefreshESSyncTaskStatus filters on, so tasks started here show up in that grid.
     */
    private void doInitializeESIndexData(String esIndexName, Collection<Long> orgIds, Collection<Long> periodIds) throws Exception{
        int esIndex = ESTextIndexGLIntegrator.getInstance().registerGLVoucherDescriptionESIndex("fi", esIndexName);
        ESTextIndexGLIntegrator.getInstance().startGLVoucherTextProcessTask(0, getView().getPageId(), esIndex, orgIds, periodIds);
        System.out.printf("doInitializeESIndexData Completed! index=%s, orgs=%s, period=%s%n", esIndexName, orgIds, periodIds);
    }

    /**
     * Reloads the task grid with every bd_cdc_taskstatus record of task type 0, newest completion
     * first, then by organisation and period.
     */
    protected void doRefreshESSyncTaskStatus(){
        this.createLog(sdf.format(new Date()),"The method of Refresh the ES synchronization task state starts to execute ...");
        IDataModel model = this.getModel();
        model.beginInit();
        model.deleteEntryData(KEY_ENTRYENTITY);

        //获取任务
        QFilterBuilder filterBuilder = new QFilterBuilder().addEqual("tasktype", 0);
        model.clearNoDataRow();
        // The select list order here must match Table_Header, since the loop below copies by
        // index.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "kd.fi.bd.formplugin.cdcservice.ESIndexCDCServicePlugin.doRefreshESSyncTaskStatus",
                "bd_cdc_taskstatus", "id,tasktype,org,period,lastcomptime,transregdt,instanceid,last_cdc_id,last_max_srcid,last_max_srcentryid,laststatus",
                filterBuilder.toArray(new QFilter[0]), "lastcomptime desc, org, period")) {
            if(dataSet != null){
                while (dataSet.hasNext()){
                    Row dataRow = dataSet.next();
                    int rowIndex = model.createNewEntryRow(KEY_ENTRYENTITY);
                    int i = 0;
                    // The counter i walks the row's columns alongside the header names: the first
                    // header gets column 0, the second column 1, and so on.
                    for(String headerName :Table_Header) {
                        model.setValue(headerName,dataRow.get(i++),rowIndex);
                    }
                }
            }
        }

        model.endInit();
        this.getView().updateView(KEY_ENTRYENTITY);
        this.createLog(sdf.format(new Date()),"The method of Refresh the ES synchronization task state is completed !");
    }

    /**
     * Returns the esindexname of the first selected row in the index grid; the method needs at
     * least one row to be selected.
     */
    private String getCurrentSelectedIndexName(){
        EntryGrid indexEntity = this.getView().getControl(KEY_INDEXENTITY);
        int[] selectRows = indexEntity.getSelectRows();
        DynamicObjectCollection indexentity = this.getModel().getEntryEntity(KEY_INDEXENTITY);
        DynamicObject dynamicObject = indexentity.get(selectRows[0]);
        return (String)dynamicObject.get("esindexname");
    }

    /**
     * Adds the selected index to the system-property registry under "fi" only when it is not
     * already registered there.
     */
    protected void doESIndexCheck(){
        String indexName = getCurrentSelectedIndexName();
        if(!ExIndexConstant.isESIndexRegisteredOnSystemProperty(indexName))
            ExIndexConstant.registerESIndexOnSystemProperty("fi", indexName);
    }

    /**
     * Removes all data from the selected index by calling clearESIndexAllData.
     */
    protected void doESIndexClear(){
        ESTextIndexGLIntegrator.getInstance().clearESIndexAllData(getCurrentSelectedIndexName());
    }

    /**
     * Deletes the task-status records behind the selected task-grid rows by id, then reloads the
     * grid so it reflects the deletion.
     */
    private void doDeleteCDCTaskStatus(){
        this.createLog(sdf.format(new Date()),"The method of delete the ES synchronization task state starts to execute ...");
        EntryGrid control = this.getView().getControl(KEY_ENTRYENTITY);
        int[] selectRows = control.getSelectRows();
        IDataModel model = this.getModel();
        Long[] idS = new Long[selectRows.length];
        // Ids are read from the model row at each selected index and converted to Long.
        for(int i=0;i<selectRows.length; i++) {
            idS[i] = IDataValueUtil.getLong(model.getEntryRowEntity(KEY_ENTRYENTITY,selectRows[i]).get("id"));
        }
        QFilterBuilder filterBuilder = new QFilterBuilder();
        filterBuilder.addIn("id",idS);
        BusinessDataWriter.delete("bd_cdc_taskstatus",filterBuilder.toArray(new QFilter[0]));

        // The reload runs inside this method, so the grid is refreshed before the completion
        // message is logged.
        doRefreshESSyncTaskStatus();
        this.createLog(sdf.format(new Date()),"The method of delete the ES synchronization task state is completed !");
    }

    /**
     * After data binding, if another session holds this form's lock, the method opens bd_eics_form
     * as a modal and disables every guarded button.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // isBeingUsed only probes the lock; it does not keep it held by this session.
        if(isBeingUsed()){
            FormShowParameter showParameter = new FormShowParameter();
            //加载前置表单
            showParameter.setFormId("bd_eics_form");
            //打开 Modal
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> customParams = new HashMap<>();
            // The modal receives today's date as the start time together with the current period
            // and organisation selections.
            customParams.put("starttime", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            customParams.put("periodIds", getPeriodIds());
            customParams.put("orgIds", getOrgIds());
            showParameter.setCustomParams(customParams);
            // An empty key matches no button, so all eight guarded buttons are disabled.
            disabledOperation("");

            this.getView().showForm(showParameter);
        }
    }

    /**
     * Fills both grids when a new form is created: first the configured indexes, then the type-0
     * task states.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 加载系统配置的Index Name
        doESIndexInfoRefresh();
        // 加载同步任务的状态
        doRefreshESSyncTaskStatus();

    }

    /**
     * Runs when the progress bar polls. It reads the percentage from the page cache under
     * "progress" and the caption under "text".
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Integer.parseInt needs a numeric string here; start stores "0" under this key.
        int progress = Integer.parseInt(getPageCache().get("progress"));
        progressEvent.setProgress(progress);

        String text = getPageCache().get(KEY_TEXT);
        progressEvent.setText(text);
    }
    /**
     * Resets the progress bar to 0, flags the run as started in the page cache, and writes "task
     * start" into processinfo.
     */
    private void start(){
        ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
        progressBar.setPercent(0,"start execute...");
        // The progress goes under "progress", the key onProgress reads.
        getPageCache().put(CACHEKEY_STARTPROPGRESS,"true");
        getPageCache().put(CACHEKEY_PROGRESS,"0");
        this.getModel().setValue("processinfo","task start");
    }

    /**
     * Converts the page's date range into the ids of overlapping periods; an empty match stays an
     * empty set rather than null.
     */
    private Collection<Long> getPeriodIds() {
        DateRangeEdit control = this.getView().getControl(KEY_DATERANGE);
        Date datestart = ((Date) this.getModel().getValue(control.getStartDateFieldKey()));
        Date dateend = ((Date) this.getModel().getValue(control.getEndDateFieldKey()));
        return convertDateRangeToPeriodIds(datestart,dateend);
    }

    /**
     * 获取选择的组织信息
     * @return
     */
    private Collection<Long> getOrgIds() {
        // Unlike slot 0 of getPageInputOrgPeriodFilterValues, this returns an empty list rather
        // than null when no organisation is chosen.
        DynamicObjectCollection mulorg = (DynamicObjectCollection)this.getModel().getValue(KEY_MULORG);
        Collection<Long> orgs = new LinkedList<>();
        for(DynamicObject row :mulorg) {
            orgs.add((Long)row.getDynamicObject("fbasedataid").getPkValue());
        }
        return orgs;
    }

    /**
     * Clears the started flag and the progress value, then re-enables all guarded buttons.
     */
    private void stop(){
        getPageCache().put(CACHEKEY_STARTPROPGRESS,"false");
        getPageCache().put(CACHEKEY_PROGRESS,"");
        enableOperation("");
    }

    /**
     * Disables every guarded button except current. Each one also receives the metadata entry "vi"
     * = "0" so the client hides it as well.
     */
    private void disabledOperation(String current){
        HashMap<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("vi", "0");
        for(String button:Button_Disable){
            // The pressed button is skipped, so it stays enabled while its operation runs.
            if(current.equals(button))
                continue;
            this.getView().setEnable(false, new String[]{button});
            this.getView().updateControlMetadata(button, fieldMap);
        }
    }

    /**
     * Mirror of disabledOperation: it enables the buttons and sends "vi" = "1". The current button
     * is skipped and keeps its existing state.
     */
    private void enableOperation(String current){
        HashMap<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("vi", "1");
        for(String button:Button_Disable){
            if(current.equals(button))
                continue;
            this.getView().setEnable(true, new String[]{button});
            this.getView().updateControlMetadata(button, fieldMap);
        }
    }

    /**
     * Probes the distributed lock keyed by this form id. It returns true when the lock cannot be
     * taken; when it can, it releases it at once and returns false.
     */
    private boolean isBeingUsed(){
        //检查锁定状态
        try (DLock lock = DLock.create(EN_FORMID_ESIndexCDCService).fastMode()
        ) {
            // Failing to acquire means another holder has it, which is reported as "in use".
            if (!lock.tryLock()) { //已被占用
                return true;
            }else{
                // The lock is released right after a successful try, so this probe never holds it.
                lock.unlock();
                return false;
            }
        }
    }

    /**
     * Resets progress through start and logs that the form is waiting on its lock; it takes no
     * lock itself.
     */
    private void doWaitForUnLock(){
        start();
        logger.info("Waiting Unlock "+EN_FORMID_ESIndexCDCService);
    }

    /**
     * Calls unlock on a fresh lock handle for this form id, logs the forced unlock and re-enables
     * all guarded buttons.
     */
    private void doForcibleUnlocking(){
        try (DLock lock = DLock.create(EN_FORMID_ESIndexCDCService).fastMode()
        ) {
            // The handle is closed by try-with-resources right after the unlock call.
            lock.unlock();
        }
        logger.info("Force Unlock "+EN_FORMID_ESIndexCDCService);
        enableOperation("");
    }
}
