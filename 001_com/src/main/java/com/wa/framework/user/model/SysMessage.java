/*
 * Serializable in-app message record. It holds sender and receiver ids, a title, HTML content, a
 * send time, a read flag and a related task instance id.
 */
package com.wa.framework.user.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 系统消息
 */
public class SysMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;	//主键
	private String title;	//标题
	private String content;	//内容(HTML)
	private Date sendDate;	//发送时间
	private String receiverId;	//接收人id
	/**
	 * A Boolean object, so null is possible in addition to read and unread.
	 */
	private Boolean state;	//是否已读
	private String instanceId;	//关联实例(任务编号)
	private String senderId;	//发送人id

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getSendDate() {
		return sendDate;
	}

	public void setSendDate(Date sendDate) {
		this.sendDate = sendDate;
	}

	public String getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}

	public Boolean getState() {
		return state;
	}

	public void setState(Boolean state) {
		this.state = state;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}
}
