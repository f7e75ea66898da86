/*
 * Holds two strings, attachment and thumb. The constructor sets both together, and each can be
 * read or replaced through its public field or its getter and setter.
 */
package com.melmedor.model;

/**
 * 上传图片返回的具体信息
 */
public class UploadImageModel {
	public String attachment;
	public String thumb;

	public UploadImageModel(String attachment, String thumb) {
		this.attachment = attachment;
		this.thumb = thumb;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}
}
