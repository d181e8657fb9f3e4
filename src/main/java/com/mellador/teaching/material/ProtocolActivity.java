/*
 * Shows a static layout under a fixed header title; it reads no intent extras and returns no
 * result.
 */
package com.mellador.teaching.material;

import android.os.Bundle;

import com.mellador.teaching.BaseActivity;
import com.mellador.teaching.R;

/**
 * 服务协议页（注册页的协议链接打开）。
 */
public class ProtocolActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_protocol);
        super.initHeaderLayout("服务协议");
    }
}
