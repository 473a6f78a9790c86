package kd.fi.bd.formplugin.bdctrl.assign.unassign;

import java.util.Map;

import kd.fi.bd.formplugin.bdctrl.assign.AssignAccountNumTreeNode;

/**
 * First unassign step: one record per account number the org holds in the run, plus records for
 * the parent numbers above them ("other parents") so the chain can place each account.
 */
public class BuildOrgAcctParentAndOtherParents extends AbstractUnAssign {

    @Override
    protected boolean process(UnAssignEvent unAssignEvent) {
        OrgSingleAssignCtx ctx = unAssignEvent.getUnAssigner().getCtx();
        UnAssignCtx assignCtx = ctx.getAssignCtx();
        Map<String, OrgAccountInfo> datas = assignCtx.getOrgAndDatas().get(ctx.getUseOrgid());
        if (datas == null) {
            return true;
        }
        Map<String, AssignAccountNumTreeNode> numTreeNodeMap = assignCtx.getAssignAcctountNumTreeNodeMap();
        for (String number : datas.keySet()) {
            AssignAccountNumTreeNode node = numTreeNodeMap.get(number);
            while (node != null && !ctx.getOapopMap().containsKey(node.getNumber())) {
                OrgAcctParent oap = new OrgAcctParent();
                oap.setOrgId(ctx.getUseOrgid());
                oap.setAcctNum(node.getNumber());
                oap.setpAcctNum(node.getPnumber());
                oap.setAcctTableId(assignCtx.getAccountTableId());
                ctx.getOapopMap().put(node.getNumber(), oap);
                node = node.getParent();
            }
        }
        return true;
    }
}
