/*
 * Plain terminal kinds with no ids; the ordinals are 0, 1 and 2 in declaration order.
 */
package com.prirevan.hhlt.data;

public enum TerminalType {
	PortableLocator(), Mobile(), MobileClient
}
