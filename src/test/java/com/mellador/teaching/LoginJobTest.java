package com.mellador.teaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mellador.teaching.util.ConfigUtils;

import org.junit.Test;

public class LoginJobTest extends JobTest
{
    @Test
    public void rightPasswordLogsIn() throws Exception
    {
        login("teacher", "123456");
        assertTrue(WonderApplication.isLogin);
        assertEquals("teacher", ConfigUtils.getInstance(WonderApplication.getInstance()).getUsername());
    }
}
