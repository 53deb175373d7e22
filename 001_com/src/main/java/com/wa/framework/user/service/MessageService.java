/*
 * Contract for storing a message and then delivering it to its receiver.
 */
package com.wa.framework.user.service;

import com.wa.framework.user.model.SysMessage;

/**
 * 站内消息Service：先保存，再推送给接收人
 */
public interface MessageService {

	void add(SysMessage message);

	void sendMessage(SysMessage message);
}
