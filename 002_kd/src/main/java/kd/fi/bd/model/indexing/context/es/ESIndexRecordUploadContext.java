/*
 * Carries the settings and running results of uploading batches of records into an ES full-text
 * index: source data, index meta, batch size, parallel count, the delete-before-upload flag,
 * collected exceptions, the upload count, and successful and failed primary keys. The constructor
 * calls the meta's refreashESConvertProps, so indexMeta must be non-null. The two-argument form
 * uses a batch size of 5000, ExIndexConstant.ES_Query_Thread_Cnt threads, and
 * delete-before-upload. addProcessedPks locks on the context so parallel batches can record keys
 * into it.
 */
package kd.fi.bd.model.indexing.context.es;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.MatchProperty;
import kd.fi.bd.indexing.constant.ExIndexConstant;
import kd.fi.bd.indexing.es.FullTextSearchIndexMeta;

/**
 * 基于ES的全文索引实体数据上传上下文
 */
public class ESIndexRecordUploadContext implements Serializable {
	/** ES批量上传的大小 **/
	private int batchSize;
	/** 并行批量上传的线程数量 **/
	private int parallelCnt;
	/** 是否再批量上传前强制删除该批数据 **/
	private boolean forceDeleteBeforeUpload;
	/** 上传过程中产生的异常 **/
	private Collection<Throwable> exceptionList;
	/** 目前已经上传的数据量 **/
	private int totalUploadCnt;

	private Collection<BatchValue>  srcData;
	private FullTextSearchIndexMeta indexMeta;
	
	/** 当前上下文中已上传成功的ID(0)和未上传成功的ID(1)列表 */
	private List<Object>[] processedPKs;
	
	public ESIndexRecordUploadContext(FullTextSearchIndexMeta indexMeta,Collection<BatchValue> srcData) {
		this(indexMeta,srcData,5000, ExIndexConstant.ES_Query_Thread_Cnt, true);
	}
	public ESIndexRecordUploadContext(FullTextSearchIndexMeta indexMeta, Collection<BatchValue>  srcData, int batchSize,
                                      int parallelCnt, boolean forceDeleteBeforeUpload) {
		this.indexMeta = indexMeta;
		indexMeta.refreashESConvertProps();
		this.batchSize = batchSize;
		this.parallelCnt = parallelCnt;
		this.forceDeleteBeforeUpload = forceDeleteBeforeUpload;
		this.exceptionList = new LinkedList<Throwable>();
		// Java cannot create a generic array directly, so a raw LinkedList array is made and each
		// slot is filled below.
		this.processedPKs = new LinkedList[2];
		for(int i = 0; i < processedPKs.length; i++){
			processedPKs[i] = new LinkedList<Object>();
		}
		// With null source data the field stays null until setSrcData is called.
		if(srcData != null) {
			this.srcData = srcData;
		}
	}
	
	public void addProcessedPks(Collection<Object> pks,boolean success) {
		// Success keys go to slot 0 and failed keys to slot 1; for example success=false with keys
		// [7, 8] appends both to slot 1.
		synchronized(this){
			processedPKs[success ? 0 : 1].addAll(pks);	
		}
	}

	public List<Object>[] getProcessedPKs() {
		// Returns the live array; reads of it take no lock.
		return processedPKs;
	}

	public void setProcessedPKs(List<Object>[] processedPKs) {
		this.processedPKs = processedPKs;
	}

	public String getESQueryTargetName() {
		// Returns null instead of throwing when no index meta is set.
		return this.indexMeta == null ? null : this.indexMeta.getQueryTarget();
	}

	public String getESIndexName() {
		return this.indexMeta == null ? null : this.indexMeta.getIndexName();
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public int getParallelCnt() {
		return parallelCnt;
	}

	public void setParallelCnt(int parallelCnt) {
		this.parallelCnt = parallelCnt;
	}

	public boolean isForceDeleteBeforeUpload() {
		return forceDeleteBeforeUpload;
	}

	public void setForceDeleteBeforeUpload(boolean forceDeleteBeforeUpload) {
		this.forceDeleteBeforeUpload = forceDeleteBeforeUpload;
	}

	public boolean hasException() {
		// True only when the list exists and holds at least one throwable; the constructor starts
		// it empty.
		return (this.exceptionList != null && !this.exceptionList.isEmpty());
	}

	public Collection<Throwable> getExceptionList() {
		return exceptionList;
	}

	public void setExceptionList(Collection<Throwable> exceptionList) {
		this.exceptionList = exceptionList;
	}

	public int getTotalUploadCnt() {
		return totalUploadCnt;
	}

	public void setTotalUploadCnt(int totalUploadCnt) {
		this.totalUploadCnt = totalUploadCnt;
	}
	

	public FullTextSearchIndexMeta getIndexMeta() {
		return indexMeta;
	}

	public void setIndexMeta(FullTextSearchIndexMeta indexMeta) {
		this.indexMeta = indexMeta;
	}

	public Collection<BatchValue> getSrcData() {
		return srcData;
	}

	public void setSrcData(Collection<BatchValue> srcData) {
		this.srcData = srcData;
	}

	public MatchProperty[] getESConvertProp() {
		// Recomputes the convert props on each call and, unlike the name getters, does not check
		// indexMeta for null.
		return indexMeta.refreashESConvertProps();
	}
	
}
