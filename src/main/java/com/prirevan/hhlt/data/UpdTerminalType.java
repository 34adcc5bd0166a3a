/*
 * Plain device-list refresh kinds; their ordinals run 0 to 3 in declaration order.
 */
package com.prirevan.hhlt.data;

/**
 * 更新设备列表类型
 */
public enum UpdTerminalType {
	AllTerminal, MyTerminal, ConcerningTerminal, ConceredTerminal
}
