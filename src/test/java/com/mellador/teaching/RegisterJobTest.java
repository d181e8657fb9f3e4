/*
 * Drives RegisterActivity through three cases: a full sign-up with an SMS code read from the test
 * server, the form's checks in the order the activity applies them, and a code request the server
 * does not answer. The register field holds the activity each test builds. fill and click act on
 * it, and click returns the latest toast so each check reads as one assert.
 */
package com.mellador.teaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mellador.teaching.main.RegisterActivity;
import com.mellador.teaching.material.ProtocolActivity;
import com.mellador.teaching.util.ConfigUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegisterJobTest extends JobTest
{
    private RegisterActivity register;

    private void fill(int id, String text)
    {
        ((EditText) register.findViewById(id)).setText(text);
    }

    private String click(int id)
    {
        // The returned text is the latest toast overall, which may come from an earlier click if
        // this one shows none.
        register.findViewById(id).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void registersAndLogsIn() throws Exception
    {
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fill(R.id.r_phone, "13912345678");
        click(R.id.get_identifying_code);
        // The code is fetched from the server once it has been issued, and is typed into the form
        // below.
        waitFor("the SMS code", () -> server.authCode("13912345678", 1) != null);

        click(R.id.serviceprotocol);
        ProtocolActivity protocol = next(register, ProtocolActivity.class);
        assertTrue(((TextView) protocol.findViewById(R.id.protocol_text)).getText().length() > 0);

        fill(R.id.r_name, "李明");
        fill(R.id.r_psd, "abc123");
        fill(R.id.identifying_code, server.authCode("13912345678", 1));
        ((CheckBox) register.findViewById(R.id.c_clause)).setChecked(true);
        // Registration starts MainActivity; the new account gets uid 2, and the phone is stored in
        // the app's userInfo.
        click(R.id.btn_register);
        waitFor("the main screen", () -> shadowOf(register).peekNextStartedActivity() != null);
        next(register, MainActivity.class);
        assertTrue(WonderApplication.isLogin);
        assertEquals("2", ConfigUtils.getInstance(register).getUid());
        assertEquals("13912345678", WonderApplication.getInstance().userInfo.mobile);
    }

    @Test
    public void phoneAndFormChecks()
    {
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Phone checks come first: an empty field, then a number the format check rejects, then
        // one the server reports as taken. After the last, the code button reads the retry text.
        assertEquals("请输入手机号码", click(R.id.get_identifying_code));
        fill(R.id.r_phone, "12912345678");
        assertEquals("手机号码格式不正确", click(R.id.get_identifying_code));
        fill(R.id.r_phone, "13800000001");
        click(R.id.get_identifying_code);
        waitFor("the taken phone", () -> "该手机号已被注册".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("重新获取验证码", ((TextView) register.findViewById(R.id.get_identifying_code)).getText());

        // Form checks run in the order name, password, code, protocol box. A 5-character password
        // fails the 6–10 rule and 6 characters pass. A 3-digit code fails and 4 digits pass. With
        // the box unchecked, no activity starts.
        assertEquals("请输入用户名", click(R.id.btn_register));
        fill(R.id.r_name, "李明");
        fill(R.id.r_psd, "12345");
        assertEquals("请输入6-10位密码", click(R.id.btn_register));
        fill(R.id.r_psd, "123456");
        fill(R.id.r_phone, "13912345678");
        fill(R.id.identifying_code, "123");
        assertEquals("验证码为4位数字", click(R.id.btn_register));
        fill(R.id.identifying_code, "1234");
        assertEquals("请阅读并同意服务协议", click(R.id.btn_register));
        assertNull(shadowOf(register).peekNextStartedActivity());
    }

    @Test
    public void codeRequestWithoutReplySaysSoAndFreesTheButton() throws Exception
    {
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fill(R.id.r_phone, "13912345678");
        serverSilent(true);
        click(R.id.get_identifying_code);
        waitFor("the failure", () -> "服务器异常，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the button shows the retry text again, so it can be pressed once more.
        assertEquals("重新获取验证码", ((TextView) register.findViewById(R.id.get_identifying_code)).getText());
    }
}
