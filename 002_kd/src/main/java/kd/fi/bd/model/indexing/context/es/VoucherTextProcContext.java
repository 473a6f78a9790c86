/*
 * Collects the voucher and entry records whose text changed in one processing round, groups them
 * by text, assigns registered-text ids, and builds the SQL parameter lists for inserting new
 * texts, updating reference counts, and inserting or deleting ownership records. Calls must follow
 * this order: addNewVoucherTextProcRec for each record; finishAddChangeRecs to freeze the records
 * into an indexed array; updateExistingRegTextId for each text already registered;
 * finishUpdateTextRefID so the remaining texts get fresh ids; addInvalidedOwnerEntryTextRefCnt for
 * each owner record found; and last, reading the ownership parameters. Every step shares one
 * record index: a record's position in the pending list becomes its array slot and is the value
 * held in the text map and the three category lists. reset clears all of this except the running
 * maximum ids, so one instance can serve several rounds.
 */
package kd.fi.bd.model.indexing.context.es;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.db.DB;
import kd.fi.bd.model.indexing.es.CDCTaskStatus;
import kd.fi.bd.model.indexing.es.RegTextOwnership;
import kd.fi.bd.model.indexing.es.RegistedTextInfoModel;

/**
 * thread un-safe! 
 * 凭证 相关记录变更的 文本处理 上下文一次性集合
 */
public class VoucherTextProcContext {
	/**
	 * Written into every new-text insert row next to periodId; neither is used in any other way
	 * here.
	 */
	private long orgId;
	private long periodId;
	//0: cdc id、1: 凭证 id、2: 凭证分录 id
	private long[] _cache_max_Ids;
	
	/**
	 * Called once per round with the number of still-unregistered texts, and must return at least
	 * that many ids.
	 */
	private Function<Integer, long[]> idGenerator;
	
	//new Text OwnerShip records
	/*注意，这里还未处理其对应的上文本ID*/
	private transient List<RegTextOwnership> _cache_regTextOwnerships;
	/**
	 * Filled only by finishAddChangeRecs; null before it and again after reset, so the id-setting
	 * methods need it to have run.
	 */
	private RegTextOwnership[] _regTextOwnerships;
	/**
	 * Maps each ownership's getId() to its array slot; if two records share an id, the later slot
	 * wins.
	 */
	private Map<Long, Integer> _regTextOwnershipsIndex; //key: entry Id; value: index
	
	//上面记录 对应文本 的 倒叙索引
	private transient Map<String, List<Integer>> _cache_TextToRefRecIndex;
	
	//已经登记 上文本 的新的引用计数结果 (对应相关 登记文本)
	/*仅供过程使用，流程处理结束后需要清空。否则在再次引用时将出错*/
	private List<Long> needUpdateRefCntTextIds;
	//需要 查询是否存在 所有者记录 的凭证分录
	/*不属于 新增上文本 的凭证分录即可*/
	private Set<Long> needCheckExistSrcEntryIds;

	/**
	 * One row per new text, shaped as textId, orgId, periodId, text, creation date, ref count.
	 */
	private transient List<Object[]> _cache_NewTextProcList;
	/**
	 * Per text id, the number of records pointing to it and whether the text is new; counts from
	 * repeated calls for the same id add up.
	 */
	private Map<Long, RegistedTextInfoModel> _regTextInfos;
	
	/**
	 * Holds array slots, not ids; a slot can sit in both 1 and 2, and 2 then wins when insert
	 * parameters are built.
	 */
	private List<Integer>[] recCategory; //0: new、1: updated and need update、2: updated but not need update
	
	/**
	 * Takes ids from DB.genGlobalLongIds by default; the other constructor lets a caller supply
	 * its own generator, as main does.
	 */
	public VoucherTextProcContext(long orgId, long periodId) {
		this(orgId, periodId, cnt ->DB.genGlobalLongIds(cnt));
	}
	public VoucherTextProcContext(long orgId, long periodId, Function<Integer, long[]> idGenerator) {
		super();
		this.orgId = orgId;
		this.periodId = periodId;
		this.idGenerator = idGenerator;
		
		// Insertion order is kept so texts reach the query parameters and the new-id assignment in
		// first-seen order.
		_cache_TextToRefRecIndex = new LinkedHashMap<String, List<Integer>>(64);
		_cache_regTextOwnerships = new LinkedList<RegTextOwnership>();
		
		recCategory = new List[3];
		recCategory[0] = new LinkedList<Integer>();
		recCategory[1] = new LinkedList<Integer>();
		recCategory[2] = new LinkedList<Integer>();
		
		_cache_max_Ids = new long[3];
		_cache_max_Ids[0] = 0;
		_cache_max_Ids[1] = 0;
		_cache_max_Ids[2] = 0;
	}
	
	@Override
	public String toString() {
		return "VoucherTextProcContext{" +
				"orgId=" + orgId +
				", periodId=" + periodId +
				", _cache_max_Ids=" + Arrays.toString(_cache_max_Ids) +
				", idGenerator=" + idGenerator +
				", _cache_regTextOwnerships=" + _cache_regTextOwnerships +
				", _regTextOwnerships=" + Arrays.toString(_regTextOwnerships) +
				", _regTextOwnershipsIndex=" + _regTextOwnershipsIndex +
				", _cache_TextToRefRecIndex=" + _cache_TextToRefRecIndex +
				", _cache_NewTextProcList=" + _cache_NewTextProcList +
				", _regTextInfos=" + _regTextInfos +
				", recCategory=" + Arrays.toString(recCategory) +
				'}';
	}
	
	public void addNewVoucherTextProcRec(boolean asNewRecord, 
			long srcId, long srcEntryId, String text) {				
		// Blank or null text adds no record and leaves the max ids unchanged. A non-blank text is
		// keyed exactly as given, untrimmed, so "a" and "a " become two texts.
		if (text != null && !"".equals(text.trim())) {
			// The slot this record will get in the array, since finishAddChangeRecs copies the
			// list in order.
			int refRecIndex = _cache_regTextOwnerships.size();
			//关联至相应文本的消息记录：对应多凭证分录、相同或不同上文本
			_cache_TextToRefRecIndex.computeIfAbsent(text,
					v->new LinkedList<Integer>()).add(refRecIndex);
			
			//maintain max ids
			updateLastMaxID(1, srcId);
			// Keeps the largest voucher and entry ids seen; the CDC id is tracked separately
			// through updateLastMaxCDCId.
			updateLastMaxID(2, srcEntryId);
			
			RegTextOwnership ownership = new RegTextOwnership(srcEntryId, srcId);
			//for checking cross cdc changes & querying DB
			_cache_regTextOwnerships.add(ownership);
			
			// Records that are not new start in the delete category;
			// addInvalidedOwnerEntryTextRefCnt later moves them to 2 if their stored text id turns
			// out unchanged.
			recCategory[asNewRecord? 0: 1].add(refRecIndex);
		}
	}
	
	public String[] getRegTextQueryParam() {
		// Distinct texts still waiting for an id; empty once finishUpdateTextRefID has run.
		return _cache_TextToRefRecIndex.keySet().toArray(new String[] {});
	}
	
	//已存在的记录登记 regTextId
	private void updateExistingRegTextId(boolean asNewRecord, long textId, Collection<Integer> srcRecIndex) {
		// Null means the text had no pending records, so nothing is set or counted.
		if (srcRecIndex != null) {
			for (Integer idx: srcRecIndex) {
				_regTextOwnerships[idx].setRegTextId(textId);
			}
			
			// Ref count rises by the number of records sharing the text; three entries with the
			// same text add 3.
			_regTextInfos.computeIfAbsent(textId, v-> new RegistedTextInfoModel(textId)).addRefCount(srcRecIndex.size()).setNewRec(asNewRecord);
		}
	}
	/**
	 * Requires finishAddChangeRecs first, because it fills the array and creates
	 * needUpdateRefCntTextIds.
	 */
	public void updateExistingRegTextId(long textId, String text) {
		// Removing the text here keeps it out of the new-id pass, which handles only what is left
		// in the map.
		this.updateExistingRegTextId(false, textId, _cache_TextToRefRecIndex.remove(text));
		// Added even when the text had no pending records.
		this.needUpdateRefCntTextIds.add(textId);
	}
	
	/**
	 * Gives every text not matched to an existing registration a generated id, then works out
	 * which remaining entries may already have owner records.
	 */
	private void updateNewRegTextId(Function<Integer, long[]> idGenerator) {
		// add each for the pre-repared sql Insert param
		_cache_NewTextProcList = new LinkedList<Object[]>();
		
		/*
		 * 为新增上文本提供ID；新增上文本对应的凭证分录记入 removeSrcEntryIds，
		 * 其余凭证分录需要检查其 所有者记录 是否存在。
		 */
		Set<Long> removeSrcEntryIds = new HashSet<Long>();
		if (this.needCheckExistSrcEntryIds == null) {		
			this.needCheckExistSrcEntryIds = new HashSet<Long>(_regTextOwnershipsIndex.size() - removeSrcEntryIds.size());
		}else {
			this.needCheckExistSrcEntryIds.clear();
		}
		
		if (!_cache_TextToRefRecIndex.isEmpty()) {
			// One generated id per remaining text, handed out in map order; in test1 the seven
			// unmatched texts get 9000 to 9006.
			long[] textIdCache = idGenerator.apply(_cache_TextToRefRecIndex.size());
			int textIndex = 0;
			
			// A single timestamp is shared by every text inserted in this pass.
			Date currentDate = new Date(System.currentTimeMillis());
			for (Map.Entry<String, List<Integer>> en: _cache_TextToRefRecIndex.entrySet()) {				
				/*为新增上文本分配ID，并更新相关记录的 登记文本ID */
				long textId = textIdCache[textIndex++];
				this.updateExistingRegTextId(true, textId, en.getValue());
				
				//add for prepared sql params
				this._cache_NewTextProcList.add(new Object[] {textId, orgId, periodId, 
						en.getKey(), currentDate, en.getValue().size()/*作为 ref count*/});
				
				// Entries of brand-new texts cannot have owner records yet, so they are kept out
				// of the existence check.
				for (Integer idx: en.getValue()) {
					removeSrcEntryIds.add(this._regTextOwnerships[idx].getId());
				}
			}
		}	
		
		//再剔除新增的凭证分录 (其所有者记录尚未提交数据库)
		_regTextOwnershipsIndex.keySet().forEach(k->{
			// Every other indexed entry id goes into the existence check.
			if(!removeSrcEntryIds.contains(k)) {
				needCheckExistSrcEntryIds.add(k);
			}
		});
	}
	/**
	 * Null until finishUpdateTextRefID has run, and empty after finishInsertNewRegText.
	 */
	public List<Object[]> getInsertNewRegTextParamList(){
		return this._cache_NewTextProcList;
	}
	public List<Long> getNeedUpdateRefCntTextIds(){
		return this.needUpdateRefCntTextIds;
	}
	public Long[] getNeedCheckExistSrcEntryIds() {
		return this.needCheckExistSrcEntryIds.toArray(new Long[] {});
	}
	
	/**
	 * 根据所有者记录的上文本ID 是否变更，将相应记录归入 待删除 或 无需更新 分类
	 */
	public void addInvalidedOwnerEntryTextRefCnt(long ownerEntryId, long textID) {
		// Owner ids that are not part of this round are ignored.
		Integer index = this._regTextOwnershipsIndex.get(ownerEntryId);
		if(index != null) {
			if(_regTextOwnerships[index].getRegTextId() != textID) {
				//已变更上文本ID的等待删除
				if (!recCategory[1].contains(index)) {
					// The contains check stops a record that already started in category 1 from
					// being listed twice.
					recCategory[1].add(index);
				}
			}
			else {
				recCategory[2].add(index);
				// remove gets an Integer, so it removes that slot value from the list, not the
				// element at that position.
				recCategory[1].remove(index);
			}
		}
	}
	
	public Long[] getDeleteTextRefOwnerShipSQLParams() {		
		// Ids of records whose old ownership row must be deleted before inserting the new one.
		Long[] ids = new Long[this.recCategory[1].size()];
		int i = 0;
		for(Integer idx: recCategory[1]) {
			ids[i ++] = this._regTextOwnerships[idx].getId();
		}
		
		return ids;
	}
	
	/**
	 * 返回 插入所有者记录 SQL Prepared 参数列表。
	 * 其中需要排除 因为 已经存在ID 而在前面列入“更新”分类列表的 记录。
	 */
	public List<Object[]> getInsertTextRefOwnerShipSQLParams(){
		List<Object[]> result = new LinkedList<Object[]>();
			
		// Category 2 records already have a correct owner row, so they are skipped even when they
		// are also in 0 or 1.
		Set<Integer> excludedRecIndexes = new HashSet<Integer>(recCategory[2]);
		
		// The linked set drops duplicates and lists new records before updated ones.
		Set<Integer> insertRecIndexes = new LinkedHashSet<Integer>(recCategory[0]);
		insertRecIndexes.addAll(recCategory[1]);
		for(Integer idx: insertRecIndexes) {
			if (excludedRecIndexes.contains(idx)) {
				continue;
			}
			
			RegTextOwnership ownership = _regTextOwnerships[idx];
			// Parameter order is ownership id, registered text id, owner record id.
			result.add(new Object[] {ownership.getId(), ownership.getRegTextId(), ownership.getOwnerRecId()});
		}
		
		return result;
	}
	
	public void finishAddChangeRecs() {
		// Moves the pending records into the array and index map and resets the per-round
		// collections; this must come before any text-id update.
		int size = this._cache_regTextOwnerships.size();
		if (this._regTextOwnershipsIndex == null) {
			this._regTextOwnershipsIndex = new HashMap<Long, Integer>(size);
		}else {
			this._regTextOwnershipsIndex.clear();
		}
		this._regTextOwnerships = new RegTextOwnership[size];
		
		//update model cache
		int i = 0;
		for (RegTextOwnership textOwnership: this._cache_regTextOwnerships) {
			//here, textOwnership.regTextId hasn't been set.
			this._regTextOwnerships[i] = textOwnership;
			this._regTextOwnershipsIndex.put(textOwnership.getId(), i ++);
		}
		// Clearing the list lets the next round's slots start again at 0.
		this._cache_regTextOwnerships.clear();
		
		if (this._regTextInfos == null) {
			this._regTextInfos = new HashMap<Long, RegistedTextInfoModel>(_cache_TextToRefRecIndex.size());
		}else {
			this._regTextInfos.clear();
		}
		// Cleared here, so text ids from an earlier round are not sent for a ref-count update
		// again.
		if (this.needUpdateRefCntTextIds == null) {
			this.needUpdateRefCntTextIds = new LinkedList<Long>();
		}else {
			this.needUpdateRefCntTextIds.clear();
		}
	}
	
	/**
	 * 缓存的相关记录 更新 已存在的上文本ID 后 更新新增上文本ID
	 */
	public void finishUpdateTextRefID() {
		// Runs after all existing texts have been matched, so only unmatched texts get new ids.
		this.updateNewRegTextId(this.idGenerator);
		this._cache_TextToRefRecIndex.clear();
	}
	
	public void finishInsertNewRegText() {
		this._cache_NewTextProcList.clear();
	}
	
	/**
	 * 搜集 Max* 完成 后台处理 结果
	 */
	public CDCTaskStatus finishContextProcessing(CDCTaskStatus outputStatus) {
		// Copies the three running maxima into the caller's status and returns that same object.
		outputStatus.setLast_cdc_id(this._cache_max_Ids[0]);
		outputStatus.setLast_max_srcId(this._cache_max_Ids[1]);
		outputStatus.setLast_max_srcEntryId(this._cache_max_Ids[2]);
		
		return outputStatus;
	}
	
	/**
	 * Stores the id only if it is strictly greater; with a start value of 0, zero or negative ids
	 * are never recorded.
	 */
	protected boolean updateLastMaxID (int type, long newMaxID) {
		if (newMaxID > _cache_max_Ids[type]) {
			_cache_max_Ids[type] = newMaxID;
			return true;
		}else {
			return false;
		}
	}
	public boolean updateLastMaxCDCId(long newMaxID) {
		return this.updateLastMaxID(0, newMaxID);
	}	
	public long getLastMaxID(int type) {
		return _cache_max_Ids[type];
	}
	
	/**
	 * Clears all per-round state but leaves the max ids, so they carry over into the next round.
	 */
	public void reset() {
		//重新开始新一轮的模型变更处理
		this._cache_regTextOwnerships.clear();
		this._regTextOwnerships = null;
		if (_regTextOwnershipsIndex != null) {
			_regTextOwnershipsIndex.clear();
		}
		if (_cache_regTextOwnerships != null) {
			_cache_regTextOwnerships.clear();
		}
		if (this._regTextInfos != null) {
			_regTextInfos.clear();
		}
		if (this._cache_TextToRefRecIndex != null) {
			_cache_TextToRefRecIndex.clear();
		}
		if (_cache_NewTextProcList != null) {
			_cache_NewTextProcList.clear();
		}
		if (needUpdateRefCntTextIds != null) {
			needUpdateRefCntTextIds.clear();
		}
		if (needCheckExistSrcEntryIds != null) {
			needCheckExistSrcEntryIds.clear();
		}
		if (recCategory != null) {
			for (List<Integer> list: recCategory) {
				if(list != null) {
					list.clear();
				}
			}
		}
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}
	
	/**
	 * Builds ten records with texts "Text-1" to "Text-10", even numbers new. It then matches
	 * "Text-3", "Text-6" and "Text-9" as existing, and "Text-0", which has no records.
	 */
	protected void test1() {
		for(int i = 1; i<= 10; i++) {
			this.addNewVoucherTextProcRec(i%2==0, i, i*10, "Text-"+i);
		}
		
		System.out.println("RegTextQueryParam = " + Arrays.toString(this.getRegTextQueryParam()));		
		System.out.println("New Src Records: " + this.recCategory[0]);
		
		this.finishAddChangeRecs();
		
		//updateExistingRegTextId 
		for(int i = 0; i<= 10; i+=3) {
			this.updateExistingRegTextId(i * 100, "Text-" + i);  
		}
		
		//finishUpdateTextRefID
		this.finishUpdateTextRefID();
		List<Object[]> insertRegText = this.getInsertNewRegTextParamList();
		StringBuilder builder = new StringBuilder();
		for(Object[] objs: insertRegText) {
			builder.append("\t").append(Arrays.deepToString(objs)).append("\n");
		}
		System.out.println("Insert Reg Text = \n" + builder);
		this.finishInsertNewRegText();
		
		//addInvalidedOwnerEntryTextRefCnt methods
		System.out.println("Query Existing OwnerShip: Src EntryIds = " + Arrays.toString(this.getNeedCheckExistSrcEntryIds()));
		System.out.println("Query Changed OwnerShip Filter = \n" + builder);
		
		//should delete old text reference 
		this.addInvalidedOwnerEntryTextRefCnt(9000, 2);
		// Entry ids in this run are 10 to 100, so owner ids 9000 and 9004 find no record and
		// change no category.
		this.addInvalidedOwnerEntryTextRefCnt(9004, 4);
		
		builder.setLength(0);
		for(Object[] param: getInsertTextRefOwnerShipSQLParams()) {
			builder.append("\n\t").append(Arrays.deepToString(param));
		}
		System.out.println("Insert Text Ref OwnerShip SQL Params: " + builder);
	}
	
	public static void main(String[] args) {
		// Ids are 9000 upward, restarting on every call, so each round repeats the same new text
		// ids.
		final VoucherTextProcContext context = new VoucherTextProcContext(99, 20220906, idGenCnt ->{
			long[] result = new long[(int)idGenCnt];
			for (int i = 0; i< idGenCnt; i++) {
				result[i] = i+ 9000;
			}
			return result;
		});
		
		for(int i = 0; i< 3; i++) {
			context.test1();
			context.reset();
		}
	}
}
