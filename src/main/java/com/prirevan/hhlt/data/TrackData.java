/*
 * Serializable holder for one history track query result: the encoded track, its time span,
 * distance, duration, speeds and the terminal it belongs to. BeginTime, EndTime and the two speeds
 * can only be read here, while the other fields can also be set.
 */
package com.prirevan.hhlt.data;

import java.io.Serializable;

/**
 * 历史轨迹数据（TerminalService/GetHistoryTrack 的返回结果）
 */
public class TrackData implements Serializable {
	/**
	 * Fixed at 1, so data serialized earlier still loads while fields keep their types; changing a
	 * field's type makes such data fail to load.
	 */
	private static final long serialVersionUID = 1L;

	// 编码后的轨迹坐标
	private String Track;
	private String BeginTime;
	private String EndTime;
	// 总长（米）
	private int TotalDistance;
	// 耗时
	private String Duration;
	// 均速（km/h）
	private double AverageSpeed;
	// 最高速度（km/h）
	private double MaxSpeed;
	private int TerminalId;
	private String TerminalName;

	public String getTrack() {
		return Track;
	}

	public void setTrack(String track) {
		Track = track;
	}

	public String getBeginTime() {
		return BeginTime;
	}

	public String getEndTime() {
		return EndTime;
	}

	public int getTotalDistance() {
		return TotalDistance;
	}

	public void setTotalDistance(int totalDistance) {
		TotalDistance = totalDistance;
	}

	public String getDuration() {
		return Duration;
	}

	public void setDuration(String duration) {
		Duration = duration;
	}

	public double getAverageSpeed() {
		return AverageSpeed;
	}

	public double getMaxSpeed() {
		return MaxSpeed;
	}

	public int getTerminalId() {
		return TerminalId;
	}

	public void setTerminalId(int terminalId) {
		TerminalId = terminalId;
	}

	public String getTerminalName() {
		return TerminalName;
	}

	public void setTerminalName(String terminalName) {
		TerminalName = terminalName;
	}
}
