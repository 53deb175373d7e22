/*
 * Sets the unlinked-data status in each business table returned by
 * WglDataUpdateDao.getAllYWTables, one table at a time. A tryLock guard skips the call while
 * another thread runs it on this instance. A failure on one table is logged without stopping the
 * others.
 */
package com.wa.framework.quartz.service;

import com.wa.framework.log.ExpLog;
import com.wa.framework.quartz.dao.WglDataUpdateDao;
import com.wa.framework.service.BaseService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 未关联数据业务状态更新Service
 */
@ExpLog(type = "未关联数据状态更新Service")
@Service
public class WglDataUpdateService extends BaseService {
	private Logger log = Logger.getLogger(WglDataUpdateService.class);
	// 创建一个可重入锁
	private Lock lock = new ReentrantLock();

	@Autowired
	private WglDataUpdateDao wglDataUpdateDao;

	public void updateWglDataStatus() {
		if (lock.tryLock()) {// 获取锁
			try {
				// 先查询业务库所有表【表名】
				List<Map<String, Object>> tables = wglDataUpdateDao.getAllYWTables();

				// A null table list throws here; the outer catch logs it, and the finally still
				// releases the lock.
				for (Map<String, Object> map : tables) {
					// A row without TABLE_NAME passes an empty name to the update.
					String tableName = MapUtils.getString(map, "TABLE_NAME", "");
					try {
						wglDataUpdateDao.updateWglDataStatus(tableName);
					} catch (Exception ignored) {
						log.error("更新目录[" + tableName + "]的未关联数据状态失败，该表可能不存在JGDJ_ID字段。");
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			} finally {
				lock.unlock();// 释放锁
			}
		} else {
			log.info("未关联数据状态更新任务获取锁失败，已跳过。已有一个线程正在执行中，线程名===" + Thread.currentThread().getName());
		}
	}
}
