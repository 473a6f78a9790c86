/*
 * Drives the edit form for one period outline of a period type and year. It fills the outline's
 * begin and end dates, builds the period_entry rows of regular and adjusting periods, and checks
 * them before save. Field edits flow through propertyChanged, which recomputes outline dates in
 * genPeriodDate and rebuilds rows in generatePeriod; generatePeriod takes row dates from
 * getPeriodList and names from getPeriodName. Toolbar clicks reach beforeItemClick first, which
 * validates and inserts or deletes a row, then itemClick, which fills the new row or lowers the
 * period count, so the two rely on that order. The period field is kept equal to the entry row
 * count, and save runs checkData against other outlines, books and vouchers.
 */
package kd.fi.bd.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.util.ContextUtil;

/**
 * Form plug-in that listens to clicks on the generateperiod control and to item clicks on both
 * toolbars; it declares no fields, so all state lives in the data model and the view.
 */
public class PeriodEdit extends AbstractBillPlugIn implements ClickListener {

	@Override
	public void initialize() {
		addClickListeners("generateperiod");
		this.addItemClickListeners("toolbarap", "advcontoolbarap");
	}

	/**
	 * Runs before a toolbar item's action and may cancel it with setCancel. For insertadjust and
	 * deleteadjust it also inserts or deletes the entry row itself, leaving itemClick to fill the
	 * new row or fix the count afterwards. period and size are read once at the top, so every
	 * branch sees the counts from before any change made here.
	 */
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemkey = evt.getItemKey();
		IDataModel model = this.getModel();
		DynamicObjectCollection entrys = model.getEntryEntity("period_entry");
		int period = ((Integer) model.getValue("period")).intValue();
		int size = entrys.size();
		// Keys are lower-cased with the English locale so that another default locale's case rules
		// cannot change the match.
		switch (itemkey.toLowerCase(Locale.ENGLISH)) {
		case "submit":
		case "saveandaddnew":
		case "save_btn":
			// checkData shows its own tip for each failed rule, so only the cancel is set here.
			if (!checkData())
				evt.setCancel(true);
			// Nothing to sync when there are no rows or the count already matches; otherwise
			// period takes the real row count, e.g. 16 stored but 17 rows after an insert becomes
			// 17.
			if (entrys.isEmpty() || entrys.size() == period)
				return;
			// The count is written inside a beginInit/endInit bracket, the pattern this class uses
			// for its programmatic writes, and the field is then redrawn with updateView.
			model.beginInit();
			model.setValue("period", entrys.size());
			model.endInit();
			getView().updateView("period");
			break;
		case "generateperiod_btn":
			// checkBeforeGen shows its own tip when the period count does not fit the adjustment
			// settings.
			if (!checkBeforeGen(model, period))
				evt.setCancel(Boolean.parseBoolean("true"));
			break;
		case "insertadjust":
			//判断是否有数据，没有不能增加调整期
			if (size == 0) {
				evt.setCancel(true);
				this.getView().showTipNotification(
						ResManager.loadKDString("请先生成调整期", "PeriodEdit_0", "fi-bd-formplugin", new Object[0]));
				return;
			}
			// checkCanotInsert returns true when an adjusting row is allowed after the selected
			// row, so false is what cancels.
			boolean r = checkCanotInsert(model);
			if (!r) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString(
						"只有选中每季季末或者最后一期才能增加调整期，且每季季末只能增加一个调整期，而期末调整期最多增加三个", "PeriodEdit_1",
						"fi-bd-formplugin", new Object[0]));
				return;
			}
			if (model.getEntryEntity("period_entry").isEmpty())
				break;
			// A blank row is inserted right after the selected row and made current; itemClick
			// then reads that current index and fills the row from the one above it, which is the
			// row selected here.
			int index = model.getEntryCurrentRowIndex("period_entry");
			model.insertEntryRow("period_entry", index + 1);
			model.setEntryCurrentRowIndex("period_entry", index + 1);
			break;
		case "deleteadjust":
			//判断是否有数据，没有不能删除调整期
			if (size == 0) {
				evt.setCancel(true);
				this.getView().showTipNotification(
						ResManager.loadKDString("请先生成调整期", "PeriodEdit_0", "fi-bd-formplugin", new Object[0]));
				return;
			}
			index = model.getEntryCurrentRowIndex("period_entry");
			// -1 is treated as no selection, and it is rejected before any row is read by index.
			if (index == -1) {
				evt.setCancel(true);
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选中行", "PeriodEdit_2", "fi-bd-formplugin", new Object[0]));
				return;
			}
			// 判断当前选中行是否为调整期，
			boolean isAdjust = checkIsAdjust(model, index);
			if (!isAdjust) {
				evt.setCancel(true);
				this.getView().showTipNotification(
						ResManager.loadKDString("只能删除调整期分录", "PeriodEdit_3", "fi-bd-formplugin", new Object[0]));
				return;
			}
			// 判断是否后面还有调整期，如果有，要先删除
			boolean isLastAdjust = checkIsLastAdjust(model, index);
			if (!isLastAdjust) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("最后一期之后的调整期只能删除最后的调整期",
						"PeriodEdit_23", "fi-bd-formplugin", new Object[0]));
				return;
			}
			DynamicObject periodType = (DynamicObject) model.getValue("group");
			long typeId = (long) periodType.getPkValue();// 会计期间类型id(长整型)
			int year = Integer.parseInt(String.valueOf(model.getValue("periodyear1")));// 获取增量中的期间年度
			int periodNum = model.getEntryRowEntity("period_entry", index).getInt("periodnumber");// 获取增量中的各个期间分录的期间号

			// 获取需要删除的期间id
			long periodId = typeId * 100000000L + year * 10000L + periodNum * 10L + 1L;
			// The id is rebuilt with the formula of getPeriodEntryIdByIndex plus one for an
			// adjusting row, e.g. type 3 and number 12 give 300000000 + year*10000 + 121; any
			// gl_voucher row pointing at that id blocks the delete.
			if (QueryServiceHelper.exists("gl_voucher", new QFilter[] { new QFilter("period", "=", periodId) })) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("该调整期已被引用，无法删除",
						"PeriodEdit_4", "fi-bd-formplugin", new Object[0]));
				return;
			}
			if (model.getEntryEntity("period_entry").isEmpty())
				break;
			// Only the row is removed here; itemClick's deleteadjust branch then lowers period by
			// one so count and rows stay equal.
			model.deleteEntryRow("period_entry", index);
			break;
		}
	}

	/**
	 * 生成会计期间前校验
	 */
	private boolean checkBeforeGen(IDataModel model, int period) {
		// truetimes is the adjustment count, doubled when adjusttype is "3". Three rules must
		// hold: period above truetimes, at least truetimes regular periods when adjusttype is "3",
		// and no more regular periods than outline days. Example: times 2 with adjusttype "3"
		// gives truetimes 4, so 7 periods fails the second rule (3 regular < 4) while 8 passes.
		// Each failure shows a tip and returns false.
		DynamicObject group = (DynamicObject) model.getValue("group");
		int times = group.getInt("times");
		String adjusttype = (String) model.getValue("adjusttype");
		int truetimes = "3".equals(adjusttype) ? times * 2 : times;
		if (period <= truetimes) {
			this.getView().showTipNotification(ResManager.loadKDString("会计期间数必须多于默认调整期数", "PeriodEdit_5",
					"fi-bd-formplugin", new Object[0]));
			return Boolean.parseBoolean("false");
		}
		if (period - truetimes < truetimes && "3".equals(adjusttype)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当调整期策略为按季调整时，非调整期数应该大于默认调整次数", "PeriodEdit_6",
							"fi-bd-formplugin", new Object[0]));
			return Boolean.parseBoolean("false");
		}
		Date outlineBeginDate = (Date) model.getDataEntity().get("outlinebegindate");
		Date outlineEndDate = (Date) model.getDataEntity().get("outlineenddate");
		// Day count is inclusive: whole days of milliseconds between the dates plus one, so a
		// begin at 00:00:00 and an end at 23:59:59 of the same day give 0 + 1 = 1.
		int totaldays = (int) ((outlineEndDate.getTime() - outlineBeginDate.getTime()) / 86400000L) + 1;
		if (checkPerPeiordDate(period, totaldays, truetimes)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("一个会计期间至少为一天，会计期间数不得多于当年天数和默认调整期数之和", "PeriodEdit_7",
							"fi-bd-formplugin", new Object[0]));
			return Boolean.parseBoolean("false");
		}
		return Boolean.parseBoolean("true");
	}

	/**
	 * For a row in the middle, the next row must lie in another quarter and the selected row must
	 * be regular, so only a quarter's last regular period qualifies and each quarter end takes one
	 * adjusting row. For the last row, the last three rows must not all be adjusting, which caps
	 * the trailing run at three; a last row at index 0 or 1 skips that test.
	 */
	private boolean checkCanotInsert(IDataModel model) {
		// 判断是否为本季第一个调整期以及允许是否允许增加调整期
		DynamicObjectCollection entrys = model.getEntryEntity("period_entry");
		int size = entrys.size();
		int index = model.getEntryCurrentRowIndex("period_entry");
		if (index == -1)
			return false;
		if (index < size - 1) { // ①选中中间某个期间 ------应该判断下期是否属于同季的调整期
			DynamicObject curEntry = entrys.get(index); // 选中行所在的分录
			int curperiodquarter = curEntry.getInt("periodquarter");
			boolean curIsAdjust = curEntry.getBoolean("isadjustperiod");
			DynamicObject nextEntry = entrys.get(index + 1); // 选中行的下一个分录
			int nextperiodquarter = nextEntry.getInt("periodquarter");
			if (curperiodquarter == nextperiodquarter) // 若同一个调整期季——不允许新增（只能在季末时新增）
				return false;
			if (curIsAdjust)
				return false;
		} else if (index > 1) { // ②选中最后一期
			DynamicObjectCollection lastThreeEntitys = new DynamicObjectCollection();
			lastThreeEntitys.add(entrys.get(index));
			lastThreeEntitys.add(entrys.get(index - 1));
			lastThreeEntitys.add(entrys.get(index - 2));
			if (lastThreeEntitys.get(0).getBoolean("isadjustperiod")
					&& lastThreeEntitys.get(1).getBoolean("isadjustperiod")
					&& lastThreeEntitys.get(2).getBoolean("isadjustperiod"))
				return false;
		}

		return true;
	}

	/**
	 * Reads the isadjustperiod flag of the row at index; the index must be within the entry.
	 */
	private boolean checkIsAdjust(IDataModel model, int index) {
		DynamicObjectCollection entrys = model.getEntryEntity("period_entry");
		DynamicObject curEntry = entrys.get(index);
		return curEntry.getBoolean("isadjustperiod");

	}

	/**
	 * Returns false only when the row after index is adjusting; the last row always passes.
	 */
	private boolean checkIsLastAdjust(IDataModel model, int index) {
		DynamicObjectCollection entrys2 = model.getEntryEntity("period_entry");
		int lastIndex = entrys2.size() - 1;
		if (index != lastIndex) {
			DynamicObject nextEntry = entrys2.get(index + 1);
			boolean nextIsAdjust = nextEntry.getBoolean("isadjustperiod");
			if (nextIsAdjust)
				return false;
		}
		return true;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemkey = evt.getItemKey();
		IDataModel model = this.getModel();
		switch (itemkey.toLowerCase(Locale.ENGLISH)) {
		case "generateperiod_btn":
			generatePeriod();
			break;
		case "insertadjust":
			int row = model.getEntryCurrentRowIndex("period_entry");
			// row is the blank row inserted by beforeItemClick, which was made current there.
			setAdjustPeriodEntry(model, row);
			break;
		case "deleteadjust":
			// period drops by one to match the row deleted in beforeItemClick, then the field is
			// redrawn.
			model.beginInit();
			resetPeriod(model, -1);
			model.endInit();
			getView().updateView("period");
			break;
		}
	}

	/**
	 * Fills the blank row at row from the row above it. When the new row is last it takes the next
	 * period number with a plain label; otherwise it reuses the previous number with the "(调整)"
	 * label, e.g. after period 3 it shows 3 with that suffix. Its begin and end fall on the
	 * previous row's end day, and period rises by one.
	 */
	private void setAdjustPeriodEntry(IDataModel model, int row) {
		int size = model.getEntryEntity("period_entry").size();
		DynamicObject periousEntry = model.getEntryEntity("period_entry").get(row - 1);

		int year = Integer.parseInt(String.valueOf(model.getValue("periodyear1")));
		if (periousEntry == null)
			return;
		model.beginInit();
		model.setValue("periodnumber", size - 1 == row ? Integer.valueOf(periousEntry.getInt("periodnumber") + 1)
				: periousEntry.get("periodnumber"), row);
		model.setValue("periodnumber2",
				size - 1 == row ? Integer.valueOf(periousEntry.getInt("periodnumber") + 1)
						: String.format(
								ResManager.loadKDString("%s(调整)", "PeriodEdit_8", "fi-bd-formplugin", new Object[0]),
								periousEntry.get("periodnumber")),
				row);
		// begindate is the start of the previous row's end day and enddate copies that end, so the
		// adjusting row spans exactly that one day.
		model.setValue("begindate", getFormatBeginDate(periousEntry.getDate("enddate")).getTime(), row);
		model.setValue("enddate", periousEntry.get("enddate"), row);
		model.setValue("periodname", getPeriodName(year, ((Integer) model.getValue("periodnumber")).intValue(), true,
				(String) model.getValue("generatetype")), row);
		resetPeriod(model, 1);
		model.endInit();
		getView().updateView("period");
		getView().updateView("periodnumber", row);
		getView().updateView("periodnumber2", row);
		getView().updateView("periodname", row);
		getView().updateView("begindate", row);
		getView().updateView("enddate", row);
		// periodquarter and isadjustperiod are written after endInit, outside the init bracket
		// used for the fields above.
		model.setValue("periodquarter", periousEntry.get("periodquarter"), row);
		model.setValue("isadjustperiod", "1", row);
	}

	/**
	 * Adds count, positive or negative, to period; both callers wrap it in beginInit/endInit.
	 */
	private void resetPeriod(IDataModel model, int count) {
		int period = ((Integer) model.getValue("period")).intValue();
		model.setValue("period", Integer.valueOf(period + count));
	}

	/**
	 * Reads generatetype, adjusttype and times of one bd_period_type row by its id.
	 */
	private DynamicObject getPeriod(long type) {
		return QueryServiceHelper.queryOne("bd_period_type", "generatetype,adjusttype,times",
				new QFilter[] { new QFilter("id", "=", Long.valueOf(type)) });
	}

	private void setPeriod(Object periodType, Object adjustType, Object times) {
		IDataModel model = this.getModel();
		// Default count is 52 when the generate type is "3", otherwise 12, plus the adjustment
		// count, which is times doubled for adjusttype "3". Example: type "1", adjusttype "3",
		// times 2 gives 12 + 4 = 16. times arrives as an Object and is parsed from its string
		// form.
		int basenum = "3".equals(periodType) ? 52 : 12;
		int truetimes = "3".equals(adjustType) ? Integer.parseInt(String.valueOf(times)) * 2
				: Integer.parseInt(String.valueOf(times));
		model.setValue("period", Integer.valueOf(basenum + truetimes));
	}

	@Override
	public void afterLoadData(EventObject e) {
		// Rebuilds the entry from the stored bd_period rows of this outline rather than from the
		// saved entry. The year combo is reset to 1950 through 2049 here; lockField can narrow it
		// again.
		IDataModel model = getModel();
		long outlineId = ((Long) model.getDataEntity().getPkValue()).longValue();
		model.setValue("periodyear1", model.getValue("periodyear"));
		setYearComs(1950L, 2049L);

		Map<Object, DynamicObject> coll = getPeriodListByOutlineId(outlineId);
		model.deleteEntryData("period_entry");
		for (Map.Entry<Object, DynamicObject> entry : coll.entrySet()) {
			DynamicObject obj = entry.getValue();
			int rowIndex = model.createNewEntryRow("period_entry");

			boolean isadjustperiod = obj.getBoolean("isadjustperiod");
			long periodnumber = obj.getLong("periodnumber");
			model.setValue("periodid", obj.get("id"), rowIndex);
			model.setValue("periodnumber", Long.valueOf(periodnumber), rowIndex);
			// Adjusting rows outside quarter 4 get the "(调整)" number label, matching
			// generatePeriod, where a quarter-4 adjusting row keeps its plain number.
			model.setValue("periodnumber2",
					(false != isadjustperiod && obj.getInt("periodquarter") != 4)
							? String.format(
									ResManager.loadKDString("%s(调整)", "PeriodEdit_8", "fi-bd-formplugin", new Object[0]),
									Long.valueOf(periodnumber))
							: Long.valueOf(periodnumber),
					rowIndex);
			model.setValue("periodname", obj.get("name"), rowIndex);
			model.setValue("begindate", obj.get("begindate"), rowIndex);
			model.setValue("enddate", obj.get("enddate"), rowIndex);
			model.setValue("periodquarter", obj.get("periodquarter"), rowIndex);
			model.setValue("isadjustperiod", obj.get("isadjustperiod"), rowIndex);
		}
	}

	/**
	 * True when regular periods exceed the days available, e.g. 400 periods with 4 adjustments
	 * against 365 days gives 396 > 365.
	 */
	private boolean checkPerPeiordDate(int period, int totaldays, int truetimes) {
		return ((period - truetimes) > totaldays);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first entry of the change set is read. Several branches call generatePeriod,
		// which deletes and recreates every entry row, so manual row edits are replaced when
		// period, year or outline dates change.
		ChangeData changeData = e.getChangeSet()[0];
		DynamicObject obj = changeData.getDataEntity();
		IDataModel model = this.getModel();
		IFormView view = getView();
		String proName = e.getProperty().getName();
		int rowIndex = changeData.getRowIndex();
		Object newValue = changeData.getNewValue();
		String generatetype = (String) model.getValue("generatetype");

		switch (proName) {
		// 期间修改则根据期间数生成期间
		case "period": // 期间改变时，期间分录需要根据新的期间数重新生成；期间数不得多于当年天数与调整期数之和
			Date outlineBeginDate = (Date) model.getDataEntity().get("outlinebegindate");
			Date outlineEndDate = (Date) model.getDataEntity().get("outlineenddate");
			int totaldays = (int) ((outlineEndDate.getTime() - outlineBeginDate.getTime()) / 86400000L) + 1;
			String adjusttype = (String) model.getValue("adjusttype");
			DynamicObject group = (DynamicObject) model.getValue("group");
			int times = group.getInt("times");
			int truetimes = "3".equals(adjusttype) ? times * 2 : times;
			// A count that is too high is clamped to totaldays + truetimes with a tip and rows are
			// not rebuilt; e.g. 365 days and 4 adjustments clamp 400 to 369.
			if (checkPerPeiordDate(((Integer) changeData.getNewValue()).intValue(), totaldays, truetimes)) {
				model.beginInit();
				model.setValue("period", Integer.valueOf(totaldays + truetimes));
				model.endInit();
				this.getView().showTipNotification(ResManager.loadKDString(
						"一个会计期间至少为一天，会计期间数不得多于当年天数和默认调整期数之和", "PeriodEdit_7", "fi-bd-formplugin", new Object[0]));
				this.getView().updateView("period");
			} else {
				generatePeriod();
			}
			// The first row is made current after either path.
			model.setEntryCurrentRowIndex("period_entry", 0);
			break;
		case "group": // 会计期间变更后 获取对应年度
			DynamicObject periodtype = (DynamicObject) obj.get("group");
			if (periodtype != null) {
				// The year becomes the one after this type's latest outline, or the current year
				// when none exists, as computed by getYear.
				long periodtype_id = ((Long) periodtype.get("id")).longValue();
				int periodyear = getYear(periodtype_id);
				model.setValue("periodyear1", String.valueOf(periodyear));
			}
			break;
		case "periodyear1": // 期间年度 改变后：（1）期间生成开始日期、（2）期间生成结束日期、（3）期间名称
			// periodyear1 is the combo the user edits; its value is copied into periodyear, whose
			// integer drives the outline date calculation.
			model.setValue("periodyear", model.getValue("periodyear1"));
			genPeriodDate(model, obj.getInt("periodyear"));
			if (newValue != null) // 如果有期间年度
				generatePeriod();
			break;
		case "outlinebegindate": // 会计期间开始日期变更
			// For generate types other than "1", a new begin date moves the end date to one year
			// later through setEndDate.
			if (!("1".equals(generatetype))) // 生成方式不为1时重新计算截止日期
				setEndDate(model);
			if (newValue != null) // 如果有期间开始日期
				generatePeriod(); // 生成
			break;
		case "outlinebegindate1": // 同步到会计期间开始日期
			model.setValue("outlinebegindate", model.getValue("outlinebegindate1"));
			break;
		case "outlineenddate": // 期间截止日期变更——重新生成期间
			if (newValue != null)
				generatePeriod();
			break;
		case "enddate": //仅当生成方式为自定义时，期间截止日期可修改
			if (!("4".equals(generatetype)))
				break;
			//调整期则与前一个非调整期一致（既同一天截止）
			resetPeriodEntry(rowIndex, newValue, proName, model);
			break;
		case "begindate": //仅当生成方式为自定义时，期间开始日期可修改
			if (!("4".equals(generatetype)))
				break;
			//调整期则与该次调整期一致（既同一天）
			resetPeriodEntry(rowIndex, newValue, proName, model);
			break;
		case "generatetype": //如果选择根据当前期间的开始日来，需要赋值
			if ("4".equals(generatetype)) {
				// Choosing type "4" copies the begin date into outlinebegindate1 and unlocks
				// period for a manual count.
				this.getModel().setValue("outlinebegindate1", this.getModel().getValue("outlinebegindate"));
				view.setEnable(Boolean.TRUE, new String[] { "period" });
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Computes a row's stored id from type id, year and period number: type*100000000 + year*10000
	 * + number*10, plus 1 for an adjusting row. A regular and an adjusting row with the same
	 * number thus differ by one, e.g. number 3 ends in 30 and 31. checkData uses these ids to find
	 * periods referenced by books or vouchers.
	 */
	private long getPeriodEntryIdByIndex(int rowIndex, IDataModel model) {
		DynamicObject period = model.getEntryEntity("period_entry").get(rowIndex);
		DynamicObject periodType = (DynamicObject) model.getValue("group");
		long typeId = periodType.getLong("id");// 会计期间类型id(长整型)
		int year = Integer.parseInt(String.valueOf(model.getValue("periodyear1")));
		int periodNum = period.getInt("periodnumber");
		boolean isAdjustPeriod = period.getBoolean("isadjustperiod");

		long pk = typeId * 100000000L + year * 10000L + periodNum * 10L;
		if (isAdjustPeriod) {
			pk += 1;
		}
		return pk;
	}

	/**
	 * Keeps neighbouring rows contiguous after a manual begindate or enddate edit on a row under
	 * type "4". Adjusting rows always collapse onto one day; each scan walks outwards over
	 * adjusting rows until the first regular row in that direction, whose edge date is moved. c
	 * holds the edited day and is shifted by one day only just before the row that needs it.
	 */
	private void resetPeriodEntry(int rowIndex, Object newValue, String key, IDataModel model) {
		DynamicObjectCollection entry = model.getEntryEntity("period_entry");
		Calendar c = Calendar.getInstance();
		IFormView view = getView();
		c.setTime((Date) newValue);
		switch (key) {
		case "enddate":
			DynamicObject curPeriod = entry.get(rowIndex);
			boolean curisAdjust = curPeriod.getBoolean("isadjustperiod");
			// 如果当前期间是调整期阶段 需要向上找到非调整期 并更新该期间的日期
			if (curisAdjust) {
				model.beginInit();
				// The edited adjusting row's begin moves to the start of the same day, so its
				// begin and end share one day.
				model.setValue("begindate", getFormatBeginDate(c.getTime()).getTime(), rowIndex);
				model.endInit();
				// 向上遍历 寻找归属于同一次调整期但未被修改的期间（该非调整期在密集输入时应该在紧邻分录的前端）
				for (int i = rowIndex - 1; i >= 0 && i < entry.size(); i--) {
					DynamicObject period = entry.get(i);
					boolean isAdjust = period.getBoolean("isadjustperiod");

					if (isAdjust) {
						// Adjusting rows above take the end-of-day time of the edited day for both
						// begin and end.
						Date adjustDate = getFormatEndDate(c.getTime()).getTime();
						model.beginInit();
						model.setValue("begindate", adjustDate, i);
						model.setValue("enddate", adjustDate, i);
						model.endInit();
						view.updateView("begindate", i);
						view.updateView("enddate", i);
						continue;
					}
					model.beginInit();
					// The first regular row above ends on the edited day, so the adjusting run
					// sits on that regular row's end day.
					model.setValue("enddate", getFormatEndDate(c.getTime()).getTime(), i);
					model.endInit();
					view.updateView("enddate", i);
					break;

				}
			}
			// 向下遍历 寻找属于同一次调整期的调整期 并更新他们的日期
			for (int i = rowIndex + 1; i < entry.size(); i++) {
				DynamicObject period = entry.get(i);
				boolean isAdjust = period.getBoolean("isadjustperiod");

				if (isAdjust) {
					model.beginInit();
					// Adjusting rows below share the edited day, from its start to its end.
					// Example: a regular row's end moved to the 20th with two adjusting rows after
					// it puts both on the 20th and starts the next regular row on the 21st.
					model.setValue("begindate", getFormatBeginDate(c.getTime()).getTime(), i);
					model.setValue("enddate", getFormatEndDate(c.getTime()).getTime(), i);
					model.endInit();
					view.updateView("begindate", i);
					view.updateView("enddate", i);
					continue;
				}
				// 遇到不是当前调整期的本次调整期阶段的结束
				// 更新其开始日期为主动修改的截止日+1天
				c.add(Calendar.DAY_OF_MONTH, 1);
				model.beginInit();
				model.setValue("begindate", getFormatBeginDate(c.getTime()).getTime(), i);
				model.endInit();
				view.updateView("begindate", i);
				break;
			}

			break;

		case "begindate":
			DynamicObject curPeriod1 = entry.get(rowIndex);
			boolean curisAdjust1 = curPeriod1.getBoolean("isadjustperiod");
			// 修改当期开始日期，若期间是调整期，要特殊处理：该期间截止日与开始日为同一天
			// 当选中的是调整期时
			if (curisAdjust1) {
				model.beginInit();
				// For an adjusting row, its end follows the new begin day.
				model.setValue("enddate", getFormatEndDate(c.getTime()).getTime(), rowIndex);
				model.endInit();
				view.updateView("enddate", rowIndex);
				// 向上遍历 寻找归属于同一次调整期但未被修改的期间（该非调整期在密集输入时应该在紧邻分录的前端）
				for (int i = rowIndex - 1; i >= 0 && i < entry.size(); i--) {
					DynamicObject period = entry.get(i);
					boolean isAdjust = period.getBoolean("isadjustperiod");

					if (isAdjust) {
						Date adjustDate = getFormatEndDate(c.getTime()).getTime();
						model.beginInit();
						model.setValue("begindate", adjustDate, i);
						model.setValue("enddate", adjustDate, i);
						model.endInit();
						view.updateView("begindate", i);
						view.updateView("enddate", i);
						continue;
					}
					model.beginInit();
					model.setValue("enddate", getFormatEndDate(c.getTime()).getTime(), i);
					model.endInit();
					view.updateView("enddate", i);
					break;
				}
				// 向下遍历 寻找属于同一次调整期的调整期 并且更新他们的日期
				for (int i = rowIndex + 1; i < entry.size(); i++) {
					DynamicObject period = entry.get(i);
					boolean isAdjust = period.getBoolean("isadjustperiod");

					if (isAdjust) {
						Date adjustDate = getFormatEndDate(c.getTime()).getTime();
						model.beginInit();
						model.setValue("begindate", adjustDate, i);
						model.setValue("enddate", adjustDate, i);
						model.endInit();
						view.updateView("begindate", i);
						view.updateView("enddate", i);
						continue;
					}
					// 遇到不是当前调整期的本次调整期阶段的结束
					// 更新其开始日期为主动修改的日期+1天
					c.add(Calendar.DAY_OF_MONTH, 1);
					model.beginInit();
					model.setValue("begindate", getFormatBeginDate(c.getTime()).getTime(), i);
					model.endInit();
					view.updateView("begindate", i);
					break;
				}
				// This break leaves the switch, so the regular-row logic below runs only when the
				// edited row is regular.
				break;
			}
			// 当选中的是非调整期的时候
			// 向上遍历 更新前面紧邻的调整期和上一个非调整期的截止日期
			c.add(Calendar.DAY_OF_MONTH, -1);
			for (int i = rowIndex - 1; i >= 0 && i < entry.size(); i--) {
				DynamicObject period = entry.get(i);
				boolean isAdjust = period.getBoolean("isadjustperiod");

				if (isAdjust) {
					Date adjustDate = getFormatEndDate(c.getTime()).getTime();
					model.beginInit();
					model.setValue("begindate", adjustDate, i);
					model.setValue("enddate", adjustDate, i);
					model.endInit();
					view.updateView("begindate", i);
					view.updateView("enddate", i);

					continue;
				}
				// 遇到上一个非调整期
				// 更新其截止日期为主动修改的开始日-1天
				model.beginInit();
				model.setValue("enddate", getFormatEndDate(c.getTime()).getTime(), i);
				model.endInit();
				view.updateView("enddate", i);

				break;
			}

			break;
		}
	}

	/**
	 * Sets outlineenddate one year after outlinebegindate, minus a day, at 23:59:59. Fields 5 and
	 * 2 are Calendar.DAY_OF_MONTH and MONTH. A begin on the 1st ends on the last day of the
	 * previous month a year later; a begin on a month's last day ends one day before that month's
	 * last day a year later, e.g. the 30th of a 30-day month ends on the 29th.
	 */
	private void setEndDate(IDataModel model) {
		Date beginDate = (Date) model.getValue("outlinebegindate");
		Calendar c = Calendar.getInstance();
		c.setTime(beginDate);
		if (c.getActualMaximum(5) == c.get(5)) {
			c.add(2, 12);
			c.set(5, c.getActualMaximum(5) - 1);
		} else {
			c.add(2, 12);
			c.add(5, -1);
		}
		model.setValue("outlineenddate", getFormatEndDate(c.getTime()).getTime());
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// For a new outline with a period type, the year comes from getYear; in other statuses it
		// is re-read from periodyear1. The type's generatetype, adjusttype and times are copied
		// onto the form and the default count set, then outline dates are recomputed unless the
		// form is in edit status, and rows are built. Without a type only the year is set and no
		// rows are built.
		super.afterCreateNewData(e);

		IDataModel model = this.getModel();
		DynamicObject periodtype = (DynamicObject) model.getValue("group");
		// The default is the current calendar year.
		int periodyear = Calendar.getInstance().get(Calendar.YEAR);
		if (periodtype != null) {
			long periodtype_id = periodtype.getLong("id");
			if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
				periodyear = getYear(periodtype_id);
			} else {
				periodyear = Integer.parseInt(String.valueOf(model.getValue("periodyear1")));
			}
			model.setValue("periodyear1", String.valueOf(periodyear));

			DynamicObject periodTypeObj = getPeriod(periodtype_id);
			Object periodType = periodTypeObj.get("generatetype");
			Object adjustType = periodTypeObj.get("adjusttype");
			Object times = periodTypeObj.get("times");
			model.setValue("generatetype", periodType);
			model.setValue("adjusttype", adjustType);
			model.setValue("times", times);
			setPeriod(periodType, adjustType, times);
		} else {
			model.setValue("periodyear1", String.valueOf(periodyear));
		}
		model.setValue("periodyear", Integer.valueOf(periodyear));
		if (periodtype == null)
			return;
		if (!(OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())))
			genPeriodDate(model, periodyear);

		generatePeriod();
	}

	private void setDateFormat() {
		// Pushes the current user's date format as the "df" entry of the item metadata of both
		// begin-date controls, then redraws them.
		IFormView view = this.getView();
		Long userID = ContextUtil.getUserId();
		String format = InteServiceHelper.getDateFormat(userID);
		Map<String, Object> editor = new HashMap<>();
		Map<String, Object> item = new HashMap<>();
		editor.put("df", format);
		item.put("item", editor);
		view.updateControlMetadata("outlinebegindate", item);
		view.updateControlMetadata("outlinebegindate1", item);
		view.updateView("outlinebegindate");
		view.updateView("outlinebegindate1");
	}

	@Override
	public void afterBindData(EventObject e) {
		// Locks fields through lockField, then sets editability by generate type: type "4" allows
		// a manual period count; other types lock period and the begindate, enddate and
		// periodquarter columns, passed with row index -1.
		super.afterBindData(e);
		lockField();
		IDataModel model = getModel();
		String generatetype = (String) model.getValue("generatetype");
		if ("4".equals(generatetype)) {
			this.getModel().setValue("outlinebegindate1", this.getModel().getValue("outlinebegindate"));
			this.getView().setEnable(Boolean.TRUE, new String[] { "period" });
		} else {
			this.getView().setEnable(Boolean.FALSE, new String[] { "period" });
			// 设置表格只读状态
			this.getView().setEnable(Boolean.FALSE, -1, new String[] { "begindate", "enddate", "periodquarter" });
		}

		setDateFormat();
	}

	private void lockField() {
		// Limits editing around neighbouring years of the same type. When earlier outlines exist,
		// the begin dates lock and the year combo shrinks to two items, the year before the
		// earliest stored year and the current year. When the next year's outline exists, year and
		// all outline dates lock, and outside add-new status the combo holds only the current
		// year.
		IFormView view = getView();
		IDataModel model = view.getModel();
		int periodyear = Integer.parseInt(String.valueOf(model.getValue("periodyear1")));
		DynamicObject group = (DynamicObject) model.getValue("group");
		if (group != null) { // 当前期间不为空
			QFilter qgroup = new QFilter("group", "=", Long.valueOf(group.getLong("id")));
			QFilter qperiodyear = new QFilter("periodyear", "<", Integer.valueOf(periodyear));
			DynamicObjectCollection lastPeriods = QueryServiceHelper.query("bd_periodoutline_tree", "id,periodyear",
					new QFilter[] { qgroup, qperiodyear }, "periodyear asc");
			if (!lastPeriods.isEmpty()) { // 若前面有期间
				view.setEnable(Boolean.FALSE, new String[] { "outlinebegindate", "outlinebegindate1" });
				List<ComboItem> comboitemList = new ArrayList<>();
				ComboEdit com = (ComboEdit) getControl("periodyear1");
				ComboItem lastitem = new ComboItem();
				LocaleString lcaption = new LocaleString(String
						.valueOf(lastPeriods.get(0).getInt("periodyear") - 1));
				lastitem.setCaption(lcaption);
				lastitem.setValue(
						String.valueOf(String.valueOf(lastPeriods.get(0).getInt("periodyear") - 1)));
				comboitemList.add(lastitem);
				ComboItem nextitem = new ComboItem();
				LocaleString ncaption = new LocaleString(String.valueOf(periodyear));
				nextitem.setCaption(ncaption);
				nextitem.setValue(String.valueOf(String.valueOf(periodyear)));
				comboitemList.add(nextitem);
				com.setComboItems(comboitemList);
			}

			qperiodyear = new QFilter("periodyear", "=", Integer.valueOf(periodyear + 1));
			DynamicObject nextPeriod = QueryServiceHelper.queryOne("bd_periodoutline_tree", "id,outlinebegindate,outlineenddate",
					new QFilter[] { qgroup, qperiodyear });
			if (nextPeriod != null) { // 若后面有期间 不但期间开始日期、结束日期(outline..)不可修改，连期间年度也是
				view.setEnable(Boolean.FALSE,
						new String[] { "periodyear1", "outlinebegindate", "outlinebegindate1", "outlineenddate" });
			}
			// The combo is narrowed to the single current year only when a next-year outline
			// exists; otherwise the items set above are kept.
			if (!OperationStatus.ADDNEW.equals(view.getFormShowParameter().getStatus())) {
				DynamicObjectCollection entry = model.getEntryEntity("period_entry");
				Object[] periodids = new Object[entry.size()];
				for (int i = 0; i < entry.size(); i++) {
					periodids[i] = entry.get(i).get("periodid");
				}
				if (nextPeriod == null)// 后面没有期间时不限制年度下拉框
					return;
				// 设置时间年度下拉框值
				setYearComs(periodyear, periodyear);
			}

		}
	}

	private void genPeriodDate(IDataModel model, int year) {
		// Recomputes outline dates for year. With no begin date it starts on January 1 of that
		// year; otherwise the existing month and day move into that year. The end is one year on
		// minus a day, as in setEndDate. Neighbouring outlines then override this: a previous-year
		// outline fixes the begin to the day after its end, and a next-year outline fixes the end
		// to the day before its begin and the begin to that begin minus a year.
		Calendar c = Calendar.getInstance();
		Date begin = (Date) model.getValue("outlinebegindate");
		model.beginInit();
		if (begin == null) {// 如果未填写开始日期 则默认以年度选择框的值来生成开始截止日期
			int day = 1;
			c.set(year, 0, day);
			begin = getFormatBeginDate(c.getTime()).getTime();
			model.setValue("outlinebegindate", begin);
			model.setValue("outlinebegindate1", begin);
		} else {
			c.setTime(begin);
			int fixday = 0;
			// Fields 2 and 5 are MONTH (1 is February) and DAY_OF_MONTH. Moving February 29 into a
			// year not divisible by four makes the lenient Calendar roll it to March 1, so the
			// extra -1 day lands on February 28.
			if (year % 4 != 0) { // 如果当前年度不是闰年
				if (c.get(2) == 1 && c.get(5) == 29) { // 而开始日期却是2月29 那么替换为2月28号
					fixday = -1;
				}
			}
			c.set(1, year);
			c.add(5, fixday);
			begin = getFormatBeginDate(c.getTime()).getTime();
			model.setValue("outlinebegindate", begin);
			model.setValue("outlinebegindate1", begin);
		}
		if (c.getActualMaximum(5) == c.get(5)) {
			c.add(2, 12);
			c.set(5, c.getActualMaximum(5) - 1);
		} else {
			c.add(2, 12);
			c.add(5, -1);
		}
		Date endDate = getFormatEndDate(c.getTime()).getTime();
		model.setValue("outlineenddate", endDate);

		DynamicObject periodtype = (DynamicObject) model.getValue("group");

		QFilter qtype = new QFilter("group", "=", Long.valueOf(Long.parseLong(String.valueOf(periodtype.getPkValue()))));
		// Only outlines of year-1 or year+1 are fetched, in ascending order, so a previous year is
		// applied before a next year.
		QFilter qyear = new QFilter("periodyear", "=", Integer.valueOf(year - 1))
				.or(new QFilter("periodyear", "=", Integer.valueOf(year + 1)));

		DynamicObjectCollection periodoutlines = QueryServiceHelper.query("bd_periodoutline_tree",
				"id,periodyear,outlinebegindate,outlineenddate", new QFilter[] { qtype, qyear }, "periodyear asc");
		if (!periodoutlines.isEmpty()) {
			for (DynamicObject outline : periodoutlines) {
				int periodyear = outline.getInt("periodyear");
				if (year - 1 == periodyear) {
					Date outlineenddate = outline.getDate("outlineenddate");
					c.setTime(outlineenddate);
					c.add(5, 1);
					Date thisBegin = getFormatBeginDate(c.getTime()).getTime();
					model.setValue("outlinebegindate", thisBegin);
					model.setValue("outlinebegindate1", thisBegin);
					setEndDate(model);
					// A previous-year outline fixes the begin, so both begin fields lock; type "4"
					// keeps the end date editable.
					getView().setEnable(Boolean.FALSE, new String[] { "outlinebegindate", "outlinebegindate1" });
					if ("4".equals(periodtype.getString("generatetype"))) {
						getView().setEnable(Boolean.TRUE, new String[] { "outlineenddate" });
					}
					continue;
				}

				Date outlinebegindate = outline.getDate("outlinebegindate");
				c.setTime(outlinebegindate);
				c.add(5, -1);
				Date thisEnd = getFormatEndDate(c.getTime()).getTime();
				model.setValue("outlineenddate", thisEnd);

				c.setTime(outlinebegindate);
				c.add(1, -1);
				Date thisBegin = getFormatBeginDate(c.getTime()).getTime();
				model.setValue("outlinebegindate", thisBegin);
				model.setValue("outlinebegindate1", thisBegin);

				// A next-year outline fixes the end, so the end field locks; type "4" keeps the
				// begin fields editable.
				getView().setEnable(Boolean.FALSE, new String[] { "outlineenddate" });
				if ("4".equals(periodtype.getString("generatetype"))) {
					getView().setEnable(Boolean.TRUE, new String[] { "outlinebegindate", "outlinebegindate1" });
				}
			}
		}
		model.endInit();
		getView().updateView("outlineenddate");
		getView().updateView("outlinebegindate1");
		getView().updateView("outlinebegindate");
	}

	/**
	 * Chinese names use the plain number, e.g. year Y, number 5, adjusting gives "Y年5期(调整)". Other
	 * languages get a zero-padded number from 1000+n: three digits for type "4" ("005"), two
	 * otherwise ("05"), placed first in the localized pattern.
	 */
	private String getPeriodName(int year, int periodNum, boolean isAdjustPeriod, String generatetype) {
		String pnumber = "4".equals(generatetype) ? String.valueOf(1000 + periodNum).substring(1)
				: String.valueOf(1000 + periodNum).substring(2);
		String adjustStr = isAdjustPeriod
				? ResManager.loadKDString("(调整)", "PeriodEdit_8", "fi-bd-formplugin", new Object[0])
				: "";
		String znFormat = ResManager.loadKDString("%1$d年%2$s期%3$s", "PeriodEdit_10", "fi-bd-formplugin",
				new Object[0]);
		String usFormat = ResManager.loadKDString("期 %1$s 年 %2$d %3$s", "PeriodEdit_11", "fi-bd-formplugin",
				new Object[0]);
		Lang lang = RequestContext.get().getLang();
		if (Lang.zh_CN.equals(lang)) {
			// 中文会计期间名称格式为：yyyy年xx期，若为调整期为yyyy年xx期(调整)
			return String.format(znFormat, new Object[] { Integer.valueOf(year), Integer.valueOf(periodNum), adjustStr });
		}
		// 其他语言使用补零后的期间号
		return String.format(usFormat, new Object[] { pnumber, Integer.valueOf(year), adjustStr });
	}

	private void generatePeriod() {
		// Rebuilds all entry rows from scratch: validates the count, requires a year, resets the
		// count to the default for types other than "4", asks getPeriodList for ordered row maps
		// and writes each into a freshly created row inside one init bracket.
		IDataModel model = this.getModel();
		if (!checkBeforeGen(model, (Integer) model.getValue("period")))
			return;
		IFormView view = this.getView();
		String generatetype = (String) model.getValue("generatetype");
		String _year = String.valueOf(model.getValue("periodyear1"));
		if (StringUtils.isEmpty(_year.trim())) {
			view.showTipNotification(
					ResManager.loadKDString("请输入会计年度", "PeriodEdit_12", "fi-bd-formplugin", new Object[0]));
			return;
		}
		int periodyear = Integer.parseInt(_year);
		String adjusttype = (String) model.getValue("adjusttype");
		DynamicObject periodtype = (DynamicObject) model.getValue("group");
		Object times = periodtype.get("times");
		// For types other than "4", setPeriod recomputes period before rows are listed, so a
		// manual count survives only for type "4".
		if (!("4".equals(generatetype)))
			setPeriod(generatetype, adjusttype, times);
		List<Map<String, Object>> list = getPeriodList(generatetype, periodyear);
		if (list == null)
			return;
		Map<String, Object> map = null;
		model.deleteEntryData("period_entry");
		model.beginInit();
		model.batchCreateNewEntryRow("period_entry", list.size());
		for (int i = 0; i < list.size(); i++) {
			map = list.get(i);
			String isadjust = map.get("isAdjustPeriod").toString();
			String periodnumber = map.get("periodNumber").toString();
			model.setValue("periodnumber", periodnumber, i);
			// The "(调整)" number label is added only to adjusting rows outside quarter 4 when
			// adjusttype is not "2"; the name's suffix depends only on the adjusting flag.
			String periodNumber2 = (!"0".equals(isadjust)) && (!"2".equals(adjusttype))
					&& (!"4".equals(String.valueOf(map.get("quarter")))) ? String.format(
							ResManager.loadKDString("%s(调整)", "PeriodEdit_8", "fi-bd-formplugin", new Object[0]),
							periodnumber) : periodnumber;
			model.setValue("periodnumber2", periodNumber2, i);
			model.setValue("periodname", getPeriodName(periodyear, Integer.parseInt(periodnumber), "1".equals(isadjust),
					generatetype), i);

			model.setValue("begindate", (Date) map.get("beginDate"), i);
			model.setValue("enddate", (Date) map.get("endDate"), i);
			model.setValue("periodquarter", map.get("quarter").toString(), i);
			model.setValue("isadjustperiod", isadjust, i);
		}
		model.endInit();
		view.updateView("period");
		view.updateView("period_entry");
	}

	private List<Map<String, Object>> getPeriodList(String generatetype, int periodyear) {
		// Produces one map per period in order. Adjusting positions are chosen first; every other
		// position is a regular period that follows on from the previous one, starting at
		// outlinebegindate, and the last regular period always ends at outlineenddate. An
		// adjusting row reuses the end date of the regular period before it as both begin and end.
		List<Map<String, Object>> list = new ArrayList<>();
		Calendar c = Calendar.getInstance();
		Map<String, Object> map = null;
		IDataModel model = getModel();
		String adjusttype = (String) model.getValue("adjusttype");
		int period = ((Integer) model.getValue("period")).intValue();
		Date outlineBeginDate = (Date) model.getDataEntity().get("outlinebegindate");
		Date outlineEndDate = (Date) model.getDataEntity().get("outlineenddate");
		c.setTime(outlineBeginDate);
		// endDate starts as the end of today and is replaced by each regular period's end; it is
		// used as is only when position 1 is an adjusting one.
		Date endDate = getFormatEndDate(new Date()).getTime();
		int endday = 0;
		String isAdjustPeriod = "0";
		DynamicObject group = (DynamicObject) model.getValue("group");
		int times = group.getInt("times");
		int truetimes = "3".equals(adjusttype) ? times * 2 : times; // 调整次数
		// 计算出调整期的期间号
		List<Integer> adjustPeriodNums = new ArrayList<>(truetimes);
		// Example: period 16, truetimes 4, adjusttype "3" gives 16/4*i = 4, 8, 12 and then 16.
		// Adjusttype "2" with 14 periods and 2 adjustments gives 13 and 14 at the end. Integer
		// division rounds uneven spacing down, but the last adjustment is forced to the final
		// position.
		for (int i = 1; i <= truetimes; i++) {
			// 调整策略为2时调整期集中在末尾，否则按期间数平均分布；最后一个调整期固定为最后一期
			int index = "2".equals(adjusttype) ? period - truetimes + i : period / truetimes * i;
			if (i == truetimes)
				index = period;
			adjustPeriodNums.add(index);
		}

		int totaldays = (int) ((outlineEndDate.getTime() - outlineBeginDate.getTime()) / 86400000L) + 1;
		// dayOfPerPeriod is used only by type "4": days split evenly over regular periods by
		// integer division, with the remainder absorbed by the last period, which ends at
		// outlineEndDate.
		int dayOfPerPeriod = totaldays / (period - truetimes);
		int periodindex = 1;// 当前期间号
		int indexOfQuarter = 0;// 当前季(初始为0)
		int indexOfUnAdjustPeriod = 0;// 当前非调整期期号
		int countOfUnAdjustPeriod = period - truetimes;
		for (int i = 0; i < period; i++) {
			if (adjustPeriodNums.contains(Integer.valueOf(i + 1))) { // 当前应为调整期 开始与截止日期是同一天
				isAdjustPeriod = "1";
				// An adjusting row takes the number of the regular row before it by stepping
				// periodindex back before the increment, unless the quarter is 4 or its ordinal is
				// not below the count of regular periods. Trace with 16 periods and 4 adjustments:
				// regulars 1, 2, 3 then adjusting 3, and so on; after regulars 10, 11, 12 the last
				// adjusting row, in quarter 4, gets 13.
				if ((indexOfQuarter != 4) && ((adjustPeriodNums.indexOf(Integer.valueOf(i + 1)) + 1) < countOfUnAdjustPeriod))// 如果当前不是4季，且当前调整期号不是季末最后一期
					periodindex--;
				map = convertToMap(periodindex++, endDate, endDate, indexOfQuarter, isAdjustPeriod);
				list.add(map);
				continue;
			}

			++indexOfUnAdjustPeriod;
			isAdjustPeriod = "0";
			// Type "3" periods span seven days (start + 6) and type "4" periods span
			// dayOfPerPeriod days.
			if ("3".equals(generatetype) || "4".equals(generatetype)) {
				if ("3".equals(generatetype))// 类型 周
					c.add(5, 6);
				else
					c.add(5, dayOfPerPeriod - 1);
				endDate = c.getTime();
			} else {
				// Other types advance by a month; fields 5 and 2 are DAY_OF_MONTH and MONTH. From
				// a start on the 1st endday is 0, and day 0 of the next month is the last day of
				// the start month under the lenient Calendar; from the 15th the period ends on the
				// 14th of the next month. A start on a month's last day ends a day before the next
				// month's last day, and a start day past the next month's length ends on that
				// month's last day.
				int curDate = c.get(5);
				int lastdayofcurmonth = c.getActualMaximum(5);
				c.add(2, 1);
				int lastdayofnextmonth = c.getActualMaximum(5);
				if (curDate == lastdayofcurmonth) {
					endday = lastdayofnextmonth - 1;
				} else {
					if (curDate > lastdayofnextmonth)
						endday = lastdayofnextmonth;
					else {
						endday = curDate - 1;
					}
				}
				c.set(5, endday);
				endDate = c.getTime();
			}

			// 判断是否进入下一季
			if (indexOfUnAdjustPeriod > (countOfUnAdjustPeriod / 4 * indexOfQuarter) && ++indexOfQuarter > 4)
				indexOfQuarter = 4;
			if (indexOfUnAdjustPeriod == period - truetimes) {
				endDate = outlineEndDate;
			}
			map = convertToMap(periodindex++, outlineBeginDate, endDate, indexOfQuarter, isAdjustPeriod);
			list.add(map);
			// c continues from this period's end, so the next regular period begins on the
			// following day.
			c.add(5, 1);
			outlineBeginDate = c.getTime();

		}

		return list;
	}

	private Map<String, Object> convertToMap(int i, Date beginDate, Date endDate, int quarter, String isAdjustPeriod) {
		// Packs one row, moving begin to 00:00:00.000 and end to 23:59:59.000 of their days, under
		// the keys generatePeriod reads.
		Map<String, Object> map = new HashMap<>();
		Calendar todayStart = getFormatBeginDate(beginDate);
		Calendar todayEnd = getFormatEndDate(endDate);
		map.put("periodNumber", Integer.valueOf(i));
		map.put("beginDate", todayStart.getTime());
		map.put("endDate", todayEnd.getTime());
		map.put("quarter", Integer.valueOf(quarter));
		map.put("isAdjustPeriod", isAdjustPeriod);
		return map;
	}

	private Calendar getFormatBeginDate(Date beginDate) {
		Calendar todayStart = Calendar.getInstance();
		todayStart.setTime(beginDate);
		// Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND; the day is kept and the
		// time set to midnight.
		todayStart.set(11, 0);
		todayStart.set(12, 0);
		todayStart.set(13, 0);
		todayStart.set(14, 0);
		return todayStart;
	}

	private Calendar getFormatEndDate(Date endDate) {
		Calendar todayEnd = Calendar.getInstance();
		todayEnd.setTime(endDate);
		// Same fields set to 23:59:59.000, so a begin and an end on one day still match when
		// checkData compares them as yyyyMMdd.
		todayEnd.set(11, 23);
		todayEnd.set(12, 59);
		todayEnd.set(13, 59);
		todayEnd.set(14, 0);
		return todayEnd;
	}

	private int getYear(long periodTypeId) {
		// Only the newest outline of the type is read, ordered by year descending with a limit of
		// one. With a result it returns that year plus one and narrows the combo to that single
		// year; with none it returns the current year and offers 1950 through 2049.
		QFilter periodTypeF = new QFilter("group", "=", Long.valueOf(periodTypeId));
		DynamicObjectCollection period = QueryServiceHelper.query("bd_periodoutline_tree", "periodyear",
				new QFilter[] { periodTypeF }, "periodyear desc", 1);
		int periodYear = 0;
		if (period == null || period.isEmpty()) {// 如果最后一个期间为空 返回当前的年（作下拉框初始值）
			periodYear = Calendar.getInstance().get(Calendar.YEAR);
			setYearComs(1950L, 2049L);
		} else { // 若末尾期间非空
			periodYear = period.get(0).getInt("periodyear") + 1; // 返回当前期间表中的最后一个期间的下一年
			setYearComs(periodYear, periodYear);
		}
		return periodYear;
	}

	private void setYearComs(long start, long end) {
		// Replaces the periodyear1 combo items with every year from start to end inclusive, using
		// the year string as both caption and value.
		List<ComboItem> list = new ArrayList<>();
		ComboEdit com = (ComboEdit) getControl("periodyear1");
		for (long i = start; i <= end; i++) {
			ComboItem citem = new ComboItem();
			LocaleString caption = new LocaleString(String.valueOf(i));
			citem.setCaption(caption);
			citem.setValue(String.valueOf(i));
			list.add(citem);
		}
		com.setComboItems(list);
	}

	private Map<Object, DynamicObject> getPeriodListByOutlineId(long outlineId) {
		// Loads the stored period rows of one outline; afterLoadData creates entry rows in the
		// map's iteration order.
		QFilter[] qfArr = new QFilter[1];
		qfArr[0] = new QFilter("periodoutline", "=", Long.valueOf(outlineId));
		Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bd_period",
				"id,name,number,periodnumber,begindate,enddate,periodquarter,isadjustperiod", qfArr, "id");
		return result;
	}

	private boolean checkData() {
		// 保存前的校验：①会计期间数必须等于期间分录的分录条数，否则点击生成按钮刷新分录；
		// ②会计期间的开始日期和期间截止日期需和会计期间分录里的开始日期和期间截止日期一致，否则提交失败；
		// ③当会计期间的生成方式不为自定义时，期间开始日期必须按照1号定义，否则提交失败；
		// ④需限制跨年增加会计期间，已存在的会计年度，不能跨年增加会计期间；
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		// 会计期间开始日期
		Date outlineBeginDate = (Date) model.getDataEntity().get("outlinebegindate");
		int outLineBeginDateIntVal = Integer.parseInt(sdf1.format(outlineBeginDate));
		// 会计期间结束日期
		Date outlineEndDate = (Date) model.getDataEntity().get("outlineenddate");
		int outlineEndDateIntVal = Integer.parseInt(sdf1.format(outlineEndDate));
		// 会计期间的开始日期
		Calendar beginCal = Calendar.getInstance();
		beginCal.setTime(outlineBeginDate);
		// 当前会计年度
		int periodYear = getModel().getDataEntity().getInt("periodyear1");
		// 获取会计期间的entry，判斷period_entry数据
		DynamicObjectCollection list = model.getEntryEntity("period_entry");
		if (list.isEmpty()) {
			view.showTipNotification(
					ResManager.loadKDString("请先进行会计期间生成操作", "PeriodEdit_13", "fi-bd-formplugin", new Object[0]));
			return false;
		}
		// 获取会计期间的期间数
		int periodcount = ((Integer) model.getValue("period")).intValue();
		// 获取期间分录的行数
		int entryCount = model.getEntryRowCount("period_entry");
		if (periodcount != entryCount) {
			view.showTipNotification(
					ResManager.loadKDString("会计期间数不等于期间明细分录数量", "PeriodEdit_14", "fi-bd-formplugin", new Object[0]));
			return false;
		}

		// 获取会计期间entry中第1个期间的开始日期
		DynamicObject firstEntry = list.get(0);
		Date firstEntryDate = firstEntry.getDate("begindate");
		// 检验会计期间的开始日期
		int firstEntryDateIntVal = Integer.parseInt(sdf1.format(firstEntryDate));
		if (firstEntryDateIntVal != outLineBeginDateIntVal) {
			view.showTipNotification(ResManager.loadKDString("会计期间明细里的开始日期和基本信息中的开始日期不一致",
					"PeriodEdit_15", "fi-bd-formplugin", new Object[0]));
			return false;
		}
		int dayOfMonth = beginCal.get(5);
		String generatetype = (String) model.getValue("generatetype");
		// 当会计期间的生成方式不为自定义时
		if (((dayOfMonth != 1)) && (!("4".equals(generatetype)))) {
			view.showTipNotification(ResManager.loadKDString("只有当生成方式为自定义时，开始日期才可以定义到非1号日期",
					"PeriodEdit_16", "fi-bd-formplugin", new Object[0]));
			return false;
		}
		if ("4".equals(generatetype)) {
			// 校验每一期明细期间的开始日期不能大于结束日期
			DynamicObjectCollection periodentry = model.getEntryEntity("period_entry");
			Date lastEndDate = null;
			int lastEndDateIntVal = 0;
			// For type "4", rows are scanned in order while lastEndDate tracks the last regular
			// row's end; adjusting rows before any regular row are not compared. Example: a
			// regular row ending on the 31st followed by adjusting rows on the 31st passes, while
			// an adjusting row on the 30th fails.
			for (int i = 0; i < periodentry.size(); i++) {
				DynamicObject period = periodentry.get(i);
				// 获取期间明细的开始日期
				Date beginDate = period.getDate("begindate");
				// 获取期间明细的结束日期
				Date endDate = period.getDate("enddate");
				String beginDateStr = sdf1.format(beginDate);
				String endDateStr = sdf1.format(endDate);
				int beginDateIntVal = Integer.parseInt(beginDateStr);
				int endDateIntVal = Integer.parseInt(endDateStr);
				// 是否是调整期
				boolean isAdjust = period.getBoolean("isadjustperiod");

				// 每一期明细期间的开始日期不能大于结束日期
				if (beginDateIntVal > endDateIntVal) {
					view.showTipNotification(ResManager.loadKDString("每一期明细期间的开始日期不能大于结束日期",
							"PeriodEdit_17", "fi-bd-formplugin", new Object[0]));
					return false;
				}
				if (lastEndDate != null) {
					String lastEndDateStr = sdf1.format(lastEndDate);
					lastEndDateIntVal = Integer.parseInt(lastEndDateStr);
					// 调整期：(期间明细)每一期调整期的起始日应与结束日同一天，且与上一个非调整期的截至日为同一天
					if (isAdjust && (beginDateIntVal != endDateIntVal || lastEndDateIntVal != beginDateIntVal)) {
						view.showTipNotification(ResManager.loadKDString(
								"每一期调整期的开始日期应该等于结束日期，且与上一个非调整的结束日期相同",
								"PeriodEdit_18", "fi-bd-formplugin", new Object[0]));
						return false;
					}
				}
				// 非调整期：需要记录下来每次非调整期的结束日期，便于校验
				if (!isAdjust) {
					lastEndDate = endDate;
					String lastEndDateStr = sdf1.format(lastEndDate);
					lastEndDateIntVal = Integer.parseInt(lastEndDateStr);
				}
			}
			// 最后一个非调整期的结束日期必须与会计期间基础信息里的期末日期一致
			if (lastEndDateIntVal != outlineEndDateIntVal) {
				view.showTipNotification(ResManager.loadKDString("最后一期非调整期的结束日期与基本信息中的结束日期不一致",
						"PeriodEdit_19", "fi-bd-formplugin", new Object[0]));
				return false;
			}
		}
		// 新增会计期间不能跨年度
		// 获取当前会计期间类型下所有已生成的会计期间年度，判断是否有新增跨年度需求
		DynamicObject type = (DynamicObject) model.getValue("group");
		// All outlines of this type are listed; outside add-new status the current outline is
		// excluded by id so it is not compared with itself.
		String sql = String.format(
				"select fperiodyear,fbegindate from t_bd_periodoutline where fgroupid=%d",
				Integer.valueOf(type.getPkValue().toString()));
		if (!OperationStatus.ADDNEW.equals(view.getFormShowParameter().getStatus())) {
			long id = ((Long) model.getValue("id")).longValue();
			sql = sql + " and fid <> " + id;
		}
		// try-with-resources closes the DataSet even on the early return inside the loop.
		try (DataSet periodoutline = DB.queryDataSet("fi.bd.PeriodEdit", DBRoute.of("fi"), sql)) {
			// 3000 and 0 are sentinels that stay unchanged only when the query returns no rows.
			int maxYear = 0;// 当前会计期间类型下所有会计期间年度最大值
			int minYear = 3000;// 当前会计期间类型下所有会计期间年度最小值
			while (periodoutline.hasNext()) {
				Row row = periodoutline.next();
				Date fbegindate = row.getDate("fbegindate");
				int year = row.getInteger("fperiodyear");
				maxYear = maxYear > year ? maxYear : year;
				minYear = minYear < year ? minYear : year;
				// Only the next year's outline is compared: its begin must be the day after this
				// outline's end, matched field by field on year, month and day.
				if (year == periodYear + 1) {
					// 下一年度的开始日期应为本年度结束日期的下一天
					// 否则也不让新增----必须保持一致
					Calendar c = Calendar.getInstance();
					c.setTime(outlineEndDate);
					c.add(5, 1);
					// 下一个期间
					int curYear = c.get(1);
					int curMonth = c.get(2);
					int curDate = c.get(5);
					c.setTime(fbegindate);
					int nextYear = c.get(1);
					int nextMonth = c.get(2);
					int nextDate = c.get(5);
					if (curYear == nextYear && curMonth == nextMonth && curDate == nextDate) {
						continue;
					}
					view.showTipNotification(ResManager.loadKDString("会计期间的结束日期应该与下一年度的开始日期保持连续",
							"PeriodEdit_20", "fi-bd-formplugin", new Object[0]));
					return false;
				}
			}
			// 最小、最大年度仍为初始值时表示没有其他年度
			if (minYear != 3000 && maxYear != 0) {
				// With existing years m to M, any periodYear from m-1 to M+1 passes, so a new year
				// can only extend the range by one at either end.
				if (periodYear < minYear - 1 || periodYear > maxYear + 1) {
					view.showTipNotification(ResManager.loadKDString("不允许跨年增加会计期间",
							"PeriodEdit_21", "fi-bd-formplugin", new Object[0]));
					return false;
				}
			}
		}
		for (DynamicObject entry : list) {
			String periodName = entry.getString("periodname");
			if (periodName == null || periodName.isEmpty()) {
				view.showTipNotification(ResManager.loadKDString("期间名称不能为空", "PeriodEdit_24", "fi-bd-formplugin", new Object[0]));
				return false;
			}
		}
		boolean isNameRepite = isNameRepite(model);
		if (isNameRepite) {
			view.showTipNotification(ResManager.loadKDString("期间明细名称不唯一", "PeriodEdit_22", "fi-bd-formplugin", new Object[0]));
			return false;
		}

		// Maps each computed period id to its row index; the ids feed both reference queries and
		// let changeNameCheck find the row again.
		Map<Long, Integer> periodIndexMap = new HashMap<Long, Integer>(8);
		for (int row = 0; row < list.size(); row++) {
			periodIndexMap.put(getPeriodEntryIdByIndex(row, model), row);
		}

		//根据期间id从主账簿以及凭证中获取被引用的期间id
		Set<Long> periodIdFromAccountBook = getPeriodIdFromAccountBook(periodIndexMap.keySet());
		Set<Long> periodIdFromVoucher = getPeriodIdFromVoucher(periodIndexMap.keySet());

		Set<Long> usedPeriodIdSet = new HashSet<>(8);
		usedPeriodIdSet.addAll(periodIdFromAccountBook);
		usedPeriodIdSet.addAll(periodIdFromVoucher);

		String errorMsg = changeNameCheck(model, periodIndexMap, usedPeriodIdSet);
		if (!errorMsg.isEmpty()) {
			view.showTipNotification(errorMsg);
			return false;
		}
		return true;
	}

	private boolean isNameRepite(IDataModel model) {
		// True when two rows share a name, or when any name already exists in bd_period for the
		// same type outside this outline. For a new outline (id null or 0), other outlines are
		// told apart by year instead of outline id.
		DynamicObject type = (DynamicObject) model.getValue("group");
		int periodyear = Integer.parseInt(String.valueOf(model.getValue("periodyear1")));
		Set<String> nameSet = new HashSet<>();
		DynamicObjectCollection periodentry = model.getEntryEntity("period_entry");
		for (DynamicObject entry : periodentry) {
			String name = entry.getString("periodname");
			if (nameSet.contains(name)) {
				return true;
			}
			nameSet.add(name);
		}

		QFilter qid = null;
		Long id = (Long) model.getValue("id");
		if (id == null || id.longValue() == 0L) {
			qid = new QFilter("periodyear", "!=", Integer.valueOf(periodyear));
		} else {
			qid = new QFilter("periodoutline", "!=", id);
		}
		boolean isRepite = QueryServiceHelper.exists("bd_period",
				new QFilter[] { new QFilter("periodtype", "=",
						Long.valueOf(Long.parseLong(String.valueOf(type.getPkValue())))),
						qid, new QFilter("name", "in", nameSet) });
		return isRepite;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Turns off the unsaved-change check before the form closes.
		e.setCheckDataChange(false);
		super.beforeClosed(e);
	}

	/**
	 * 检查被引用的期间明细是否修改了名称
	 * @param periodIndexMap 期间id和分录行号的映射
	 * @param usedPeriodIdSet 被引用的id集合
	 */
	private String changeNameCheck(IDataModel model, Map<Long, Integer> periodIndexMap, Set<Long> usedPeriodIdSet) {
		// Compares each referenced period's stored name with its current row name found through
		// periodIndexMap. Changed names are joined with "、" and the trailing separator removed,
		// e.g. names A and B give "A、B" in the message; an empty string means no conflict.
		StringBuilder errorMsg = new StringBuilder();
		Map<Long, String> periodNameMap = new HashMap<Long, String>(8);
		DynamicObject[] dyos = BusinessDataServiceHelper.load("bd_period", "id, name",
				new QFilter[] { new QFilter("id", "in", usedPeriodIdSet) });
		for (DynamicObject dyo : dyos) {
			periodNameMap.put(dyo.getLong("id"), dyo.getString("name"));
		}

		for (Map.Entry<Long, String> periodNameEntry : periodNameMap.entrySet()) {
			// Every loaded id was selected from periodIndexMap's keys by the reference queries, so
			// the lookup finds a row index.
			int index = periodIndexMap.get(periodNameEntry.getKey());
			String oldName = periodNameEntry.getValue();
			String newName = String.valueOf(model.getValue("periodname", index));
			if (oldName != null && !oldName.equals(newName)) {
				errorMsg.append(oldName).append("、");
			}
		}

		if (errorMsg.length() != 0) {
			errorMsg.deleteCharAt(errorMsg.length() - 1);
			return String
					.format(ResManager.loadKDString("%s已被引用，无法修改名称", "PeriodEdit_9", "fi-bd-formplugin", new Object[0]),
							errorMsg.toString());
		}

		return errorMsg.toString();
	}

	private Set<Long> getPeriodIdFromAccountBook(Set<Long> periodIdSet) {
		// Returns the ids among periodIdSet that are the current or start period of any account
		// book, bound as ? parameters in the order of periodIdSet.toArray().
		StringBuilder sql = new StringBuilder();
		sql.append(
				"select p.fid id from t_bd_period p inner join t_bd_period_l pl on p.fid = pl.fid where p.fid in (");
		sql.append(appendPlaceholder(periodIdSet.size()));
		sql.append(
				") and exists (select b.fid from t_bd_accountbooks b where b.fcurperiodid = p.fid or b.fstartperiodid = p.fid)");

		Set<Long> periodIds = new HashSet<Long>(8);
		try (DataSet dataSet = DB.queryDataSet("fi.bd.PeriodEdit", DBRoute.of("fi"), sql.toString(),
				periodIdSet.toArray())) {
			for (Row row : dataSet) {
				periodIds.add(row.getLong("id"));
			}
		}

		return periodIds;
	}

	private Set<Long> getPeriodIdFromVoucher(Set<Long> periodIdSet) {
		// Returns the ids among periodIdSet used by any voucher, reduced to distinct values.
		StringBuilder sql = new StringBuilder();
		sql.append(
				"select distinct t.fperiodid from (select distinct forgid, fbooktypeid, fperiodid from t_gl_voucher) t where t.fperiodid in (");
		sql.append(appendPlaceholder(periodIdSet.size()));
		sql.append(")");

		// 按期间id设置凭证表的分片提示
		ShardingHintContext.createAndSet("t_gl_voucher",
				new HintCondition[] { new HintCondition("fperiodid", FilterType.in_range, periodIdSet.toArray()) });
		Set<Long> periodIds = new HashSet<Long>(8);
		try (DataSet dataSet = DB.queryDataSet("fi.bd.PeriodEdit", DBRoute.of("fi"), sql.toString(),periodIdSet.toArray())) {
			for (Row row : dataSet) {
				periodIds.add(row.getLong("fperiodid"));
			}
		}

		return periodIds;
	}

	/**
	 * 添加?，用于动态sql
	 */
	private String appendPlaceholder(int size) {
		// Builds size placeholders separated by commas, e.g. 3 gives "?,?,?" and 0 gives an empty
		// string.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			sb.append('?');
			if (i < size - 1) {
				sb.append(',');
			}
		}
		return sb.toString();
	}

}
