package com.prirevan.hhlt.models;

import java.io.Serializable;

/**
 * 用户同步实体类
 */
public class UserSync implements Serializable {
   /**
    * 消息版本号
    * @category [getter]消息版本号
    * @category [setter]消息版本号
    * @category [property]消息版本号
    */
    private int MessageSync;
    
    /**
     * 用户编号
     * @category [getter]用户编号
     * @category [setter]用户编号
     * @category [property]用户编号
     */
    private int UserId;
    /**
     * 追踪版本
     * @category [getter]追踪版本
     * @category [setter]追踪版本
     * @category [property]追踪版本
     */
    private int TerminalSync;
    
    /**
     * POI版本
     * @category [getter]POI版本
     * @category [setter]POI版本
     * @category [property]POI版本
     */
    private int PoiSync;
    
    /**
     * 用户关注版本
     * @category [getter]用户关注版本
     * @category [setter]用户关注版本
     * @category [property]用户关注版本
     */
    private int TerminalConcernVersion;
    
	/**
	 * Every counter is a plain int that reads 0 until it is set. This class only stores the
	 * versions; it never compares or increments them.
	 */
	public int getMessageSync() {
		return MessageSync;
	}

	public void setMessageSync(int messageSync) {
		MessageSync = messageSync;
	}

	/**
	 * This UserId is separate from MUser's own UserId, and nothing here keeps the two equal.
	 */
	public int getUserId() {
		return UserId;
	}

	public void setUserId(int userId) {
		UserId = userId;
	}

	public int getTerminalSync() {
		return TerminalSync;
	}

	public void setTerminalSync(int terminalSync) {
		TerminalSync = terminalSync;
	}

	public int getPoiSync() {
		return PoiSync;
	}

	public void setPoiSync(int poiSync) {
		PoiSync = poiSync;
	}

	public int getTerminalConcernVersion() {
		return TerminalConcernVersion;
	}

	public void setTerminalConcernVersion(int terminalConcernVersion) {
		TerminalConcernVersion = terminalConcernVersion;
	}


}
