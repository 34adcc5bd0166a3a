/*
 * Gives the direction from start to end in whole degrees, counterclockwise from the positive x
 * axis with screen y turned upward, snapped to a multiple of 10.
 */
package com.prirevan.hhlt.common;

import android.graphics.Point;

public class AngleUtils {
	public static int getAngle(Point start, Point end) {
		double _a = end.x - start.x;
		// Screen y grows downward, so it is negated here.
		double _b = start.y - end.y;
		double a = Math.abs(_a);
		double b = Math.abs(_b);
		double _asinNum;
		double _angle = 0.0;
		// 1
		if (_a >= 0 && _b >= 0) {
			_asinNum = Math.asin(b / Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2)));
			_angle = 180 * _asinNum / Math.PI;

		} // 2 (_a，_b)都未经绝对处理
		else if (_a <= 0 && _b >= 0) {
			_asinNum = Math.asin(b / Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2)));
			_angle = 180 * _asinNum / Math.PI;
			_angle = 180 - _angle;

		} else if (_a <= 0 && _b <= 0) {
			_asinNum = Math.asin(a / Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2)));
			_angle = 180 * _asinNum / Math.PI;
			_angle = 270 - _angle;

		} else if (_a >= 0 && _b <= 0) {
			_asinNum = Math.asin((a / Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2))));
			_angle = 180 * _asinNum / Math.PI;
			_angle = _angle + 270;
		}
		
		return (int)getNeighborAngle(_angle);
	}
	
	private static double getNeighborAngle(double _angle){
		// A tie keeps the lower angle, since the test is strict: 45 gives 40. Above 355 gives 350,
		// as 360 is never tried. Equal points give NaN, which fails every test, so 0.
		double differenceNum=361;
		int neighborAngle=0;
		for (int i = 0; i < 360;i+=10){
			if (differenceNum>Math.abs(i - _angle)){
				differenceNum = Math.abs(i - _angle);
        		neighborAngle=i;
			}
		}
		
		return neighborAngle;		
	};
}
