/*
 * Holds one offline track record with its owner, terminal, type code, name, times, state, remark,
 * attention flag, total time, length and list of GPS points. Besides plain accessors it formats
 * values for display: duration as hours and minutes, length as meters or kilometers, and the type
 * code as a label. A null point list counts as zero points, and clone gives a shallow copy.
 */
package com.prirevan.hhlt.models;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.List;

public class OfflineGPS implements  Cloneable, Serializable{
	private static final long serialVersionUID = -5041710383259025257L;
	
	//离线Id
	private Long Id;
	//离线用户Id
	private int UserId;
	//离线类型
	private String Type;
	//离线名称
	private String Name;
	//离线时间
	private String CreateTime;
	//离线状态
	private int State;
	//离线备注
	private String Remark;
	//是否重点关注
	private int attention;
	//终端ID
	private int TerminalId;
	//总耗时
	private long TotalTime;
	//总长度
	private double Length;
	//离线结束时间
	private String EndTime;
	/**
	 * 离线GPS数据
	 */
	private List<OfflineGPSData> GpsData;
	
	public Long getId() {
		return Id;
	}
	public void setId(long id) {
		Id = id;
	}
	public int getUserId() {
		return UserId;
	}
	public void setUserId(int userId) {
		UserId = userId;
	}

	public String getType() {
		return Type;
	}
	public void setType(String type) {
		Type = type;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getCreateTime() {
		return CreateTime;
	}
	public void setCreateTime(String createTime) {
		CreateTime = createTime;
	}
	public int getState() {
		return State;
	}
	public void setState(int state) {
		State = state;
	}
	public String getRemark() {
		return Remark;
	}
	public void setRemark(String remark) {
		Remark = remark;
	}
	public int getSize() {
		return getGpsData()!=null?getGpsData().size():0;
	}
	public List<OfflineGPSData> getGpsData() {
		return GpsData;
	}
	public void setGpsData(List<OfflineGPSData> gpsData) {
		GpsData = gpsData;
	}
	public int getAttention() {
		return attention;
	}
	public void setAttention(int attention) {
		this.attention = attention;
	}
	public int getTerminalId() {
		return TerminalId;
	}
	public void setTerminalId(int terminalId) {
		TerminalId = terminalId;
	}
	public long getTotalTime() {
		return TotalTime;
	}
	public void setTotalTime(long totalTime) {
		TotalTime = totalTime;
	}
	public double getLength() {
		return Length;
	}
	public void setLength(double length) {
		Length = length;
	}
	public String getEndTime() {
		return EndTime;
	}
	public void setEndTime(String endTime) {
		EndTime = endTime;
	}
	
	public String getTotleTimeForStr(){
		String timeStr="";
		// TotalTime is treated as seconds and 60 is added first; days are then folded back into
		// hours, so hours can pass 24. For example 90000 becomes 90060, giving days 1, hours 1,
		// minutes 1, then hours 25, so the text is 25小时1分钟; the hours part is dropped when it is
		// zero.
		long time=getTotalTime()+60;
		long days = time/(60*60*24);
		long hours=(time/(60*60)-(days*24));
		long minutes = (time/60-(days*24*60)-(hours*60));
		hours += (days*24);
		if(hours!=0)
			timeStr += hours+"小时";
		timeStr +=minutes+"分钟";
		return timeStr;
	}
	
	public String getLengForStr(){
		double _lengt=getLength();
		DecimalFormat df;
		// Lengths of 1 or less are shown in whole meters after multiplying by 1000, so 0.35 prints
		// as 350m; larger lengths print in kilometers with two decimals, such as 2.50km.
		if(_lengt<=1){
			df= new DecimalFormat("#0m");
			_lengt=_lengt*1000;
		}
		else{
			df =new DecimalFormat("#0.00km");
		}
		return df.format(_lengt);
	}
	
	public String getTypeName(){
		return "1".equals(getType())
				?"点":"2".equals(getType())?"步行":
					"3".equals(getType())?"单车":"4".equals(getType())?"驾车":
						"5".equals(getType())?"其他":"其他";
	}
	@Override
	public OfflineGPS clone(){  
		OfflineGPS mRecordCover = null;    
        try{    
        	// Object.clone copies fields only, so the copy shares the same GpsData list; since the
        	// class implements Cloneable the catch is not expected to run, and null would be
        	// returned if it did.
        	mRecordCover = (OfflineGPS) super.clone();    
        }catch(CloneNotSupportedException e) {    
            e.printStackTrace();    
        }    
        return mRecordCover;    
    }  
}
