/*
 * Runs one batch of data-report file imports. It fetches pending file rows from FileParseDao and
 * checks that each file exists on disk. It then passes a parameter map to
 * DataReportService.handleUpFile, writes a parse-status log, saves the data size and sends the
 * uploader an HTML result message. A ReentrantLock taken with tryLock stops concurrent calls on
 * the same instance from running the batch twice. Each file is handled in its own try block, so a
 * failing file is logged as failed and the loop moves on.
 */
package com.wa.framework.quartz.service;

import com.telvorix.common.dataReport.enmu.FileParseStatsEnmu;
import com.telvorix.common.dataReport.service.DataReportService;
import com.wa.framework.log.ExpLog;
import com.wa.framework.quartz.dao.FileParseDao;
import com.wa.framework.service.BaseService;
import com.wa.framework.user.model.SysMessage;
import com.wa.framework.user.service.MessageService;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 数据表文件批量解析服务
 */
@ExpLog(type = "数据文件解析入库")
@Service
public class FileParseService extends BaseService {
	private Logger log = Logger.getLogger(FileParseService.class);
	// 创建一个可重入锁
	private Lock lock = new ReentrantLock();
	private final FileParseDao fileParseDao;
	private final DataReportService dataReportService;
	private final MessageService messageService;

	@Autowired
	public FileParseService(FileParseDao fileParseDao, DataReportService dataReportService, MessageService messageService) {
		this.fileParseDao = fileParseDao;
		this.dataReportService = dataReportService;
		this.messageService = messageService;
	}

	/**
	 * 数据文件批量上报入库。
	 * 定时任务，批量解析待解析文件。
	 */
	public void parseDataFile() {
		// tryLock does not wait: if another thread holds the lock, the call goes straight to the
		// else branch, and this run is skipped rather than queued.
		if (lock.tryLock()) {// 获取锁
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				log.info(sdf.format(new Date()) + " 数据上报文件解析：开始批量解析文件...");
				// Each row is a map keyed by upper-case column names, and MapUtils turns any
				// missing key below into an empty string.
				List<Map<String, Object>> files = fileParseDao.getAllFiles();

				// A null or empty result only writes a log line and ends the run.
				if (files == null || files.size() == 0) {// 未读取到待解析的文件。
					log.info(sdf.format(new Date()) + " 数据上报文件解析：未读取到待解析文件...");
				} else {
					log.info(sdf.format(new Date()) + " 数据上报文件解析：读取到待解析文件数 " + files.size());
					for (Map<String, Object> map : files) {
						String id = MapUtils.getString(map, "ID", "");
						String tablecode = MapUtils.getString(map, "TABLE_CODE", "");
						String taskCode = MapUtils.getString(map, "TASK_CODE", "");
						String taskName = MapUtils.getString(map, "TASK_NAME", "");
						String fileName = MapUtils.getString(map, "FILE_NAME", "");
						String filePath = MapUtils.getString(map, "FILE_PATH", "");
						String departmentcode = MapUtils.getString(map, "DEPT_CODE", "");
						String departmentName = MapUtils.getString(map, "DEPT_NAME", "");
						String createUser = MapUtils.getString(map, "CREATE_USER", "");
						String tableId = MapUtils.getString(map, "LOGIN_TABLE_ID", "");
						String versionId = MapUtils.getString(map, "TABLE_VERSION_ID", "");
						// The comma-separated column codes become a list, e.g. "A,B,C" gives [A,
						// B, C]. An empty value still gives a one-element list holding an empty
						// string, because String.split keeps that single element.
						List<String> codeList = Arrays
								.asList(MapUtils.getString(map, "TABLE_COLUMN_CODE", "").split(","));
						File file = new File(filePath);
						if (!file.exists()) {
							// A missing file is recorded with zero counts and the not-exist
							// status, then skipped without reaching handleUpFile.
							fileParseDao.addFileParseLog(id, 0, 0, FileParseStatsEnmu.文件不存在.getKey());
							log.info(sdf.format(new Date()) + " 数据上报文件解析：文件不存在，id：" + id);
							continue;
						}
						// Repackages the row under camel-case keys; createTime is the moment this
						// file is processed.
						HashMap<String, Object> fileMap = new HashMap<>();
						fileMap.put("taskCode", taskCode);
						fileMap.put("fileName", fileName);
						fileMap.put("filePath", filePath);
						fileMap.put("createUser", createUser);
						fileMap.put("createTime", new Date());
						fileMap.put("tablecode", tablecode);
						fileMap.put("departmentcode", departmentcode);
						fileMap.put("departmentName", departmentName);
						fileMap.put("taskName", taskName);
						fileMap.put("tableId", tableId);
						fileMap.put("codeList", codeList);
						fileMap.put("versionId", versionId);
						// Any exception in this block lands in the catch below, which adds a
						// failed-status entry with zero counts and continues with the next file.
						// This includes saveDataSize or messaging errors after the success entry
						// has been written.
						try {
							Map<String, Integer> res = dataReportService.handleUpFile(fileMap);
							// 成功记录，疑问记录，错误数。
							int successSize = MapUtils.getIntValue(res, "successSize", 0);
							int failSize = MapUtils.getIntValue(res, "failSize", 0);
							// Absent counts default to zero. Only successSize and failSize go into
							// the parse log; errorSize appears only in the message.
							int errorSize = MapUtils.getIntValue(res, "errorSize", 0);

							// 日志记录
							fileParseDao.addFileParseLog(id, successSize, failSize, FileParseStatsEnmu.解析成功.getKey());
							log.info(sdf.format(new Date()) + " 数据上报文件解析：文件解析成功，id：" + id);
							// 保存数据量
							dataReportService.saveDataSize(tableId, tablecode, taskCode, versionId);
							// 消息提醒
							String msgTitle = "数据文件解析结果";
							// The total is the sum of the three counts, e.g. 8 stored, 1
							// questionable and 1 error give 10. taskCode and fileName are
							// concatenated into the HTML unchanged.
							String msgContent = "<div style=\"padding:10px\">任务<span style=\"color:blue\">"
									+ taskCode + "</span>的数据文件<span style=\"color:blue\">" + fileName
									+ "</span>解析成功。" + "<br>总数据量<span style=\"color:blue\">"
									+ (successSize + failSize + errorSize) + "</span>，入库量<span style=\"color:blue\">"
									+ successSize + "</span>，疑问量<span style=\"color:blue\">" + failSize
									+ "</span>，错误量<span style=\"color:blue\">" + errorSize + "</span>。</div>";

							SysMessage sysMessage = new SysMessage();
							sysMessage.setTitle(msgTitle);
							sysMessage.setContent(msgContent);
							sysMessage.setSendDate(new Date());
							sysMessage.setReceiverId(createUser);
							sysMessage.setState(false);
							sysMessage.setInstanceId(taskCode);
							sysMessage.setSenderId("system");
							// The message is first stored with add, then pushed with sendMessage,
							// to the CREATE_USER of the file row.
							messageService.add(sysMessage);
							messageService.sendMessage(sysMessage);
						} catch (Exception e) {
							log.error(e.getMessage(), e);
							log.info(sdf.format(new Date()) + " 数据上报文件解析：文件解析失败，id：" + id);
							fileParseDao.addFileParseLog(id, 0, 0, FileParseStatsEnmu.解析失败.getKey());
						}
					}
					log.info(sdf.format(new Date()) + " 数据上报文件解析：文件解析结束...");
				}
			} catch (Exception e) {
				// This catches failures outside the per-file block, such as getAllFiles throwing.
				log.error(e.getMessage(), e);
			} finally {
				// Reached only after a successful tryLock, so each unlock matches a held lock.
				// Without it, every later run on this instance would be skipped.
				lock.unlock();// 释放锁
			}
		} else {
			log.info("数据文件解析任务获取锁失败，已跳过。已有一个线程正在解析中，线程名===" + Thread.currentThread().getName());
		}
	}
}
