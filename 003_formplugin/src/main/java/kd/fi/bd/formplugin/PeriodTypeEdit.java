/*
 * Edit form for a period type record that picks its own primary key on creation and keeps the
 * times dropdown in step with the adjusttype field. A new record gets the smallest positive id not
 * yet used in bd_period_type. After loading, the dropdown items are rebuilt from the stored
 * adjusttype, and when the user changes adjusttype the items are rebuilt and times receives a
 * default. A successful save notifies the parent view and closes this form.
 */
package kd.fi.bd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计期间类型编辑 插件
 */
public class PeriodTypeEdit extends AbstractFormPlugin {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Runs before any operation while the form is in add-new status, whatever the operation
		// key.
		if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
		// 新增时取从1开始最小的未占用id作为主键
		DynamicObject value = this.getModel().getDataEntity();
		ISimpleProperty primaryKey = value.getDynamicObjectType().getPrimaryKey();
		// Ids are read in ascending order and counted while they run 1, 2, 3 and so on, and the
		// first gap is used. Example: ids 1, 2, 4 stop at 4 because 3 is expected, giving 3; ids
		// 1, 2, 3 give 4; an empty table gives 1.
		DynamicObjectCollection coll = QueryServiceHelper.query("bd_period_type", "id", null, "id");
		long index = 0;
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject t = coll.get(i);
			long id = t.getLong("id");
			if (index + 1 != id) {
				break;
			}
			index += 1;
		}
		primaryKey.setValue(value, index + 1);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		if ("save".equals(e.getOperateKey())) {
			IOperationResult result = e.getOperationResult();
			// A failed save keeps the form open, so the user can correct the record.
			if (!result.isSuccess()) {
				return;
			}
			this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "PeriodTypeEdit_3", "fi-bd-formplugin", new Object[0]));
			this.getView().close();
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = this.getModel();
		// Rebuilds the times items for a loaded record without touching its stored value:
		// adjusttype 2 offers 1 to 3, adjusttype 3 offers two seasonal items valued 1 and 2, and
		// any other value, including 1, leaves the items as they are.
		String adjusttype = (String) model.getValue("adjusttype");
		if(adjusttype!=null){
			if(adjusttype.equals("2")){
				List<ComboItem> list = new ArrayList<>(4);
				ComboEdit com  = (ComboEdit)this.getControl("times");
				// i runs 1, 2, 3, giving three items whose captions equal their values.
				for(int i=1 ;i<4 ;i++){
					ComboItem citem =  new ComboItem();
					LocaleString caption = new LocaleString(String.valueOf(i));
					citem.setCaption( caption);
					citem.setValue(String.valueOf(i));
					list.add(citem);
				}
				com.setComboItems(list);
			} else  if(adjusttype.equals("3") ) {
				List<ComboItem> list = new ArrayList<>(2);
				ComboEdit com  = (ComboEdit)this.getControl("times");
				ComboItem citem =  new ComboItem();
				LocaleString caption = new LocaleString(ResManager.loadKDString("2季", "PeriodTypeEdit_0", "fi-bd-formplugin", new Object[0]));
				citem.setCaption( caption);
				citem.setValue("1");
				list.add(citem);
				ComboItem citem1 =  new ComboItem();
				LocaleString caption1 = new LocaleString(ResManager.loadKDString("4季", "PeriodTypeEdit_1", "fi-bd-formplugin", new Object[0]));
				citem1.setCaption( caption1);
				citem1.setValue("2");
				list.add(citem1);
				com.setComboItems(list);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = this.getModel();
		String adjusttype =  e.getProperty().getName();
		// Unlike afterBindData, each branch also sets times to a value present in the new item
		// list: 0 for adjusttype 1 and 1 for the other two. An adjusttype outside 1 to 3 changes
		// nothing.
		if ("adjusttype".equals(adjusttype)) {
			String type = (String) model.getValue(adjusttype);
			if (("1").equals(type)) {
				List<ComboItem> list = new ArrayList<>();
				ComboEdit com  = (ComboEdit)this.getControl("times");
				ComboItem citem =  new ComboItem();
				LocaleString caption = new LocaleString(ResManager.loadKDString("无", "PeriodTypeEdit_2", "fi-bd-formplugin", new Object[0]));
				citem.setCaption( caption);
				citem.setValue("0");
				list.add(citem);
				com.setComboItems(list);
				this.getModel().setValue("times", "0");
			} else if (("2").equals(type)) {
				List<ComboItem> list = new ArrayList<>(4);
				ComboEdit com  = (ComboEdit)this.getControl("times");
				for(int i=1 ;i<4 ;i++){
					ComboItem citem =  new ComboItem();
					LocaleString caption = new LocaleString(String.valueOf(i));
					citem.setCaption( caption);
					citem.setValue(String.valueOf(i));
					list.add(citem);
				}
				com.setComboItems(list);
				this.getModel().setValue("times", "1");
			} else if (("3").equals(type)) {
				List<ComboItem> list = new ArrayList<>(2);
				ComboEdit com  = (ComboEdit)this.getControl("times");
				ComboItem citem =  new ComboItem();
				LocaleString caption = new LocaleString(ResManager.loadKDString("2季", "PeriodTypeEdit_0", "fi-bd-formplugin", new Object[0]));
				citem.setCaption( caption);
				citem.setValue("1");
				list.add(citem);
				ComboItem citem1 =  new ComboItem();
				LocaleString caption1 = new LocaleString(ResManager.loadKDString("4季", "PeriodTypeEdit_1", "fi-bd-formplugin", new Object[0]));
				citem1.setCaption( caption1);
				citem1.setValue("2");
				list.add(citem1);
				com.setComboItems(list);
				this.getModel().setValue("times", "1");
			}
		}
	}
}
