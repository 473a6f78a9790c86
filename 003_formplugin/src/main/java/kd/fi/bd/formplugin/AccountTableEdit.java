/*
 * Form plugin for the chart of accounts (bd_accounttable) edit page. When the form starts, it sets
 * the organisation function of the org field, and caches it in the page cache so the control-view
 * lookup runs only once per page. After data loads, it locks structural fields once any account
 * view refers to this table. Account level input is checked or rewritten into dash-separated
 * digits as it changes. On save, the number of levels is written to maxlevel.
 */
package kd.fi.bd.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class AccountTableEdit extends AbstractBillPlugIn implements ClickListener {

    private final static String ORGFUNCTIONKEY = "orgfunction";
    /**
     * Holds false and is passed to setEnable to disable fields.
     */
    private static final boolean unable = false;

    @Override
    public void initialize(){
        super.initialize();
        Map<String, IDataEntityProperty> map = EntityMetadataCache.getDataEntityType("bd_accounttable").getAllFields();
        OrgProp pro = (OrgProp) map.get("org");
        if (pro == null) {
            return;
        }
        // A cached organisation function takes priority. Otherwise the tree type of the
        // bd_accountview control view is used and stored under ORGFUNCTIONKEY for later calls. If
        // there is no control view, nothing is set or cached.
        if (getPageCache() != null && getPageCache().get(ORGFUNCTIONKEY) != null) {
            pro.setOrgFunc(getPageCache().get(ORGFUNCTIONKEY));
        } else {
            DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview("bd_accountview");
            if (ctrlview != null) {
                String treetype = ctrlview.getString("treetype");
                pro.setOrgFunc(treetype);
                getPageCache().put(ORGFUNCTIONKEY, treetype);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long deforgid = OrgUnitServiceHelper.getRootOrgId();
        this.getModel().setValue("org", deforgid);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IFormView view = getView();
        long id = (long) view.getModel().getValue("id");
        DynamicObjectCollection accts = QueryServiceHelper.query("bd_accountview", "id",
                new QFilter("accounttable", "=", id).toArray());
        boolean isextendpnum = (boolean) this.getModel().getValue("isextendpnum");
        // Once any account view uses this table, the separator, international flag and org can no
        // longer change. isextendpnum is disabled only while it is false. If it is already true,
        // it stays editable.
        if (accts.size() > 0) {
            if (!isextendpnum) {
                view.setEnable(isextendpnum, "isextendpnum");
            }
            view.setEnable(unable, "seperator");
            view.setEnable(unable, "isinternational");
            view.setEnable(unable, "org");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel dobj = this.getModel();
        // An empty value is accepted silently. A value containing "-" must already be valid, or an
        // error is shown and the value is kept. A value with only digits is rewritten: "422"
        // becomes "4-2-2". Setting the value again fires this method again, and it then takes the
        // dash branch.
        if ("accountlevel".equals(propertyName)) {
            String accountlevelValue = dobj.getValue("accountlevel").toString();
            if ("".equals(accountlevelValue)) {
                return;
            }
            if (accountlevelValue.contains("-")) {
                Boolean isCorrectFormat = isCorrectFormat(accountlevelValue);
                if (isCorrectFormat) {
                    return;
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("输入格式不对", "AccountTableEdit_0", "fi-bd-formplugin"));
                    return;
                }
            } else {
                Boolean isDigit = isDigit(accountlevelValue);
                if (!isDigit) {
                    getView().showErrorNotification(ResManager.loadKDString("请输入数字类型", "AccountTableEdit_1", "fi-bd-formplugin"));
                    return;
                }
                //改变格式添加减号
                String newValue = changeFormat(accountlevelValue);
                dobj.setValue("accountlevel", newValue);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            //设置最大级数
            String accountlevelValue = getModel().getValue("accountlevel").toString();
            // The level count is the number of dash-separated parts. For example, "4-2-2" splits
            // into three parts, so maxlevel becomes 3.
            String[] strs = accountlevelValue.split("-");
            int maxSize = strs.length;
            this.getModel().setValue("maxlevel", maxSize);
        }
    }


    /**
     * @param str 判断字符串格式类似1-1的格式
     */
    private Boolean isCorrectFormat(String str) {
        //判断最后一位数字
        String lastCh = String.valueOf(str.charAt(str.length() - 1));
        // Digits must sit at even positions and dashes at odd positions, so each level is one
        // digit. "1-2-3" passes. "12-3" fails because position 2 holds '-' instead of a digit.
        // "1-" fails on the last-character check.
        if (!isDigit(lastCh)) {
            return false;
        }
        //偶数为索引为数字
        for (int i = 0; i < str.length(); i += 2) {
            String ch = String.valueOf(str.charAt(i));
            if (!isDigit(ch)) {
                return false;
            }
        }
        //单数为索引为'-'
        for (int i = 1; i < str.length() - 1; i += 2) {
            String ch = String.valueOf(str.charAt(i));
            if (!"-".equals(ch)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param str 将字符串如111改换成1-1-1的格式
     */
    private String changeFormat(String str) {
        StringBuilder stb = new StringBuilder();
        // Adds a dash after every character except the last, which is appended alone. The caller
        // passes only non-empty strings of digits.
        for (int i = 0; i < str.length() - 1; i++) {
            stb.append(str.charAt(i))
                    .append('-');
        }
        stb.append(str.charAt(str.length() - 1));
        return stb.toString();
    }

    /**
     * 判断字符串是否全部由数字组成
     * @param str
     */
    private Boolean isDigit(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
