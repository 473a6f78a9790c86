// Stand-in of the host platform (kd.bos.*): the view of an open form: its plug-ins, model, page cache, show parameter and controls; fires the form's events; records what it showed.
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.flex.AbstractFlexBasedataService;
import kd.bos.form.flex.event.FlexControlMetaEvent;
import kd.bos.form.flex.event.GridFlexBindDataEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.Registration;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationRunner;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.store.EntityStore;

/**
 * Opened by {@link FormRunner}. A test drives it with the fire... methods (item clicks, clicks, confirmations, tree,
 * search, tab, progress, entry row, F7, flex and import events), with {@code getModel().setValue(...)} (which fires
 * propertyChanged) and {@link #invokeOperation(String)}, and reads what the form did through the record getters
 * (notifications, messages, confirmations, forms shown, enabled/visible fields, returned data, closed).
 */
public class BaseView implements IFormView {

    /** The custom parameter that gives a new bill of grouped base data its group (the list's selected tree node). */
    public static final String GROUP = "group";
    /** The custom parameter that gives new data opened from a list the list's org. */
    public static final String LIST_ORG = "listorg";

    /** A notification or message the form showed: its kind (success, tip, error, message, errmessage), text and detail. */
    public static class Shown {

        private final String kind;
        private final String message;
        private final String detail;

        public Shown(String kind, String message, String detail) {
            this.kind = kind;
            this.message = message;
            this.detail = detail;
        }

        public String getKind() {
            return kind;
        }

        public String getMessage() {
            return message;
        }

        public String getDetail() {
            return detail;
        }

        @Override
        public String toString() {
            return kind + ": " + message + (detail == null ? "" : " (" + detail + ")");
        }
    }

    /** A confirmation box the form showed. */
    public static class Confirm {

        private final String message;
        private final MessageBoxOptions options;
        private final ConfirmTypes confirmTypes;
        private final ConfirmCallBackListener listener;

        public Confirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener) {
            this.message = message;
            this.options = options;
            this.confirmTypes = confirmTypes;
            this.listener = listener;
        }

        public String getMessage() {
            return message;
        }

        public MessageBoxOptions getOptions() {
            return options;
        }

        public ConfirmTypes getConfirmTypes() {
            return confirmTypes;
        }

        public String getCallBackId() {
            return listener == null ? null : listener.getCallBackId();
        }

        public ConfirmCallBackListener getListener() {
            return listener;
        }

        @Override
        public String toString() {
            return "confirm " + getCallBackId() + ": " + message;
        }
    }

    private class PageCache implements IPageCache {

        @Override
        public String get(String key) {
            return pageCache.get(key);
        }

        @Override
        public void put(String key, String value) {
            pageCache.put(key, value);
        }

        @Override
        public void remove(String key) {
            pageCache.remove(key);
        }

        @Override
        public void putBigObject(String key, String value) {
            pageCache.put(key, value);
        }

        @Override
        public String getBigObject(String key) {
            return pageCache.get(key);
        }

        @Override
        public void saveChanges() {
            // the cache lives in memory
        }
    }

    private class ClientViewProxy implements IClientViewProxy {

        @Override
        public void addAction(String actionName, Object param) {
            clientActions.add(Collections.singletonMap(actionName, param));
        }

        @Override
        public void preInvokeControlMethod(String key, String methodName, Map<String, Object> args) {
            Map<String, Object> action = new LinkedHashMap<>();
            action.put("key", key);
            action.put("methodName", methodName);
            action.put("args", args);
            clientActions.add(action);
        }
    }

    private class ModelEvents implements AbstractFormDataModel.Listener {

        @Override
        public void afterCreateNewData(EventObject e) {
            for (AbstractFormPlugin p : plugins()) {
                p.afterCreateNewData(e);
            }
        }

        @Override
        public void beforePropertyChanged(PropertyChangedArgs e) {
            for (AbstractFormPlugin p : plugins()) {
                p.beforePropertyChanged(e);
            }
        }

        @Override
        public void propertyChanged(PropertyChangedArgs e) {
            for (AbstractFormPlugin p : plugins()) {
                p.propertyChanged(e);
            }
        }

        @Override
        public void afterDeleteRow(AfterDeleteRowEventArgs e) {
            for (AbstractFormPlugin p : plugins()) {
                p.afterDeleteRow(e);
            }
        }
    }

    private final FormShowParameter formShowParameter;
    private final String formId;
    private final String entityId;
    private final FormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Control> requestControls = new LinkedHashMap<>();
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private final PageCache pageCacheService = new PageCache();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private IFormView parentView;
    private OperationStatus status;

    private final List<Shown> notifications = new ArrayList<>();
    private final List<Shown> messages = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<BaseView> shownViews = new ArrayList<>();
    private final List<OperationResult> shownOperationResults = new ArrayList<>();
    private final Map<String, OperationResult> operationResults = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final List<Map<String, Object>> clientActions = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private boolean loading;

    public BaseView(FormShowParameter formShowParameter, String formId, String entityId) {
        this.formShowParameter = formShowParameter;
        this.formId = formId;
        this.entityId = entityId;
        this.status = formShowParameter.getStatus();
        this.model = new FormDataModel(EntityMetadataCache.getDataEntityType(entityId), formShowParameter.getPageId());
        this.model.addListener(new ModelEvents());
    }

    // ---- set-up (FormRunner)

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    protected List<AbstractFormPlugin> plugins() {
        return new ArrayList<>(plugins);
    }

    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public String getFormId() {
        return formId;
    }

    /** Fires the opening events in the host's order: initialize, registerListener, getEntityType, afterCreateNewData or afterLoadData, beforeBindData, afterBindData. */
    public void open() {
        for (AbstractFormPlugin p : plugins()) {
            p.initialize();
        }
        request();
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(model.getDataEntityType());
        for (AbstractFormPlugin p : plugins()) {
            p.getEntityType(typeArgs);
        }
        if (typeArgs.getNewEntityType() != null) {
            model.setDataEntityType(typeArgs.getNewEntityType());
        }
        Object pk = formShowParameter instanceof BaseShowParameter ? ((BaseShowParameter) formShowParameter).getPkId() : null;
        if (pk != null && status != OperationStatus.ADDNEW) {
            if (EntityStore.find(entityId, pk) == null) {
                // the host does not open a bill whose data is gone
                showErrMessage("数据不存在或已被删除。", entityId + " " + pk);
                closed = true;
                return;
            }
            loadData(pk);
        } else {
            DynamicObject data = new DynamicObject(model.getDataEntityType());
            // new data of grouped base data starts in the group it was created from
            if (formShowParameter.getCustomParam(GROUP) != null
                    && model.getDataEntityType().getProperties().get(GROUP) instanceof BasedataProp) {
                data.set(GROUP, formShowParameter.getCustomParam(GROUP));
            }
            // as in the host, new base data opened from a list takes the list's org as its create and use org
            if (formShowParameter.getCustomParam(LIST_ORG) != null && model.getDataEntityType() instanceof BasedataEntityType) {
                DynamicObject org = EntityStore.load("bos_org", formShowParameter.getCustomParam(LIST_ORG));
                data.set("createorg", org);
                data.set("useorg", org);
            }
            model.createNewData(data);
        }
        bindData();
    }

    /**
     * A request from the client: as in the host, the plug-ins register their listeners anew; controls that plug-ins
     * supply (onGetControl) are made anew for it, the form's kept controls take a listener once.
     */
    protected void request() {
        requestControls.clear();
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins()) {
            p.registerListener(e);
        }
    }

    private void loadData(Object pk) {
        model.loadData(EntityStore.load(entityId, pk));
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins()) {
            p.afterLoadData(e);
        }
    }

    protected void bindData() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins()) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins()) {
            p.afterBindData(e);
        }
    }

    // ---- IFormView

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCacheService;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IPageCache.class) {
            return (T) pageCacheService;
        }
        if (serviceClass == IClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        return null;
    }

    /**
     * A registered control; else one a plug-in supplies in onGetControl; else, for a field or entry the model knows,
     * its edit control (BasedataEdit, FieldEdit or EntryGrid); else null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.getOrDefault(key, requestControls.get(key));
        if (control != null) {
            return (T) control;
        }
        OnGetControlArgs args = new OnGetControlArgs(this, key);
        for (AbstractFormPlugin p : plugins()) {
            p.onGetControl(args);
        }
        if (args.getControl() != null) {
            args.getControl().setView(this);
            requestControls.put(key, args.getControl());
            return (T) args.getControl();
        }
        control = fieldControl(key);
        if (control != null) {
            addControl(control);
        }
        return (T) control;
    }

    private Control fieldControl(String key) {
        MainEntityType type = model.getDataEntityType();
        IDataEntityProperty prop = type.getProperties().get(key);
        if (prop instanceof DynamicCollectionProperty) {
            Control grid = new EntryGrid();
            grid.setKey(key);
            return grid;
        }
        if (prop == null) {
            prop = type.getAllFields().get(key);
        }
        if (prop == null) {
            return null;
        }
        FieldEdit edit = prop instanceof BasedataProp ? new BasedataEdit() : new FieldEdit();
        edit.setKey(key);
        return edit;
    }

    /** The control of a key, or a plain button made for it when the form has none (so clicks on it can be heard). */
    public Control getControlOrButton(String key) {
        Control control = getControl(key);
        if (control == null) {
            control = new Button();
            control.setKey(key);
            addControl(control);
        }
        return control;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(row < 0 ? key : key + "#" + row, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public void updateView() {
        updatedKeys.add("");
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    @Override
    public void updateView(String key, int row) {
        updatedKeys.add(key + "#" + row);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(metadata);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        // as in the host, the parameters cross to the new page as JSON: lists arrive as JSON arrays (ids stay long), beans as JSON objects
        parameter.getCustomParams().replaceAll((k, v) -> v instanceof java.util.Collection ? asJsonArray((java.util.Collection<?>) v) : v);
        shownForms.add(parameter);
        shownViews.add(FormRunner.show(this, parameter));
    }

    private static com.alibaba.fastjson.JSONArray asJsonArray(java.util.Collection<?> values) {
        com.alibaba.fastjson.JSONArray array = new com.alibaba.fastjson.JSONArray();
        for (Object v : values) {
            array.add(v == null || v instanceof Number || v instanceof String || v instanceof Boolean ? v : com.alibaba.fastjson.JSON.toJSON(v));
        }
        return array;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** Fires beforeClosed; unless a plug-in cancels, closes and tells the parent's CloseCallBack. */
    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins()) {
            p.beforeClosed(e);
        }
        if (e.isCancel() || closed) {
            return;
        }
        closed = true;
        SessionManager.getCurrent().remove(getPageId());
        if (parentView instanceof BaseView) {
            ((BaseView) parentView).childClosed(this);
        }
    }

    private void childClosed(BaseView child) {
        CloseCallBack callBack = child.getFormShowParameter().getCloseCallBack();
        if (callBack != null && callBack.getPlugin() != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), child.getReturnedData()));
        }
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(new Shown("success", message, null));
    }

    @Override
    public void showSuccessNotification(String message, Integer duration) {
        showSuccessNotification(message);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(new Shown("tip", message, null));
    }

    @Override
    public void showTipNotification(String message, Integer duration) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(new Shown("error", message, null));
    }

    @Override
    public void showMessage(String message) {
        messages.add(new Shown("message", message, null));
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(new Shown("message", message, detail));
    }

    @Override
    public void showErrMessage(String message, String detail) {
        messages.add(new Shown("errmessage", message, detail));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, options, ConfirmTypes.Default, listener));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions) {
        confirms.add(new Confirm(message, options, confirmTypes, listener));
    }

    @Override
    public void showOperationResult(OperationResult result) {
        shownOperationResults.add(result);
    }

    @Override
    public void showLoading(LocaleString text) {
        loading = true;
    }

    @Override
    public void hideLoading() {
        loading = false;
    }

    @Override
    public void sendFormAction(IFormView view) {
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("sendFormAction", view.getPageId());
        clientActions.add(action);
    }

    // ---- operations

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    /**
     * Runs a form operation: beforeDoOperation (a plug-in may cancel: the result is then unsuccessful and the operation
     * ends there, with no afterDoOperation), the operation (refresh, close, or the entity's registered operation on the
     * form's data), afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = "save".equals(operateKey) ? new Save(operateKey, option) : new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, operationSelection());
        for (AbstractFormPlugin p : plugins()) {
            p.beforeDoOperation(before);
        }
        OperationResult result;
        if (before.isCancel()) {
            result = new OperationResult();
            result.setSuccess(false);
            operationResults.put(operateKey, result);
            return result;
        }
        result = doOperation(operate);
        operationResults.put(operateKey, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin p : plugins()) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** The rows an operation works on (a list's selection; none for a form). */
    protected ListSelectedRowCollection operationSelection() {
        return null;
    }

    /** Whether the registration gives the entity an operation with this key. */
    protected boolean isEntityOperation(String operateKey) {
        return !"none".equals(Registration.operationType(entityId, operateKey))
                || !Registration.operationPlugins(entityId, operateKey).isEmpty()
                || !Registration.operationValidators(entityId, operateKey).isEmpty()
                || Registration.operationService(entityId, operateKey) != null;
    }

    protected OperationResult doOperation(FormOperate operate) {
        String key = operate.getOperateKey();
        OperationResult result = new OperationResult();
        if ("refresh".equals(key)) {
            Object pk = model.getPKValue();
            if (pk != null && EntityStore.find(entityId, pk) != null) {
                loadData(pk);
                bindData();
            }
        } else if ("close".equals(key)) {
            close();
        } else if (isEntityOperation(key)) {
            result = OperationRunner.execute(key, entityId, new DynamicObject[] {model.getDataEntity()}, operate.getOption());
            if (result.isSuccess() && "save".equals(Registration.operationType(entityId, key))) {
                model.setDataChanged(false);
                status = OperationStatus.EDIT;
            }
        }
        return result;
    }

    // ---- the user's events

    protected EventObject event() {
        return new EventObject(this);
    }

    /** A click on a toolbar item: beforeItemClick, then (unless cancelled) itemClick, to all plug-ins. */
    public boolean fireItemClick(String toolbarKey, String itemKey) {
        Control toolbar = getControlOrButton(toolbarKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey);
        for (AbstractFormPlugin p : plugins()) {
            p.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent e = new ItemClickEvent(toolbar, itemKey);
        for (AbstractFormPlugin p : plugins()) {
            p.itemClick(e);
        }
        return true;
    }

    /** A click on an item of the main toolbar (tbmain). */
    public boolean fireItemClick(String itemKey) {
        return fireItemClick("tbmain", itemKey);
    }

    /** A click on a control: beforeClick, then (unless cancelled) click, to the control's click listeners. */
    public boolean fireClick(String key) {
        request();
        Control control = getControlOrButton(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        List<ClickListener> listeners = new ArrayList<>(control.getClickListeners());
        for (ClickListener l : listeners) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        EventObject e = new EventObject(control);
        for (ClickListener l : listeners) {
            l.click(e);
        }
        return true;
    }

    /** The answer to a confirmation box: to the plug-in of its listener, or to all plug-ins. */
    public void fireConfirm(String callBackId, MessageBoxResult result) {
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result);
        IConfirmCallBack target = null;
        for (int i = confirms.size() - 1; i >= 0; i--) {
            Confirm c = confirms.get(i);
            if (callBackId.equals(c.getCallBackId())) {
                target = c.getListener().getPlugin();
                break;
            }
        }
        if (target != null) {
            target.confirmCallBack(e);
        } else {
            for (AbstractFormPlugin p : plugins()) {
                p.confirmCallBack(e);
            }
        }
    }

    /** A form shown with this action id closed with this data (as if it had): to the CloseCallBack's plug-in, or to all plug-ins. */
    public void fireClosedCallBack(String actionId, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, data);
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            CloseCallBack cb = shownForms.get(i).getCloseCallBack();
            if (cb != null && actionId.equals(cb.getActionId()) && cb.getPlugin() != null) {
                cb.getPlugin().closedCallBack(e);
                return;
            }
        }
        for (AbstractFormPlugin p : plugins()) {
            p.closedCallBack(e);
        }
    }

    /** The selection list (F7) of a base-data field is about to open: to the field's listeners; returns the event. */
    public BeforeF7SelectEvent fireBeforeF7Select(String fieldKey, int row) {
        request();
        Control control = getControl(fieldKey);
        IDataEntityProperty prop = model.getDataEntityType().getAllFields().get(fieldKey);
        String baseEntity = prop instanceof BasedataProp && ((BasedataProp) prop).getBaseEntityId() != null
                ? ((BasedataProp) prop).getBaseEntityId() : fieldKey;
        ListShowParameter list = ShowFormHelper.createShowListForm(baseEntity, false);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(control, prop, row, list);
        if (control instanceof BasedataEdit) {
            for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) control).getBeforeF7SelectListeners())) {
                l.beforeF7Select(e);
            }
        }
        return e;
    }

    public BeforeF7SelectEvent fireBeforeF7Select(String fieldKey) {
        return fireBeforeF7Select(fieldKey, -1);
    }

    /** A click on a tree node: to the tree's click listeners. */
    public void fireTreeNodeClick(String treeKey, String parentId, String nodeId) {
        request();
        TreeView tree = getControl(treeKey);
        tree.treeNodeClick(parentId, nodeId);
    }

    /** A tree node checked or unchecked: the tree's state (its checked nodes), then the tree's check listeners. */
    public void fireTreeNodeCheck(String treeKey, String parentId, String nodeId, boolean checked) {
        request();
        TreeView tree = getControl(treeKey);
        if (checked) {
            tree.checkNode(new kd.bos.entity.tree.TreeNode(parentId, nodeId, null));
        } else {
            tree.uncheckNodes(java.util.Collections.singletonList(nodeId));
        }
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(tree, parentId, nodeId, checked);
        for (TreeNodeCheckListener l : new ArrayList<>(tree.getTreeNodeCheckListeners())) {
            l.treeNodeCheck(e);
        }
    }

    /** The tree asks for the children of a node: to the tree's query listeners. */
    public void fireTreeNodeQuery(String treeKey, String parentId, String nodeId) {
        request();
        TreeView tree = getControl(treeKey);
        TreeNodeEvent e = new TreeNodeEvent(tree, parentId, nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(tree.getTreeNodeQueryListeners())) {
            l.queryTreeNodeChildren(e);
        }
    }

    /** A search in a search box: to its listeners. */
    public void fireSearch(String searchKey, String text, List<Map<String, Object>> searchFields) {
        request();
        Search search = getControl(searchKey);
        SearchEnterEvent e = new SearchEnterEvent(search, text, searchFields == null ? new ArrayList<>() : searchFields);
        for (SearchEnterListener l : new ArrayList<>(search.getEnterListeners())) {
            l.search(e);
        }
    }

    /** A tab page selected: to the tab's listeners. */
    public void fireTabSelected(String tabKey, String pageKey) {
        request();
        Tab tab = getControl(tabKey);
        tab.selectTab(pageKey);
        TabSelectEvent e = new TabSelectEvent(tab, pageKey);
        for (TabSelectListener l : new ArrayList<>(tab.getTabSelectListeners())) {
            l.tabSelected(e);
        }
    }

    /** A progress bar asks its listeners for progress; returns the event (progress, text). */
    public ProgressEvent fireProgress(String progressBarKey) {
        request();
        ProgressBar bar = getControl(progressBarKey);
        ProgressEvent e = new ProgressEvent(bar);
        for (ProgresssListener l : new ArrayList<>(bar.getProgressListeners())) {
            l.onProgress(e);
        }
        bar.setPercent(e.getProgress(), e.getText());
        return e;
    }

    /** A click on a row of an entry grid: the row becomes current; to the grid's listeners. */
    public void fireEntryRowClick(String entryKey, int row) {
        request();
        EntryGrid grid = getControl(entryKey);
        grid.selectRows(row);
        RowClickEvent e = new RowClickEvent(grid, row);
        for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
            l.entryRowClick(e);
        }
    }

    /** A row of an entity's list as selected: its id, number and name. */
    protected static ListSelectedRow toSelectedRow(String entity, Object pk) {
        ListSelectedRow row = new ListSelectedRow(pk);
        DynamicObject stored = EntityStore.find(entity, pk);
        if (stored != null) {
            row.setNumber(stored.getString("number"));
            row.setName(stored.getString("name"));
        }
        return row;
    }

    /** A click on rows of a grid (BillList) that stands in the form: they become its selection; to the grid's listeners. */
    public void fireListRowClick(String gridKey, Object... pks) {
        request();
        BillList grid = getControl(gridKey);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(toSelectedRow(Registration.formEntity(grid.getBillFormId()), pk));
        }
        grid.select(rows);
        ListRowClickEvent e = new ListRowClickEvent(grid, rows);
        for (ListRowClickListener l : new ArrayList<>(grid.getListRowClickListeners())) {
            l.listRowClick(e);
        }
    }

    /** A custom event from the client: to all plug-ins. */
    public void fireCustomEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(this, key, eventName, eventArgs);
        for (AbstractFormPlugin p : plugins()) {
            p.customEvent(e);
        }
    }

    /**
     * An import into the form, as the host runs it: initImportData with all rows, then per row beforeImportData and,
     * unless cancelled, the row put into the model as new data, afterImportData and the entity's save.
     * Returns per row its cancel message or its save's refusal (null for a saved row), as the host's import log.
     */
    public List<String> fireImportData(List<Map<String, Object>> rows) {
        InitImportDataEventArgs init = new InitImportDataEventArgs(rows);
        for (AbstractFormPlugin p : plugins()) {
            p.initImportData(init);
        }
        List<String> results = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(row);
            for (AbstractFormPlugin p : plugins()) {
                p.beforeImportData(before);
            }
            if (before.isCancel()) {
                results.add(before.getCancelMessage() == null ? "" : before.getCancelMessage());
                continue;
            }
            model.createNewData(new DynamicObject(model.getDataEntityType()));
            model.beginInit();
            importRow(row, model.getDataEntityType(), -1);
            // as in the host, new base data from an import is used by its create org when the bill gives no use org
            if (model.getDataEntityType() instanceof BasedataEntityType && model.getDataEntity().getLong("useorg_id") == 0L) {
                model.setValue("useorg", model.getDataEntity().get("createorg_id"));
            }
            model.endInit();
            ImportDataEventArgs after = new ImportDataEventArgs(row);
            for (AbstractFormPlugin p : plugins()) {
                p.afterImportData(after);
            }
            String refusal;
            try {
                OperationResult saved = OperationRunner.execute("save", entityId, new DynamicObject[] {model.getDataEntity()}, null);
                refusal = saved.isSuccess() ? null : saved.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                        .collect(Collectors.joining("; "));
            } catch (RuntimeException ex) {
                // the host's import logs the failed bill and goes on with the next
                refusal = String.valueOf(ex.getMessage());
            }
            results.add(refusal);
        }
        return results;
    }

    /** Puts an imported row's values into the model (entry rows as new rows); base data given as {id} or {number} by its id. */
    @SuppressWarnings("unchecked")
    private void importRow(Map<String, Object> data, DynamicObjectType type, int row) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            IDataEntityProperty prop = type.getProperties().get(e.getKey());
            Object value = e.getValue();
            if (prop instanceof DynamicCollectionProperty && value instanceof List) {
                for (Object r : (List<?>) value) {
                    importRow((Map<String, Object>) r, ((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType(),
                            model.createNewEntryRow(e.getKey()));
                }
            } else if (prop instanceof BasedataProp && value instanceof Map) {
                Map<?, ?> ref = (Map<?, ?>) value;
                String entity = ((BasedataProp) prop).getBaseEntityId() == null ? prop.getName() : ((BasedataProp) prop).getBaseEntityId();
                DynamicObject byNumber = ref.get("id") != null || ref.get("number") == null ? null
                        : QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", ref.get("number")).toArray());
                model.setValue(e.getKey(), ref.get("id") != null ? ref.get("id") : byNumber == null ? null : byNumber.get("id"), row);
            } else if (!(value instanceof Map) && !(value instanceof List)) {
                model.setValue(e.getKey(), value, row);
            }
        }
    }

    private List<AbstractFlexBasedataService> flexServices() {
        List<AbstractFlexBasedataService> services = new ArrayList<>();
        for (String name : Registration.formPlugins("flex")) {
            services.add(Registration.newInstance(name, AbstractFlexBasedataService.class));
        }
        return services;
    }

    /** The selection list of a flex dimension field is about to open: to the registered flex services; returns the event. */
    public BeforeF7SelectEvent fireFlexItemF7(String flexKey, BasedataProp dimension, int row) {
        BasedataEdit edit = new BasedataEdit();
        edit.setKey("$$" + flexKey + "__" + dimension.getAlias());
        edit.setView(this);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, dimension, row,
                ShowFormHelper.createShowListForm(dimension.getBaseEntityId(), false));
        for (AbstractFlexBasedataService s : flexServices()) {
            s.beforeFlexItemF7(e);
        }
        return e;
    }

    /** A flex field builds its dimension controls: to the registered flex services; returns the event. */
    public FlexControlMetaEvent fireCreateFlexControlMetas(String flexKey) {
        FlexEdit edit = new FlexEdit();
        edit.setKey(flexKey);
        edit.setView(this);
        FlexControlMetaEvent e = new FlexControlMetaEvent(edit);
        for (AbstractFlexBasedataService s : flexServices()) {
            s.createFlexControlMetas(e);
        }
        return e;
    }

    /** An entry grid with flex fields binds its rows: to the registered flex services; returns the event. */
    public GridFlexBindDataEvent fireGridFlexBindData(String entryKey) {
        Control grid = getControlOrButton(entryKey);
        GridFlexBindDataEvent e = new GridFlexBindDataEvent(grid);
        for (AbstractFlexBasedataService s : flexServices()) {
            s.afterGridBindData(e);
        }
        return e;
    }

    // ---- the record

    /** Notifications shown (kind success, tip or error). */
    public List<Shown> getNotifications() {
        return notifications;
    }

    /** Message boxes shown (kind message or errmessage). */
    public List<Shown> getMessages() {
        return messages;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    /** The show parameters of the forms this form showed. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The views of the forms this form showed, in the same order. */
    public List<BaseView> getShownViews() {
        return shownViews;
    }

    public List<OperationResult> getShownOperationResults() {
        return shownOperationResults;
    }

    /** The last result of each operation invoked on the form, by operation key. */
    public Map<String, OperationResult> getOperationResults() {
        return operationResults;
    }

    /** Enabled (true) or locked (false) as set, by key (key#row for an entry row). */
    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    /** Whether a control is enabled: true unless the form locked it. */
    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    /** Shown (true) or hidden (false) as set, by key. */
    public Map<String, Boolean> getVisible() {
        return visible;
    }

    /** Whether a control is visible: true unless the form hid it. */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    /** The keys updated with updateView ("" for the whole form, key#row for an entry cell). */
    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    /** Actions sent to the client (IClientViewProxy, sendFormAction). */
    public List<Map<String, Object>> getClientActions() {
        return clientActions;
    }

    /** The data returned to the parent form. */
    public Object getReturnedData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isLoading() {
        return loading;
    }

    /** The controls created so far, by key. */
    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + formId + ", " + entityId + ")";
    }
}
