/*
 * Each shortcut passes one R inner class (drawable, string, id, layout or array) to the generic
 * lookup. That lookup returns 0 for a null or empty name and -1 when the field is missing or
 * unreadable.
 */
package com.prirevan.hhlt.common;

import com.prirevan.hhlt.R;

import java.lang.reflect.Field;

/**
 * 按字段名从R文件的资源类中获取资源ID。
*/ 
public class RUtils {
	public static int getRDrawableFiledIntValByAttr(String attrName) {
		return getRFiledIntValByAttr(R.drawable.class, attrName);
 	}

 	public static int getRStringFiledIntValByAttr(String attrName) {
 		return getRFiledIntValByAttr(R.string.class, attrName);
 	}

 	public static int getRIdFiledIntValByAttr(String attrName) {
 		return getRFiledIntValByAttr(R.id.class, attrName);
 	}

 	public static int getRLayoutFiledIntValByAttr(String attrName) {
 		return getRFiledIntValByAttr(R.layout.class, attrName);
 	}

 	public static int getRArrayFiledIntValByAttr(String attrName) {
 		return getRFiledIntValByAttr(R.array.class, attrName);
 	}
 
 	public static int getRFiledIntValByAttr(Class<?> clazz, String attrName) {
 		int filedIntValue = 0;
 		if (attrName != null && !"".equals(attrName)) {
 			try {
 				Field field = clazz.getDeclaredField(attrName);
 				// getInt ignores its object argument for a static field, as R fields are, so the
 				// name passed here has no effect.
 				filedIntValue = field.getInt(attrName);
 			} catch (Exception e) {
 				e.printStackTrace();
 				filedIntValue = -1;
 			}
 		}
 		return filedIntValue;
 	}
}
