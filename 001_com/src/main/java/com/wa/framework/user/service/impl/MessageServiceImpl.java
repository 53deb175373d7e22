/*
 * Saves messages through the generic DAO. Sending only writes an info log line with the receiver
 * id and the title.
 */
package com.wa.framework.user.service.impl;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.wa.framework.dao.BaseDao;
import com.wa.framework.user.model.SysMessage;
import com.wa.framework.user.service.MessageService;

@Service
public class MessageServiceImpl implements MessageService {

	private static final Logger logger = Logger.getLogger(MessageServiceImpl.class);

	/**
	 * Resolved by field name to the bean named baseDao, since several BaseDao beans exist.
	 */
	@Autowired
	private BaseDao baseDao;

	public void add(SysMessage message) {
		baseDao.save(message);
	}

	/**
	 * 没有在线推送通道，接收人从 SYS_MESSAGE 读取未读消息；这里只记录推送
	 */
	public void sendMessage(SysMessage message) {
		// Does not save the message, so call add first if the receiver is to find it.
		logger.info("消息已发送给 " + message.getReceiverId() + "：" + message.getTitle());
	}
}
