/*
 * Turns the rows of one sheet into bill JSON objects and queues them for the import consumer.
 * handleRow checks that row 0 names the expected entity, reads row 2 as field names, picks the new
 * or old template, and routes each later row to buildBill or buildBillOld. A new bill starts when
 * the entity mapping reports that a row does not belong with the previous one. addNewBillData and
 * addNewEntryBatch then flush the gathered data through addBillData, which blocks on the shared
 * queue and reports progress. buildBill also spreads repeated asstactitem and currency column
 * groups in one row into extra entry rows. endDocument flushes the last bill and marks the URL
 * resolved.
 */
package kd.fi.bd.opplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.impt.SheetHandler;

import org.xml.sax.SAXException;

/**
 * 
 * SheetHandler - 对EXCEL的解析.
 * 
 */
class AccountBatchImportSheetHandler extends SheetHandler {

	private String url;
	private ImportContext ctx;
	private MainEntityType mainEntityType;
	private LinkedBlockingQueue<ImportBillData> dataQueue;
	private ImportLogger logger;
	/**
	 * Ordinal of the current bill within the file; it grows only when a new bill replaces a
	 * previous one, so all entry batches of one bill share it.
	 */
	private int dataIndex = 0;
	/**
	 * startRowNum is the sheet row where the current bill began; startEntryRowNum is where its
	 * current batch began, and their difference becomes the queued startRowIndex.
	 */
	private int startRowNum = 0;
	//上次反馈进度时的结束行号，用于控制进度反馈间隔
	private int lastStartRowNum = 0;
	private int startEntryRowNum = 0;
	//当前单据是否有校验错误
	private boolean errorData = false;
	/**
	 * Previous data row, which isSameOne compares with the next row to decide whether a new bill
	 * starts.
	 */
	private ParsedRow currentRow;
	private Map<Integer, String> nameRow;
	private ImportEntityMapping entityMapping;
	private boolean isNewFormat = true;
	private JSONObject data;
	/**
	 * Set when row 0 keeps the entity name in column 1 instead of column 0; the field-row format
	 * check then reads column 1 as well.
	 */
	private boolean hasErrorCol;

	/**
	 * KEY=核算项目分录组的起始列序号，VALUE=该组包含的列序号
	 */
	LinkedHashMap<Integer, Set<Integer>> forceInjectedAsstactitemColsMap = new LinkedHashMap<>(16);

	/**
	 * KEY=币别分录组的起始列序号，VALUE=该组包含的列序号
	 */
	LinkedHashMap<Integer, Set<Integer>> forceInjectedCurrencyColsMap = new LinkedHashMap<>(16);
	
	public ParsedRow getCurrentRow() {
		return currentRow;
	}

	public void setCurrentRow(ParsedRow currentRow) {
		this.currentRow = currentRow;
	}
    
    private Map<String, Object> option = new HashMap(16);
    
	private HeartBeat heartbeat;

	public AccountBatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url,
			Map<String, Object> option, HeartBeat heartbeat) {
		this.ctx = ctx;
		this.url = url;
		this.mainEntityType = mainEntityType;
		this.dataQueue = ctx.getDataQueue(url);
		this.logger = ctx.getLogger(url);
		this.option = option;
		this.heartbeat = heartbeat;
	}

	@Override
	public void handleRow(ParsedRow row) {
		if (this.heartbeat != null) {
            this.heartbeat.refresh();
        }
		int currRowNum = row.getRowNum();
		// Row 0 sets the logger's last row index and must hold "name # entity"; an empty row 0
		// skips the check.
		this.logger.setRowIndex(currRowNum);
		// 第0行实体检验
		if (currRowNum == 0) {
			// 设置最后行号
			this.logger.setLastRowIndex(getRowCount());
			if (row.isEmpty()) {
				return;
			}
			String entityName = row.get(0);
			if (StringUtils.isEmpty(entityName)) {
				// 如果为空，继续取第二列，兼容之前有两列时
				entityName = row.get(1);
				hasErrorCol = true;
			}
			// The text after the first " # " must equal the entity type name, ignoring case; "X #
			// Foo" matches a type named "foo". On mismatch, whatever data is open is queued, the
			// URL is marked resolved and the thrown exception reaches the plugin's catch.
			if (entityName == null || !entityName.contains(" # ")
					|| !this.mainEntityType.getName().equalsIgnoreCase(entityName.split(" # ", -1)[1])) {
				ImportBillData lastBillData = new ImportBillData(this.data, startRowNum, currRowNum);
				addBillData(lastBillData);
				this.ctx.setResolveComplete(url);
				throw new KDBizException(
						String.format(ResManager.loadKDString("数据模板与单据不匹配，引入失败！数据：%s", "ImportSheetHandler_0",
								"bos-form-business"), entityName));
			}
		}

		if (currRowNum == 2) { // 第2行为字段行
			this.nameRow = row.getData();
			// 识别需要强制注入的单元格对
			initForceColumns(nameRow);
			
			// 判断是不是新模板
			this.isNewFormat = !this.nameRow.get(this.hasErrorCol ? 1 : 0).contains(" # ");
			this.ctx.setNewFormat(this.isNewFormat);
			
		}
		
		// Row 2 is passed on too, because buildBillOld builds its mapping from it; buildBill
		// ignores it.
		if (currRowNum >= 2) {
			if (this.isNewFormat) {
				buildBill(row);
			} else {
				buildBillOld(row);
			}
		}
	}

	private void buildBill(ParsedRow row) {
		int currRowNum = row.getRowNum();
		// In the new template row 2 gives field names and row 3 field keys; both are needed before
		// any data row from row 4 on.
		if (currRowNum == 3) {
			// 第3行，标志：第2行为字段名，第3行为字段标识，第4行起为数据
			this.entityMapping = ImportEntityMapping.create(this.mainEntityType, nameRow, row.getData(), option);
		} else if (currRowNum > 3) {
			// 第4行起为数据
			try {
				// 判断是新单据还是已有单据增加行
				if (!this.entityMapping.isSameOne(this.currentRow, row.getData())) {
					// 新单据
					if (!addNewBillData(row)) {
						// An entity-empty row that would start a bill is dropped; finally still
						// records it as currentRow.
						return;
					}
				} else if (ctx.isBatchByEntry() && currRowNum - startEntryRowNum >= ctx.getBatchEntryRowSize()
						&& !addNewEntryBatch(row)) {
					return;
				}
				// 跳过空行
				if (row.isEmpty()) {
					// A blank row is skipped only after the bill and batch checks, so it can still
					// trigger a flush.
					return;
				}
				// push maps the row into the open bill, or into a discarded object when none is
				// open, and returns validation messages.
				List<String> errMsg = this.entityMapping.push(this.currentRow, row, this.data != null ? this.data : new JSONObject());
				// 对核算项目列，需要特殊处理
				if (data != null) {
					// After push, the last checkitementry row holds this sheet row's values; each
					// further asstactitem column group in the row becomes an extra entry row. With
					// groups starting at columns 10 and 16, group 10's cells fill the existing
					// last row and group 16's cells a new appended row.
					JSONArray checkitementry = (JSONArray) data.get("checkitementry");
					if (checkitementry.size() > 0) {
						// 第一次标志
						boolean isAsstactitemEntryFirst = true;
						// 遍历forceInjectedAsstactitemColsMap，拆出多行核算项目分录
						for (Map.Entry<Integer, Set<Integer>> entry : forceInjectedAsstactitemColsMap.entrySet()) {
							boolean isAddNew = false;
							JSONObject entryRow = null;
							// The map's insertion order decides which group fills the existing
							// row; only the first does.
							if (isAsstactitemEntryFirst) {
								isAsstactitemEntryFirst = false;
								// 首组补充到最后一行分录
								entryRow = checkitementry.getJSONObject(checkitementry.size() - 1);
							} else {
								isAddNew = true;
								// 构建新行
								entryRow = new JSONObject();
							}
							Set<Integer> value = entry.getValue();
							for (Integer colIndex : value) {
								String cellValue = row.get(colIndex);
								// Null cells are skipped so they never overwrite values that push
								// already set.
								if (cellValue == null) {
									continue;
								}
								String colName = nameRow.get(colIndex);
								if ("asstactitem.number".equals(colName) || "asstactitem.name".equals(colName)) {
									JSONObject asstactitemJson = null;
									// 核算项目
									Object asstactitem = entryRow.get("asstactitem");
									if (asstactitem == null) {
										asstactitemJson = new JSONObject();
									} else if (asstactitem instanceof JSONObject) {
										asstactitemJson = (JSONObject) asstactitem;
									} else {
										// 非JSONObject时重新初始化
										asstactitemJson = new JSONObject();
									}
									// 将number和name赋值此处（不论isAddNew标志，当前行新建或者是原来的）
									asstactitemJson.getInnerMap().put(colName.substring("asstactitem".length() + 1), cellValue);
									// number and name go into one nested asstactitem object, keyed
									// by the text after the prefix, so "asstactitem.name" becomes
									// "name"; an existing object is reused so both land together.
									entryRow.getInnerMap().put("asstactitem", asstactitemJson);
								} else {
									// 非核算项目直接填充本行列属性
									entryRow.getInnerMap().put(colName, cellValue);
								}
							}
							if (isAddNew) {
								checkitementry.add(entryRow);
							}
						}
						if (checkitementry.size() > 0) {
							data.put("checkitementry", checkitementry);
						}
					}
					// Currency groups are spread the same way, nesting "currency.number" and
					// "currency.name" as "number" and "name" under "currency".
					JSONArray currencyentry = (JSONArray) this.data.get("currencyentry");
					if (currencyentry.size() > 0) {
						// 第一次标志
						boolean isCurrencyEntryFirst = true;
						// 遍历forceInjectedCurrencyColsMap，拆出多行币别分录
						for (Map.Entry<Integer, Set<Integer>> entry : forceInjectedCurrencyColsMap.entrySet()) {
							boolean isAddNew = false;
							JSONObject entryRow = null;
							if (isCurrencyEntryFirst) {
								isCurrencyEntryFirst = false;
								// 首组补充到最后一行分录
								entryRow = currencyentry.getJSONObject(currencyentry.size() - 1);
							} else {
								isAddNew = true;
								// 构建新行
								entryRow = new JSONObject();
							}
							Set<Integer> value = entry.getValue();
							for (Integer colIndex : value) {
								String cellValue = row.get(colIndex);
								if (cellValue == null) {
									continue;
								}
								String colName = nameRow.get(colIndex);
								if ("currency.number".equals(colName) || "currency.name".equals(colName)) {
									JSONObject itemJson = null;
									// 币别
									Object asstactitem = entryRow.get("currency");
									if (asstactitem == null) {
										itemJson = new JSONObject();
									} else if (asstactitem instanceof JSONObject) {
										itemJson = (JSONObject) asstactitem;
									} else {
										itemJson = new JSONObject();
									}
									// 将number和name赋值此处（不论isAddNew标志，当前行新建或者是原来的）
									itemJson.getInnerMap().put(colName.substring("currency".length() + 1), cellValue);
									entryRow.getInnerMap().put("currency", itemJson);
								} else {
									entryRow.getInnerMap().put(colName, cellValue);
								}
							}
							if (isAddNew) {
								currencyentry.add(entryRow);
							}
						}
						if (currencyentry.size() > 0) {
							data.put("currencyentry", currencyentry);
						}
					}
				}
				// One failing row marks the whole bill; it is then counted as failed instead of
				// being queued when flushed.
				if (!errMsg.isEmpty()) {
					// 异常数据，校验失败
					this.errorData = true;
					this.logger.log(currRowNum, String.join("; ", errMsg) + ";");
				}
			} finally {
				// Runs on early returns too, so the next row is always compared with this one.
				this.currentRow = row;
			}
		}

	}

	/** 分录行数达到批量上限时，提交当前批次并以表头数据开始新批次 */
	private boolean addNewEntryBatch(ParsedRow row) {
		// The flushed batch covers rows startEntryRowNum to currRowNum-1. dataIndex is left
		// unchanged because the new batch continues the same bill.
		int currRowNum = row.getRowNum();
		JSONObject lastData = this.data;
		if (this.data != null) {
			// 提交上一批
			if (errorData) {
				this.logger.fail().tick();
			} else {
				ImportBillData billData = new ImportBillData(this.data, startEntryRowNum, currRowNum - 1, entityMapping);
				billData.setDataIndex(dataIndex);
				billData.setStartRowIndex(startEntryRowNum - startRowNum);
				addBillData(billData);
			}
			this.errorData = false;
		}
		// 重置this.data
		this.data = new JSONObject();
		if (lastData != null) {
			for (Map.Entry<String, Object> fieldItem : lastData.entrySet()) {
				// The new batch keeps only non-array header fields, so {number,
				// checkitementry:[...]} becomes {number} and entry arrays start empty.
				if (!(fieldItem.getValue() instanceof JSONArray)) {
					// 放弃多分录属性
					this.data.put(fieldItem.getKey(), fieldItem.getValue());
				}
			}
		}
		this.startEntryRowNum = currRowNum;
		return true;
	}

	/** 旧模板的兼容 */
	private void buildBillOld(ParsedRow row) {
		int currRowNum = row.getRowNum();
		// In the old template row 2 alone builds the mapping, and data starts at row 3.
		if (currRowNum == 2) {
			this.nameRow = row.getData();
			// 识别需要强制注入的单元格对
			initForceColumns(nameRow);
			// 第2行，标志方式1：字段名
			this.entityMapping = ImportEntityMapping.create(this.mainEntityType, nameRow);
		} else if (currRowNum > 2) {
			// 第3行起为数据
			try {
				// 判断是新单据还是已有单据增加行
				if (!this.entityMapping.isSameOne(this.currentRow, row.getData())) {
					// 新单据
					if (!addNewBillData(row)) {
						return;
					}
				} else if (ctx.isBatchByEntry() && currRowNum - startEntryRowNum >= ctx.getBatchEntryRowSize()) {
				}
				// Rows are pushed here without the blank-row skip or the column group spreading
				// that buildBill applies.
				List<String> errMsg = this.entityMapping.push(this.currentRow, row,
						this.data != null ? this.data : new JSONObject());
				if (!errMsg.isEmpty()) {
					if (!errorData) {
					}
					// 异常数据
					this.errorData = true;
					this.logger.log(currRowNum, String.join("; ", errMsg) + ";");
				}
			} finally {
				this.currentRow = row;
			}
		}
	}


	/**
	 * 添加新的单据数据
	 */
	private boolean addNewBillData(ParsedRow row) {
		int currRowNum = row.getRowNum();
		// Returning false tells the caller to skip this row without opening a bill.
		if (this.entityMapping.isEntityEmpty(row.getData())) {
			// 跳过空数据
			return false;
		}
		// The previous bill's open batch is flushed; a bill started at row 4 and replaced at row 9
		// is queued as rows 4 to 8 with startRowIndex 0.
		if (this.data != null) {
			// 添加导入上一行
			if (errorData) {
				this.logger.fail().tick();
			} else {
				ImportBillData billData = new ImportBillData(this.data, startEntryRowNum, currRowNum - 1, entityMapping);
				billData.setDataIndex(dataIndex);
				billData.setStartRowIndex(startEntryRowNum - startRowNum);
				addBillData(billData);
			}
			this.errorData = false;
			// Incremented only when a previous bill existed, so the first bill keeps index 0.
			this.dataIndex++;
		}
		// 重置this.data
		this.data = new JSONObject();
		this.startRowNum = currRowNum;
		startEntryRowNum = currRowNum;
		return true;
	}

	/**
	 * 加入数据队列（最多等待10分钟），并按间隔反馈进度
	 * 
	 * @param billData
	 */
	private void addBillData(ImportBillData billData) {
		try {
			// offer waits up to ten minutes for room; a timeout or interruption becomes a
			// KDBizException, and a failure that is not already one gets the generic parse-thread
			// message.
			if (!this.dataQueue.offer(billData, 10, TimeUnit.MINUTES)) {
				throw new KDBizException(ResManager.loadKDString("引入数据的缓存池异常。", "ImportSheetHandler_1",
						"bos-form-business"));
			}
		} catch (Throwable e) {
			throw new KDBizException(e instanceof KDBizException ? e.getMessage()
					: ResManager.loadKDString("解析线程异常。", "ImportSheetHandler_2", "bos-form-business"));
		}
		// 每解析1000行反馈一次进度
		if (lastStartRowNum != 0 && billData.getEndIndex() - lastStartRowNum < 1000) {
			return;
		}
		this.ctx.feedbackProgress(0, logger, null);
		lastStartRowNum = billData.getEndIndex();
	}

	@Override
	public void endDocument() throws SAXException {
		setInterrupt(currentRow != null);
		// The last bill is queued over its full range from startRowNum; a failed bill is sent as
		// an empty object without mapping so its rows still reach the consumer.
		if (currentRow != null) {
			int currRowNum = currentRow.getRowNum();
			ImportBillData lastBillData = null;
			if (errorData) {
				this.logger.fail().tick();
				lastBillData = new ImportBillData(new JSONObject(), startRowNum, currRowNum);
			} else {
				lastBillData = new ImportBillData(this.data, startRowNum, currRowNum, entityMapping);
			}
			lastBillData.setDataIndex(dataIndex);
			lastBillData.setStartRowIndex(startEntryRowNum - startRowNum);
			addBillData(lastBillData);
		}
		// Marks the URL resolved even when no data row was seen.
		this.ctx.setResolveComplete(url);
	}
	
	/**
	 * 初始化需要强制注入的单元格对。
	 * <p>表头行中key列为分录组的开始列, value为该分录组从key列起的属性列</p>
	 * @param nameRow 解析的原始表头行数据.
	 */
	private void initForceColumns(Map<Integer, String> nameRow) {
		// Group keys are the checkitementry_id columns; the other fields sit at fixed offsets from
		// them: asstactitem.number +1, asstactitem.name +2, isrequire +3, isdetail +4, enaccheck
		// +5. With checkitementry_id in column 10, columns 10 to 15 form group 10. Currency groups
		// are keyed by currency.number, with currency.name one column to the right.
		if (Objects.nonNull(nameRow) && !nameRow.isEmpty()) {
			nameRow.forEach((index, colName) -> {
				if (StringUtils.isNotEmpty(colName)) {
					if ("checkitementry_id".equals(colName)) {
						forceInjectedAsstactitemColsMap.computeIfAbsent(index, k -> new HashSet<Integer>(10)).add(index);
					} else if ("asstactitem.number".equals(colName)) {
						// 从key列开始
						forceInjectedAsstactitemColsMap.computeIfAbsent(index - 1, k -> new HashSet<Integer>(10)).add(index);
					} else if ("asstactitem.name".equals(colName)) {
						// 从key列开始
						forceInjectedAsstactitemColsMap.computeIfAbsent(index - 2, k -> new HashSet<Integer>(10)).add(index);
					} else if ("isrequire".equals(colName)) {
						// 从key列开始
						forceInjectedAsstactitemColsMap.computeIfAbsent(index - 3, k -> new HashSet<Integer>(10)).add(index);
					} else if ("isdetail".equals(colName)) {
						// 从key列开始
						forceInjectedAsstactitemColsMap.computeIfAbsent(index - 4, k -> new HashSet<Integer>(10)).add(index);
					} else if ("enaccheck".equals(colName)) {
						// 从key列开始
						forceInjectedAsstactitemColsMap.computeIfAbsent(index - 5, k -> new HashSet<Integer>(10)).add(index);
					} else if ("currency.number".equals(colName)) {
						forceInjectedCurrencyColsMap.computeIfAbsent(index, k -> new HashSet<Integer>(10)).add(index);
					} else if ("currency.name".equals(colName)) {
						// 从key列开始
						forceInjectedCurrencyColsMap.computeIfAbsent(index - 1, k -> new HashSet<Integer>(10)).add(index);
					}
				}
			});
		}
	}
}
