/*
 * Saves a period outline (entries in period_entry, a year in periodyear, a period type in group)
 * and regenerates its bd_period rows. The validator fills periodyear1 as soon as it receives the
 * entities; then, for entities loaded from the database only, it compares the stored bd_period
 * rows with the ids the new entries would produce and raises errors when a year change or a
 * dropped period would touch referenced periods. endOperationTransaction then deletes the
 * outline's bd_period rows for its period type and saves one new row per entry. Both steps derive
 * period keys with PeriodUtil.getPkId from type, year, period number and adjust flag, so the ids
 * they compare line up.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.PeriodUtil;

public class PeriodSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Name of the bd_period field that points back to the outline; both the validator query and
     * the delete filter use it.
     */
    private static final String PERIODOUTLINE = "periodoutline";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void setDataEntities(ExtendedDataEntity[] dataEntities) {
                super.setDataEntities(dataEntities);
                for (DynamicObject dyo : Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
                    .collect(Collectors.toList())) {
                    PeriodSaveOp.this.fillPeriodYear1(dyo);
                }
            }

            public void validate() {
                Map<Object, String> periodsMapDB = new HashMap<>();
                List<Object> periodIds = new ArrayList<>();
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject dyo = dataEntity.getDataEntity();
                    // 只针对修改操作校验
                    if (dyo.getDataEntityState().getFromDatabase()) {
                        // 取出期间方案的id
                        Object pkvalue = dyo.getPkValue();
                        int periodYear = dyo.getInt("periodyear");
                        int periodYearDB = 0;
                        // periodsMapDB and periodIds are shared across the loop and cleared for
                        // each entity.
                        periodsMapDB.clear();

                        // 取出期间明细
                        DynamicObjectCollection entry = dyo.getDynamicObjectCollection("period_entry");

                        // 根据期间明细计算出期间id
                        periodIds.clear();
                        long typeId = dyo.getLong("group_id");
                        // Ids are computed exactly as endOperationTransaction computes primary
                        // keys, so periodIds holds the ids this save would write.
                        for (DynamicObject row : entry) {
                            // 根据期间类型+会计年度+期间序号+是否调整期 组合出期间表主键
                            long pkid = PeriodUtil.getPkId(typeId, periodYear,
                                    Integer.parseInt(row.get("periodnumber").toString()), row.getBoolean("isadjustperiod"));
                            periodIds.add(pkid);
                        }

                        // 取出数据库中参照期间方案生成的期间id
                        DataSet periodsDB = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
                            "id,periodyear,name", new QFilter(PeriodSaveOp.PERIODOUTLINE, "=",
                                Long.parseLong(String.valueOf(pkvalue))).toArray(),
                            "id");
                        try {
                            while (periodsDB.hasNext()) {
                                Row row = periodsDB.next();
                                // periodYearDB ends as the year of the last row read in id order;
                                // with no stored rows it stays 0, so any nonzero year takes the
                                // year-change branch with an empty id list.
                                periodYearDB = row.getInteger("periodyear");
                                periodsMapDB.put(row.getLong("id"), row.getString("name"));
                            }
                        } finally {
                            if (periodsDB != null) {
                                periodsDB.close();
                            }
                        }

                        Set<Object> periodIdsDB = periodsMapDB.keySet();
                        // On a year change every stored period is checked in a single call, and
                        // one error names the stored year and the referencing text.
                        if (periodYearDB != periodYear) {
                            String refResult = PeriodUtil.isReferenced(new ArrayList<>(periodIdsDB), "bd_period");
                            // A non-empty result means the periods are referenced, and its text is
                            // inserted into the message.
                            if (!refResult.isEmpty()) {
                                this.addMessage(dataEntity,
                                    String.format(ResManager
                                        .loadKDString("%1$s年期间已被%2$s引用，无法修改会计年度", "PeriodSaveOp_0",
                                            "fi-bd-opplugin"), periodYearDB, refResult),
                                    ErrorLevel.Error);
                            }
                        } else {
                            // 寻找数据库中有，原单据没有的期间，并校验其被引用情况
                            for (Map.Entry<Object, String> periodsEntry : periodsMapDB.entrySet()) {
                                Object periodIdDB = periodsEntry.getKey();
                                String value = periodsEntry.getValue();
                                // Periods the new entries would still produce are skipped; each
                                // remaining one is checked alone so its message can name that
                                // period.
                                if (periodIds.contains(periodIdDB)) {
                                    continue;
                                }
                                List<Object> oneList = new ArrayList<>();
                                oneList.add(periodIdDB);
                                String refResult = PeriodUtil.isReferenced(oneList, "bd_period");
                                if (!refResult.isEmpty()) {
                                    this.addMessage(dataEntity,
                                        String.format(ResManager
                                            .loadKDString("无法从期间明细分录中删除%1$s期，%2$s已被%3$s引用", "PeriodSaveOp_2",
                                                "fi-bd-opplugin"), value, value, refResult),
                                        ErrorLevel.Error);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * periodyear1 is set only when it is 0 and periodyear is not; an existing value is never
     * overwritten.
     */
    private void fillPeriodYear1(DynamicObject dataEntity) {
        int periodYear1 = dataEntity.getInt("periodyear1");
        int periodYear = dataEntity.getInt("periodyear");
        if (periodYear1 == 0 && periodYear != 0) {
            dataEntity.set("periodyear1", periodYear);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject dyo : e.getDataEntities()) {

            DynamicObject periodType = dyo.getDynamicObject("group");
            int year = dyo.getInt("periodyear");
            // 获取期间明细分录
            DynamicObjectCollection entry = dyo.getDynamicObjectCollection("period_entry");
            // 创建期间新对象
            List<DynamicObject> dataEntities = new ArrayList<>(entry.size());
            // 期间的实体元数据
            MainEntityType periodEntityType = EntityMetadataCache.getDataEntityType("bd_period");
            // 获取期间类型的主键ID
            long typeId = (Long)periodType.getPkValue();

            // The period part of the number is year times numbersize plus the period number. With
            // 100, period 120 would give year*100+120, equal to (year+1)*100+20 and clashing with
            // period 20 of the next year; 1000 is used only when generatetype is "4" and there are
            // at least 100 entries.
            int numbersize = "4".equals(periodType.getString("generatetype")) && entry.size() >= 100 ? 1000 : 100;
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject dynaObj = new DynamicObject(periodEntityType);

                int periodNum = Integer.parseInt(entry.get(i).get("periodnumber").toString());
                boolean isAdjustPeriod = (Boolean)entry.get(i).get("isadjustperiod");
                // 计算期间主键ID
                long pk = PeriodUtil.getPkId(typeId, year, periodNum, isAdjustPeriod);
                // The key is set explicitly rather than generated, so the same type, year, number
                // and adjust flag always produce the same id the validator compared against.
                periodEntityType.getPrimaryKey().setValue(dynaObj, pk);

                // 设置期间明细外键的数值
                dynaObj.set(PeriodSaveOp.PERIODOUTLINE, dyo.getPkValue());
                // 设置期间明细的期间类型
                dynaObj.set("periodtype", periodType);
                // 设置期间明细的会计年度
                dynaObj.set("periodyear", year);
                // 设置期间明细的期间名称
                dynaObj.set("name", entry.get(i).get("periodname"));
                // 设置期间明细的期间编号
                dynaObj.set("number", isAdjustPeriod ? year * numbersize + periodNum + "T" : year * numbersize + periodNum);
                // 设置期间明细的开始日期
                dynaObj.set("begindate", entry.get(i).get("begindate"));
                // 设置期间明细的结束日期
                dynaObj.set("enddate", entry.get(i).get("enddate"));
                // 设置期间明细的期间序号
                dynaObj.set("periodnumber", entry.get(i).get("periodnumber"));
                // 设置期间明细的期间季度
                dynaObj.set("periodquarter", entry.get(i).get("periodquarter"));
                // 设置期间明细的是否调整期间
                dynaObj.set("isadjustperiod", isAdjustPeriod);
                dataEntities.add(dynaObj);
            }

            // 删除原有期间后保存新期间
            if (!dataEntities.isEmpty()) {
                QFilter qperiodtype = new QFilter("periodtype", "=", periodType.get("id"));
                QFilter qperiodoutline = new QFilter(PeriodSaveOp.PERIODOUTLINE, "=", dyo.getPkValue());
                DeleteServiceHelper.delete("bd_period", new QFilter[] {qperiodoutline, qperiodtype});
                SaveServiceHelper.save(dataEntities.toArray(new DynamicObject[0]));
            }

        }

    }

}
