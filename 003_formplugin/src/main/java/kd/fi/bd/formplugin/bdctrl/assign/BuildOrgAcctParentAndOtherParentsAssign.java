package kd.fi.bd.formplugin.bdctrl.assign;

import java.util.Map;

/**
 * First assign step: one record per account number for the org, for the selected accounts and for
 * all their parent accounts ("other parents"), which the org needs to place the selected ones. Only
 * the selected numbers are to be handled; the parents are there to be looked up.
 */
public class BuildOrgAcctParentAndOtherParentsAssign extends AbstractAccountAssign {

    @Override
    protected boolean process(AccountAssignEvent accountAssignEvent) {
        OrgSingleAssignCtx ctx = accountAssignEvent.getAccountAssigner().getCtx();
        AssignCtx assignCtx = ctx.getAssignCtx();
        Map<String, AssignAccountNumTreeNode> numTreeNodeMap = assignCtx.getAssignAcctountNumTreeNodeMap();
        for (Map.Entry<String, String> numberEntry : assignCtx.getAccountNumberParentMap().entrySet()) {
            String number = numberEntry.getKey();
            OrgAcctParent oap = new OrgAcctParent();
            oap.setOrgId(ctx.getUseOrgid());
            oap.setAcctNum(number);
            oap.setpAcctNum(numberEntry.getValue());
            oap.setAcctTableId(assignCtx.getAccountTableId());
            oap.setNeedDeal(numTreeNodeMap.containsKey(number));
            ctx.getOapopMap().put(number, oap);
        }
        return true;
    }
}
