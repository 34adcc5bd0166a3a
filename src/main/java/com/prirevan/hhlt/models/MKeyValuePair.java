/*
 * Serializable read-only pair of an int key and its display text; no setters exist here.
 */
package com.prirevan.hhlt.models;

import java.io.Serializable;

/** 键-值对（键为编号，值为显示文字）
 */

public class MKeyValuePair implements Serializable {

    private static final long serialVersionUID = 1L;

    private int Key;
    public int getKey() {
        return Key;
    }

    private String Value;
    public String getValue() {
        return Value;
    }
}
