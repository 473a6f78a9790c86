/*
 * Parses uploaded spreadsheets for the account batch import. Batching is always forced, and two
 * radio fields are locked in the import dialog. resolveExcel either hands parsing to the inherited
 * parser or streams each uploaded file through AccountBatchImportSheetHandler, sharing one
 * heartbeat across files. A file that fails to parse gets a logged message and an empty
 * placeholder bill. Every URL is marked resolved whether parsing succeeded or failed.
 */
package kd.fi.bd.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.bd.service.balance.AppHelper;

public class AccountBatchImportPlugin extends BatchImportPlugin {

	/**
	 * One heartbeat is passed to every sheet handler, so each parsed row of any file refreshes the
	 * same instance.
	 */
	private HeartBeat heartbeat = new HeartBeat();

	@Override
	public List<String> getDefaultLockUIs() {
		List<String> lockUIs = new ArrayList<>(2);
		lockUIs.add("radiofield1");
		lockUIs.add("radiofield2");
		return lockUIs;
	}

	@Override
	protected boolean isForceBatch() {
		return true;
	}

	@Override
    protected int getBatchImportSize() {
    	return 10000;
    }
	
	@Override
	protected void resolveExcel() {
		// 解析文件
		boolean impByLine = this.ctx.getAllUrls().stream().anyMatch(url1 -> {
			// impByLine is true when any uploaded URL contains the localized text loaded under key
			// AccountTreeImportList_0.
			return url1.contains(ResManager.loadKDString("按列引入", "AccountTreeImportList_0", "fi-bd-formplugin"));
		});
		// 若是按列引入执行convert
		String importMode = AppHelper.getSystemProperty("fi.bd.account.batchimport.columntoline", "convert");
		// The custom handler runs when the system property (default "convert") equals "convert" or
		// impByLine holds; only when both fail does the superclass parse, e.g. property "old" with
		// no matching URL.
		if (!importMode.equals("convert") && !impByLine) {
			// 没按列引入且不是convert，走老代码
			super.resolveExcel();
			return;
		}
		FileService service = FileServiceFactory.getAttachmentFileService();
		ExcelReader reader = new ExcelReader();
		Map<String, Object> option = this.ctx.getOption();
		for (String url : this.ctx.getAllUrls()) {
			try (InputStream in = service.getInputStream(url);) {
				// A query entity type is unwrapped to its main entity type, because the handler
				// compares the template's entity name against this type's name.
				MainEntityType mainEntityType = buildMainEntityType(null);
				if (mainEntityType instanceof QueryEntityType) {
					mainEntityType = ((QueryEntityType) mainEntityType).getMainEntityType();
				}
				reader.read(in, new AccountBatchImportSheetHandler(this.ctx, mainEntityType, url, option, heartbeat));
			} catch (Throwable e) {
				if (SystemParamServiceHelper.isShowStackTrace()) {
					this.ctx.getLogger(url).log(0, e);
				} else {
					// Only a failure that is, or is caused by, a KDBizException shows that exception's
					// own message. Any other failure gets the generic parse-error text.
					Throwable cause = (e instanceof KDBizException) ? e : e.getCause();
					String importErrMsg = (cause instanceof KDBizException) ? cause.getMessage()
							: ResManager.loadKDString("解析异常，请查日志分析", "BatchImportPlugin_1", "sdf");
					this.ctx.getLogger(url).log(0, importErrMsg);
				}
				// A zero-row placeholder is queued so the data consumer still receives an entry
				// for this URL after a parse failure.
				this.ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
			} finally {
				// This runs on success and on failure; on success the handler's endDocument has
				// already marked the same URL.
				this.ctx.setResolveComplete(url);
			}
		}
	}

}
