/*
 * Registers a save validator and, during the save transaction, copies each child cash flow item's
 * control strategy from its parent, so a child with a parent always carries the parent's
 * ctrlstrategy.
 */
package kd.fi.bd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 现金流量项目保存操作插件
 */
public class CashFlowItemSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // A new validator instance is created on each call and added to the operation's validator
        // list.
        final AbstractValidator verifyValidator = new CashFlowItemSaveVaildator();
        e.addValidator(verifyValidator);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // 保存前处理，如果子节点，取父节点控制策略
        DynamicObject[] billEntities = args.getDataEntities();
        for(DynamicObject cashflow : billEntities) {
            DynamicObject parent = cashflow.getDynamicObject("parent");
            // Items without a parent keep whatever ctrlstrategy they already hold; the copy runs
            // on every save, so a parent's strategy overrides one entered on the child.
            if (parent != null) {
                cashflow.set("ctrlstrategy", parent.getString("ctrlstrategy"));
            }
        }
    }
}
