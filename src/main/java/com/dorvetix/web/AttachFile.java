/*
 * Plain holder for one attachment row that AttachmentShow fills and stores in its table, keyed by
 * row number.
 */
package com.dorvetix.web;

public class AttachFile {
	/** 附件的原始名 */
	public String m_sFileName = "";

	/** 附件的别名 */
	public String m_sFileAlias = "";

	/** 文件的size */
	public int m_iFileSize = 0;

	/** 附件的编号 */
	public int m_iNum = 0;

	/** 附件是否被选中 */
	public boolean m_bSelected = false;
}
