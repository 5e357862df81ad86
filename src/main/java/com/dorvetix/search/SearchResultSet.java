package com.dorvetix.search;

import com.dorvetix.util.Util;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.search.Hits;

/**
 * 
 * <p>Title: SearchResultSet</p>
 * <p>Description: 搜索结果集实体类</p>
 *
 */
public class SearchResultSet {
	public ArrayList reLists=new ArrayList();	// 查询结果列表
	private float [] score;						// 得分
	private int[] docids;
	private int start=0;                        // 结果集合起始
	private int end=10;                         // 结果集合结束
	private int length=0;                       // 结果集合内容长度
    public long usedtime=0;                     // 查询结果花费的时间
    public String query="";                     // 查询串
	
	/**
	 * initalize the resultset
	 * @param hits the search result 
	 * @param offset result star point
	 * @param pagesize how many items every page will show
	 * @param totalResultLimit the total results the searcher can retrieve
	 */
	public SearchResultSet(Hits hits,int offset,int pagesize,int totalResultLimit) throws IOException{
		length=hits.length();
        start=offset;
        end=(length>totalResultLimit)?totalResultLimit:length;
		if(start>end) start=end-pagesize;
		if(start<0) start=0;
		if(start+pagesize>end) pagesize=end-start;
		end=start+pagesize;
		score=new float[pagesize];
		docids=new int[pagesize];
		SearchEntity tempEntity=null;
		Document doc=null;
		Field[] fs=null;
		Field tempField=null;
		int i=0,j=0;
		for(i=start;i<end;i++) {
			doc=hits.doc(i);
			docids[i-start]=hits.id(i);
			score[i-start]=hits.score(i);
			tempEntity=new SearchEntity();
			tempEntity.sFolderCode=doc.get("foldercode");
			tempEntity.sMsgid=doc.get("msgid");
			tempEntity.sSubject=doc.get("subject");
			tempEntity.sContent=doc.get("content");
			tempEntity.sFrom=doc.get("from");
			tempEntity.sTo=doc.get("to");
			tempEntity.sFrom=Util.htmlspecialchars(tempEntity.sFrom, false, false);
			tempEntity.sTo=Util.htmlspecialchars(tempEntity.sTo, false, false);
			tempEntity.sDate=doc.get("showdate");
			if(tempEntity.sDate==null) {
				tempEntity.sDate="";
			}
			tempEntity.sMsguid=doc.get("msguid");
			
			fs=doc.getFields("attachment");
			tempEntity.sAttachment=null;
			if(fs!=null) {
				for(j=0;j<fs.length;j++) {
					tempField=fs[j];
					if(tempEntity.sAttachment==null) {
						tempEntity.sAttachment=tempField.stringValue();
					}else {
						tempEntity.sAttachment=new StringBuffer(String.valueOf(tempEntity.sAttachment)).
													append(" ").append(tempField.stringValue()).toString();
					}
				}
			}
			this.reLists.add(tempEntity);
		}
	}
	
    /**
     * get the id which extract from the hist[num]
     * @param num
     * @return
     */
	public int id(int num) {
		return docids[num-start];
	}
	
    /**
     * return the score of the resultset
     * @param num
     * @return
     */
	public float score(int num) {
		return score[num-start];
	}
	
    /**
     * return the total length of the result of the resultset
     * @return
     */
	public int length() {
		return this.length;
	}
	
    /**
     * return the start point of the resultset
     * @return
     */
	public int start() {
		return this.start;
	}
	
    /**
     * return the end point of the resultset
     * @return
     */
	public int end() {
		return this.end;
	}
	
}
