/*
 * Reuses the inherited entry activity unchanged under this app's wxapi package.
 */
package com.mellador.teaching.wxapi;

public class WXEntryActivity extends cn.pelrito.ytcore.wxapi.WXEntryActivity {
}
