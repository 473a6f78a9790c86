/*
 * Plugin for the account type edit form, a tree of bd_accounttype nodes that belongs to a chart of
 * accounts. New records take the chart of accounts id from the parent list's page cache. They also
 * take the type and classification of the tree parent node the form was opened under. The classify
 * dropdown is rebuilt from the account type whenever data binds or the type changes. Saving marks
 * the parent node as a non-leaf. After any operation, and when the form closes, the parent tree
 * list is refreshed and filtered to the same chart of accounts.
 */
package kd.fi.bd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 会计类别维护界面插件
 *
 */
public class AccountTypeEdit extends AbstractBillPlugIn implements ClickListener {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers save_btn as both an item click and a click source for this plugin.
		this.addItemClickListeners("save_btn");
		this.addClickListeners("save_btn");
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		long id = (long) this.getModel().getValue("id");
		DynamicObjectCollection accts = QueryServiceHelper.query("bd_accountview", "id",
				new QFilter("accounttype", "=", id).toArray());
		// Once any account view refers to this type, its account type and chart of accounts can no
		// longer change.
		if (accts != null && accts.size() > 0) {
			this.getView().setEnable(false, "accounttype");
			this.getView().setEnable(false, "accounttableid");
		}
	}

	private void changeParentLesf() {
		DynamicObject dyo = (DynamicObject) this.getModel().getValue("parent");
		if (dyo != null) {
			Long parentId = dyo.getLong("id");
			QFilter IdFilter = new QFilter("id", "=", parentId);
			// Loads the parent type by id, sets isleaf to 0 and saves it at once, separately from
			// the current record. Nothing happens for a root node.
			DynamicObject[] coll = BusinessDataServiceHelper.load("bd_accounttype", "id,isleaf,*", IdFilter.toArray());
			for (DynamicObject accInfo : coll) {
				accInfo.set("isleaf", 0);
			}
			SaveServiceHelper.save(coll);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFormView parentView = this.getView().getParentView();
		if (parentView != null) {
			IPageCache pageCache = (IPageCache) parentView.getService(IPageCache.class);
			String accTableId = pageCache.get("accTableId");
			if (accTableId != null) {
				this.getModel().setValue("accounttableid", accTableId);
			}
		}
		// Every new node starts as a leaf. It becomes a non-leaf only when a child's save runs the
		// parent update.
		this.getModel().setValue("isleaf", 1);
		// Outside EDIT status, the tree_parent_id custom parameter gives the selected tree node.
		// Its "value" is parsed as the parent id.
		if (!"EDIT".equals(this.getView().getFormShowParameter().getStatus().toString().trim())) {
			Map<String, Object> customParams = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParams().get("tree_parent_id");
			if (customParams != null) {
				// 根据元数据查询出父节点
				DynamicObject parentDyn = null;
				// A value that cannot be parsed as a long is treated as having no parent. The
				// account type and classify fields are then left unset.
				try {
					parentDyn = QueryServiceHelper.queryOne("bd_accounttype",
							"number,accounttype,classify", new QFilter("id", "=",
									Long.parseLong(String.valueOf(customParams.get("value")))).toArray());
				} catch (NumberFormatException ex) {
					parentDyn = null;
				}

				if (parentDyn != null) {
					this.getModel().setValue("accounttype", parentDyn.getString("accounttype"));
					this.getModel().setValue("classify", parentDyn.getString("classify"));
				}

			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		super.beforeDoOperation(args);
		// The parent is updated before the save goes ahead, so the parent is already a non-leaf
		// even if this save then fails.
		if (args.getSource() instanceof Save) {
			this.changeParentLesf();
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = this.getModel();
		long perantid = (long) model.getValue("parent_id");
		if (perantid != 0) {
			this.getView().setEnable(false, "accounttype");
		}
		this.setClassifyComboItem(model);
		// Clears the changed flag so that binding and setting up the dropdown alone do not mark
		// the form as modified.
		model.setDataChanged(false);
	}

	private void setClassifyComboItem(IDataModel model) {
		// 根据类型设置分类下拉项
		String accounttype = (String) model.getValue("accounttype");
		if (accounttype != null && ("0".equals(accounttype) || "1".equals(accounttype))) { // 判断accounttype是不是资产或者是负债

			ComboEdit com = (ComboEdit) this.getControl("classify");
			int number = 2;

			String[] captions = new String[number];
			if ("0".equals(accounttype)) { // 资产分为流动资产和非流动资产
				captions[0] = ResManager.loadKDString("流动资产", "AccountTypeEdit_0", "fi-bd-formplugin");
				captions[1] = ResManager.loadKDString("非流动资产", "AccountTypeEdit_1", "fi-bd-formplugin");
			}
			if ("1".equals(accounttype)) {
				captions[0] = ResManager.loadKDString("流动负债", "AccountTypeEdit_2", "fi-bd-formplugin");
				captions[1] = ResManager.loadKDString("非流动负债", "AccountTypeEdit_3", "fi-bd-formplugin");
			}
			// 创建的Classify
			List<ComboItem> list = new ArrayList<>(number);
			for (int i = 0; i < number; i++) {
				ComboItem citem = new ComboItem();
				LocaleString caption = new LocaleString(captions[i]);
				citem.setCaption(caption);
				// Values are computed as type*2+1+i, giving each type its own pair. Type "0"
				// (assets) gives "1" and "2". Type "1" (liabilities) gives "3" and "4". Any other
				// type keeps the existing combo items.
				citem.setValue(String.valueOf(((Integer.parseInt(accounttype.trim()) * 2) + 1) + i));
				list.add(citem);
			}

			com.setComboItems(list);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 获取FormModel
		IDataModel model = this.getModel();

		// 获取触发改变事件的键
		String key = e.getProperty().getName();

		if ("accounttype".equals(key)) {
			String accounttype = (String) model.getValue("accounttype");

			this.setClassifyComboItem(model);
			// Picks the first classify value of the new pair, 1 or 3, matching the values built in
			// setClassifyComboItem.
			if ("0".equals(accounttype)) {
				model.setValue("classify", 1);
			}
			if ("1".equals(accounttype)) {
				model.setValue("classify", 3);
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		this.setTreeListFilter();

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		this.setTreeListFilter();
	}

	private void setTreeListFilter() {
		IFormView parentView = this.getView().getParentView();
		// Runs only when this form was opened from a list view. The tree is filtered to the chart
		// of accounts id cached by that list, and accTableId is parsed as a long.
		if (parentView instanceof ListView) {
			ListView listView = (ListView) parentView;
			IPageCache pageCache = (IPageCache) parentView.getService(IPageCache.class);
			String accTableId = pageCache.get("accTableId");
			TreeListView treeListView = (TreeListView) listView.getTreeListView();
			TreeListModel listModel = (TreeListModel) treeListView.getTreeModel();
			QFilter filter = new QFilter("accounttableid", "=", Long.parseLong(accTableId));
			List<QFilter> qFilters = new ArrayList<>();
			qFilters.add(filter);
			listModel.setTreeFilter(qFilters);
			// Selects a fixed node id before the tree view is redrawn.
			listModel.setCurrentNodeId("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
			treeListView.refreshTreeView();
		}
	}

}
