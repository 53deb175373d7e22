/*
 * Imports pending question-data files in a batch. It loads the file records from the DAO and
 * checks that each file exists on disk. Each existing file's metadata goes to
 * ErrorDataReportService.handleUpFile. A parse-log row is then stored with the counts and status,
 * and a system message is sent to the uploading user. A lock taken with tryLock makes an
 * overlapping call skip instead of wait. Errors for one file are caught inside the loop, so later
 * files are still processed.
 */
package com.wa.framework.quartz.service;

import com.telvorix.common.dataReport.enmu.FileParseStatsEnmu;
import com.telvorix.common.dataReport.service.ErrorDataReportService;
import com.wa.framework.log.ExpLog;
import com.wa.framework.quartz.dao.FileErrorParseDao;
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
 * 疑问自动导入文件解析类
 *
 */
@Service
@ExpLog(type = "疑问数据文件解析入库")
public class FileErrorParseService extends BaseService{
	
	private Logger log = Logger.getLogger(FileErrorParseService.class); 
	
	/**
	 * This is an instance field, so it serializes runs only through this service object in this
	 * JVM.
	 */
	private Lock lock = new ReentrantLock(); 

	@Autowired
	private FileErrorParseDao fileErrorParseDao;
	@Autowired
	private ErrorDataReportService errorDataReportService;
	@Autowired
	private MessageService messageService;
	
	public void parseErrorDataFile(){
		// tryLock returns false at once if another thread holds the lock, so a second trigger is
		// skipped, not queued.
		if(lock.tryLock()){
			try{
				// A new SimpleDateFormat is created per call because the class is not thread-safe.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				log.info(sdf.format(new Date())+ " 疑问数据文件解析：开始批量解析文件...");
				List<Map<String,Object>> files  = fileErrorParseDao.getAllFiles();
				// The early return is inside the try, so the finally block still releases the
				// lock.
				if(files == null||files.size()==0){
					log.info(sdf.format(new Date())+ " 疑问数据文件解析：未读取到待解析文件...");
					return;
				}
				log.info(sdf.format(new Date())+ " 疑问数据文件解析：读取到待解析文件数 "+ files.size());
				for(Map<String,Object> m:files){
					String id = MapUtils.getString(m, "ID", "");
					String tablecode = MapUtils.getString(m, "TABLE_CODE", "");
					String taskName = MapUtils.getString(m, "TASK_NAME", "");
					String fileName = MapUtils.getString(m, "FILE_NAME", "");
					String filePath = MapUtils.getString(m, "FILE_PATH", "");
					String departmentcode = MapUtils.getString(m, "DEPT_CODE", "");
					String departmentName = MapUtils.getString(m, "DEPT_NAME", "");
					String createUser = MapUtils.getString(m, "CREATE_USER", "");
					String tableId = MapUtils.getString(m, "LOGIN_TABLE_ID", "");
					// The column codes are comma-separated; for example "A,B,C" gives a
					// three-element list.
					List<String> codeList = Arrays.asList(MapUtils.getString(m, "TABLE_COLUMN_CODE", "").split(","));
					File file = new File(filePath);
					// A missing file gets a log row with zero counts and the file-not-found
					// status, and the loop moves on to the next record.
					if(!file.exists()){
						fileErrorParseDao.addFileParseLog(id, 0, 0, FileParseStatsEnmu.文件不存在.getKey());
						log.info(sdf.format(new Date())+ " 疑问数据文件解析：文件不存在，id："+id);
						continue;
					}
					// This map is the only input that handleUpFile receives for the file.
					HashMap<String, Object> fileMap = new HashMap<String, Object>();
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
					try {
						Map<String, Integer> res = errorDataReportService.handleUpFile(fileMap);
						// Counts missing from the result default to 0.
						int successSize = MapUtils.getIntValue(res, "successSize", 0);
						int failSize = MapUtils.getIntValue(res, "failSize", 0);
						int errorSize = MapUtils.getIntValue(res, "errorSize", 0);
						// Only the success and fail counts are stored in the row. errorSize
						// appears only in the message.
						fileErrorParseDao.addFileParseLog(id, successSize, failSize, FileParseStatsEnmu.解析成功.getKey());
						log.info(sdf.format(new Date())+ " 疑问数据文件解析：文件解析成功，id："+ id);
						String msgTitle = "数据文件解析结果";
						// The total is success+fail+error; for example 8, 1 and 1 show as total
						// 10, stored 8 and error 1. The file name is escaped because it is
						// inserted into HTML.
						String msgContent = "<div style=\"padding:10px\">数据文件<span style=\"color:blue\">"+escapeHtml(fileName)+"</span>解析成功。"+
								"<br>总数据量<span style=\"color:blue\">"+(successSize+failSize+errorSize)+"</span>，入库量<span style=\"color:blue\">"+successSize+"</span>，错误量<span style=\"color:blue\">"+(errorSize)+"</span>。</div>";
						SysMessage sysMessage = new SysMessage();
						sysMessage.setTitle(msgTitle);
						sysMessage.setContent(msgContent);
						sysMessage.setSendDate(new Date());
						sysMessage.setReceiverId(createUser);
						sysMessage.setState(false);
						sysMessage.setInstanceId("");
						sysMessage.setSenderId("system");
						// The message is saved first and then pushed to the receiver, who is the
						// file's creator.
						messageService.add(sysMessage);
						messageService.sendMessage(sysMessage);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						log.info(sdf.format(new Date())+ " 疑问数据文件解析：文件解析失败，id："+ id);
						fileErrorParseDao.addFileParseLog(id, 0, 0, FileParseStatsEnmu.解析失败.getKey());
					}
				}
				log.info(sdf.format(new Date())+ " 疑问数据文件解析：文件解析结束...");
			}catch (Exception e) {
				log.error(e.getMessage(), e);
			}finally {
				// Reached only after tryLock succeeded, so every unlock pairs with a lock that was
				// held.
				lock.unlock();//释放锁
			}
		}else{
			// Logs the name of the thread that skipped the run.
			log.info("疑问数据文件解析任务获取锁失败，已跳过。已有一个线程正在解析中，线程名==="+Thread.currentThread().getName());
		}
	}

	/**
	 * Escapes the five HTML-significant characters, for example a&b<c becomes a&amp;b&lt;c. The
	 * text must be non-null. An empty name yields "".
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		// Each character is copied unchanged unless it is one of the five listed characters, which
		// are replaced by their entity.
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	
}
