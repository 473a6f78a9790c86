/*
 * Blocks deleting cash flow items that are still in use. validate walks the entities, cutting them
 * into batches of at most 999 that share one creating org, and passes each batch to checkBiz.
 * checkBiz queries, for that org and its subordinate orgs, initial cash flow, temporary vouchers,
 * cash flow balances and uncalculated cash flow logs in that order, removing each hit before the
 * later checks. The four result lists live in fields and grow across batches; once all batches are
 * done, one error message per listed id is attached to its entity.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.fi.bd.util.CashflowItemCheckUtil;

public class CashflowItemDeleteValidator extends AbstractValidator {

  /**
   * The two maps link item ids and masterids: balance and log checks query by masterid, and their
   * hits are mapped back to every item id seen so far with that masterid.
   */
  private Map<Long, Long> id2Masterid = new HashMap<>(16);
  private Map<Long, List<Long>> masterid2Id = new HashMap<>(16);
  private List<Long> initCachflowQuoteIds = new ArrayList<>(16);
  private List<Long> saveVoucherQuoteIds = new ArrayList<>(16);
  private List<Long> cachflowQuoteIds = new ArrayList<>(16);
  private List<Long> cachflowLogQuoteIds = new ArrayList<>(16);
  /**
   * Loaded once per validate and passed only to the initial cash flow check.
   */
  private List<Long> booktypes;

  @Override
  public void validate() {
    final Map<Long, ExtendedDataEntity> id2DataEntity = new HashMap<>(this.dataEntities.length);
    final List<Long> ids = new ArrayList<>(999);
    final List<Long> masterIds = new ArrayList<>(999);
    long orgid = 0;
    this.booktypes = CashflowItemCheckUtil.getBookTypes();
    List<Long> allSubordinateOrgs = new ArrayList<>(16);
    for (ExtendedDataEntity dataEntity : this.dataEntities) {
      DynamicObject dyn = dataEntity.getDataEntity();
      final long id = dyn.getLong("id");
      final long masterid = dyn.getLong("masterid");
      final long createOrg = dyn.getLong("createorg_id");
      // A new batch starts whenever createorg differs from the previous entity's, so only adjacent
      // items of one org share a batch; orgs A, A, B, A give three batches. An item with createorg
      // 0 resets orgid to 0, so the next item always starts a new batch.
      if (orgid == 0 || orgid != createOrg) {
        if (ids.size() > 0) {
          checkBiz(ids, masterIds, allSubordinateOrgs);
          ids.clear();
          masterIds.clear();
        }
        orgid = createOrg;
        // Subordinate orgs are fetched again at each org change, even when an org returns later in
        // the order.
        allSubordinateOrgs = OrgServiceHelper
            .getAllSubordinateOrgs("10", Collections.singletonList(orgid), true);
      }
      id2DataEntity.put(id, dataEntity);
      id2Masterid.put(id, masterid);
      this.masterid2Id.compute(masterid, (k, v) -> {
        if (v == null) {
          v = new ArrayList<>(16);
        }
        v.add(id);
        return v;
      });

      ids.add(id);
      masterIds.add(masterid);
      // Caps each id list at 999; 2500 items of one org run as batches of 999, 999 and 502.
      if (ids.size() >= 999) {
        checkBiz(ids, masterIds, allSubordinateOrgs);
        ids.clear();
        masterIds.clear();
      }
    }

    // Flushes the last partial batch, which the loop leaves unchecked.
    if (ids.size() > 0) {
      checkBiz(ids, masterIds, allSubordinateOrgs);
      ids.clear();
      masterIds.clear();
    }

    // Messages are only added after every batch has run; each id is looked up in id2DataEntity to
    // find its entity.
    for (Long quontInitCash : this.initCachflowQuoteIds) {
      this.addErrorMessage(id2DataEntity.get(quontInitCash),
          ResManager.loadKDString("存在现金流量初始化。", "CashflowItemDeleteValidator_0",
              "fi-bd-opplugin"));
    }
    for (Long quontSaveVoucher : this.saveVoucherQuoteIds) {
      this.addErrorMessage(id2DataEntity.get(quontSaveVoucher),
          ResManager.loadKDString("存在暂存凭证。", "CashflowItemDeleteValidator_1",
              "fi-bd-opplugin"));
    }
    for (Long quontCachflow : this.cachflowQuoteIds) {
      this.addErrorMessage(id2DataEntity.get(quontCachflow),
          ResManager.loadKDString("存在现金流量余额。", "CashflowItemDeleteValidator_2",
              "fi-bd-opplugin"));
    }
    for (Long quontCachflowLog : this.cachflowLogQuoteIds) {
      this.addErrorMessage(id2DataEntity.get(quontCachflowLog),
          ResManager.loadKDString("存在未计算的现金流量日志。", "CashflowItemDeleteValidator_3",
              "fi-bd-opplugin"));
    }
  }

  private void checkBiz(List<Long> ids, List<Long> masterIds, List<Long> orgids) {
    List<Long> existIds = CashflowItemCheckUtil.getExistInitCashflowByOrg(ids, this.booktypes, orgids);
    this.initCachflowQuoteIds.addAll(existIds);
    // Ids found by an earlier check are taken out of ids and masterIds, so the later queries skip
    // them; List.remove(Object) drops one matching masterid.
    ids.removeAll(existIds);
    for (Long existId : existIds) {
      masterIds.remove(this.id2Masterid.get(existId));
    }
    existIds = CashflowItemCheckUtil.getExistSaveVoucherByOrg(ids, orgids);
    this.saveVoucherQuoteIds.addAll(existIds);
    ids.removeAll(existIds);
    for (Long existId : existIds) {
      masterIds.remove(this.id2Masterid.get(existId));
    }
    existIds.clear();
    // Balance is found by masterid; each returned masterid expands to all item ids that share it.
    List<Long> cashflows = CashflowItemCheckUtil.getExistCashflowByOrg(masterIds, orgids);
    List<Long> idBufList;
    List<Long> existIds2 = new LinkedList<>();
    for (Long cashf : cashflows) {
      if ((idBufList = this.masterid2Id.get(cashf)) != null) {
        existIds2.addAll(idBufList);
      }
    }
    // Ids already reported for initial cash flow or temporary vouchers are dropped, so those items
    // do not also get a balance message.
    existIds2.removeAll(this.initCachflowQuoteIds);
    existIds2.removeAll(this.saveVoucherQuoteIds);
    this.cachflowQuoteIds.addAll(existIds2);
    ids.removeAll(existIds2);
    masterIds.removeAll(cashflows);

    existIds2.clear();
    // Only masterids without a balance are checked for logs, because
    // masterIds.removeAll(cashflows) ran just before.
    List<Long> cashflowLogs = CashflowItemCheckUtil.getExistCashflowLogByOrg(masterIds, orgids);
    for (Long cashflowLog : cashflowLogs) {
      existIds.addAll(this.masterid2Id.get(cashflowLog));
    }
    existIds.removeAll(this.initCachflowQuoteIds);
    existIds.removeAll(this.saveVoucherQuoteIds);
    this.cachflowLogQuoteIds.addAll(existIds);
    ids.removeAll(existIds);
    masterIds.removeAll(cashflows);
  }
}
