/*
 * Tests Ct108UserSdk's dialog login, auto-login, silent login, account completeness and real-name
 * checks against UserCenterStub. Each result is read as the "code message" entry that the game
 * listener recorded in gameCalls.
 */
package com.ct108.sdk.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ct108.sdk.identity.IdentityManager;
import com.ct108.sdk.profile.ProfileManager;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class Ct108UserSdkTest extends UserCenterTest {

    @Test
    public void loginDialogLogsInAndTheUserIsRememberedForAutoLogin() throws Exception {
        assertEquals("登录", open(Ct108UserSdk::AutoLogin));
        // A successful login closes the dialog without a toast, so confirm gives null, and code 1
        // reaches the game.
        assertNull(confirm("phone_user", "pass1"));
        assertEquals(Arrays.asList("1 登录成功"), gameCalls);
        assertTrue(Ct108UserSdk.GetIsLogined());
        assertEquals("1", Ct108UserSdk.GetUserId());
        assertEquals("phone_user", Ct108UserSdk.GetUserName());

        // a later start, logged out, shows the last user and logs in at once
        IdentityManager.getInstance().getUserIdentity().setLogined(false);
        // With a remembered user, AutoLogin shows a different dialog and logs in without input;
        // the second game call and the closed dialog confirm it.
        assertEquals("自动登录", open(Ct108UserSdk::AutoLogin));
        waitFor(() -> gameCalls.size() == 2);
        assertEquals("1 登录成功", gameCalls.get(1));
        assertTrue(Ct108UserSdk.GetIsLogined());
        assertNull(lastDialog(true));
    }

    @Test
    public void wrongPasswordIsReportedAndClearsTheLastLogin() throws Exception {
        login("plain_user", "pass6");
        IdentityManager.getInstance().getUserIdentity().setLogined(false);
        // The stub's wrong-password message reaches the game with code 2. The next AutoLogin falls
        // back to the plain login dialog.
        login("plain_user", "wrong");
        assertEquals("2 用户名或密码错误", gameCalls.get(1));
        assertFalse(Ct108UserSdk.GetIsLogined());
        assertEquals("登录", open(Ct108UserSdk::AutoLogin));
    }

    @Test
    public void loggedInAutoLoginReportsSuccessAtOnceAndAfterAFailedBackgroundLoginShowsLoginDialog() throws Exception {
        login("plain_user", "pass6");
        // Changing the password in the stub's store makes the SDK's remembered credentials fail.
        // While logged in, AutoLogin reports success at once with no dialog. The background login
        // then fails without a further game call, and only after that does AutoLogin ask again.
        stub.user("UserName", "plain_user").put("Password", "changed elsewhere");
        assertNull(open(Ct108UserSdk::AutoLogin));
        assertEquals("1 登录成功", gameCalls.get(1));
        waitFor(() -> IdentityManager.getInstance().getUserIdentity().isBackgroundLoginFailed());
        assertEquals(2, gameCalls.size());
        assertEquals("登录", open(Ct108UserSdk::AutoLogin));
    }

    @Test
    public void silentLoginDialogExtInfoPicksAutoLoginDialogOrSilentLogin() throws Exception {
        login("plain_user", "pass6");
        IdentityManager.getInstance().getUserIdentity().setLogined(false);
        // An extInfo SilentLoginDialog of "true" shows the auto-login dialog; "no" logs in with no
        // dialog.
        startGame(1, Collections.<String, Object>singletonMap("SilentLoginDialog", "true"));
        assertEquals("自动登录", open(Ct108UserSdk::AutoLogin));
        waitFor(Ct108UserSdk::GetIsLogined);

        IdentityManager.getInstance().getUserIdentity().setLogined(false);
        startGame(1, Collections.<String, Object>singletonMap("SilentLoginDialog", "no"));
        assertNull(open(Ct108UserSdk::AutoLogin));
        waitFor(Ct108UserSdk::GetIsLogined);
        assertEquals("1 登录成功", gameCalls.get(2));
    }

    @Test
    public void silentLoginLogsTheLastUserInForTheGameWhoseConfigAsksForRealName() throws Exception {
        // With nobody remembered, silent login reports code 2 and shows nothing.
        Ct108UserSdk.silentLogin(2, new JSONObject());
        waitFor(() -> gameCalls.size() == 1);
        assertEquals("2 未找到用户信息", gameCalls.get(0));

        login("phone_user", "pass1");
        IdentityManager.getInstance().getUserIdentity().setLogined(false);
        Ct108UserSdk.silentLogin(2, new JSONObject().put("Channel", "test"));
        // open with an empty call clears the dialog record and idles the main looper, so each poll
        // catches a dialog shown since the last one; the wait ends on the real-name dialog.
        waitFor(() -> "实名认证".equals(open(() -> { })));
        assertEquals("1 登录成功", gameCalls.get(2));
        assertTrue(Ct108UserSdk.GetIsLogined());
    }

    @Test
    public void accountInfoIsIncompleteOnlyForLoggedInType64UsersMissingItsParts() throws Exception {
        // Logged out counts as completed; afterwards the answer follows the logged-in user.
        assertTrue(Ct108UserSdk.isAccountInfoCompleted());
        login("10000005", "pass5");
        assertFalse(Ct108UserSdk.isAccountInfoCompleted());
        login("onekey_user", "pass4");
        assertFalse(Ct108UserSdk.isAccountInfoCompleted());
        login("phone_user", "pass1");
        assertTrue(Ct108UserSdk.isAccountInfoCompleted());
    }

    @Test
    public void realNameDialogAuthenticatesTheUser() throws Exception {
        // There is no dialog while logged out, nor for a user already authenticated, who gets a
        // toast instead.
        assertNull(open(Ct108UserSdk::ShowRealNameDialog));
        login("plain_user", "pass6");
        assertNull(open(Ct108UserSdk::ShowRealNameDialog));
        assertEquals("您已经填写过实名认证信息", ShadowToast.getTextOfLatestToast());

        login("phone_user", "pass1");
        assertEquals("实名认证", open(Ct108UserSdk::ShowRealNameDialog));
        // The stub wants 17 digits and then a digit or X, so 12345 is refused; it checks nothing
        // beyond that shape.
        assertEquals("身份证号不正确", confirm("张三", "12345"));
        assertEquals("实名认证成功", confirm("张三", "11010519491231002X"));
        assertTrue(ProfileManager.getInstance().getUserProfile().isRealNameAuthention());
        assertTrue(stub.user("UserID", 1).getBoolean("RealNameAuthenticated"));
    }
}
