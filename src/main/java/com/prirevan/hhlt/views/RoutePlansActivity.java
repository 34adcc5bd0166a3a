/*
 * Declares an activity that adds nothing to BaseActivity.
 */
package com.prirevan.hhlt.views;

public class RoutePlansActivity extends BaseActivity {
}
