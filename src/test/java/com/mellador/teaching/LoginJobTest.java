/*
 * Drives the login screen end to end against the test server that JobTest supplies as server. One
 * run locates the device, toggles password visibility and logs in. One checks the refusals for
 * empty fields and a wrong password, and one checks that a silent server ends the wait. Each test
 * builds a fresh LoginActivity, and asynchronous replies are awaited through waitFor with a label
 * and a condition rather than fixed sleeps.
 */
package com.mellador.teaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.mellador.teaching.main.LoginActivity;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.util.MapService;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class LoginJobTest extends JobTest
{
    @Test
    public void rightPasswordLogsIn() throws Exception
    {
        // The device knows where it is: a last location and the geocoder's address for it.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.3);
        here.setLongitude(120.6);
        // Robolectric's LocationManager shadow returns this fix as the last GPS location, so
        // nothing waits for a real provider.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("江苏省");
        address.setLocality("苏州市");

        // Building the activity starts MapService. The started intent is taken from the
        // application shadow and handed to a service built by hand, because Robolectric does not
        // run started services by itself.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        MapService service = Robolectric.buildService(MapService.class, started).create().get();
        // The geocoder is read from the service after create(), and its shadow is told to answer
        // every lookup with the one address above.
        shadowOf((Geocoder) ReflectionHelpers.getField(service, "geocoder"))
                .setFromLocation(Collections.singletonList(address));
        service.onStartCommand(started, 0, 1);
        ConfigUtils config = ConfigUtils.getInstance(login);
        // The city reaches ConfigUtils asynchronously after onStartCommand, so the test waits
        // until getCityName is non-empty before logging in.
        waitFor("the city", () -> !config.getCityName().isEmpty());

        EditText password = login.findViewById(R.id.login_password);
        // The first click switches to HideReturnsTransformationMethod, so the text shows, and the
        // second switches back to PasswordTransformationMethod; together they check the toggle in
        // both directions.
        login.findViewById(R.id.showpwd).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        login.findViewById(R.id.showpwd).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        login(login, "teacher", "123456");
        assertTrue(WonderApplication.isLogin);
        assertEquals("1", config.getUid());
        assertEquals("teacher", config.getUsername());
        assertEquals("123456", config.getPassword());
        // The server stores the admin area and locality joined with no separator: 江苏省 plus 苏州市
        // gives 江苏省苏州市.
        assertEquals("江苏省苏州市", server.addr("teacher"));
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused()
    {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText name = login.findViewById(R.id.login_name);
        EditText password = login.findViewById(R.id.login_password);

        // With both fields empty the name is checked first: its toast appears and the name field
        // gets an animation, while the password is not yet checked.
        login.findViewById(R.id.app_login).performClick();
        assertEquals("请输入帐号", ShadowToast.getTextOfLatestToast());
        assertNotNull(name.getAnimation());

        name.setText("teacher");
        login.findViewById(R.id.app_login).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertNotNull(password.getAnimation());

        password.setText("654321");
        login.findViewById(R.id.app_login).performClick();
        // The wrong-password reply arrives asynchronously; afterwards the user is not logged in
        // and the screen stays open.
        waitFor("the refusal", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!WonderApplication.isLogin && !login.isFinishing());
    }

    @Test
    public void loginWithoutReplyEndsTheWaitAndSaysSo() throws Exception
    {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // serverSilent is set after the activity is built and before the click, so only the login
        // request goes unanswered.
        serverSilent(true);
        ((EditText) login.findViewById(R.id.login_name)).setText("teacher");
        ((EditText) login.findViewById(R.id.login_password)).setText("123456");
        login.findViewById(R.id.app_login).performClick();
        // The progress dialog must be showing while the request is pending, and closed once the
        // failure toast appears.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor("the failure", () -> "服务器异常，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
