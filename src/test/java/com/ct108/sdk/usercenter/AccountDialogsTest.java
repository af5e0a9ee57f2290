/*
 * Drives Ct108UserSdk's account dialogs against UserCenterStub. Each test logs a seeded user in
 * and gets the dialog's title from open. It then fills and confirms the dialog with confirm, which
 * gives the answering toast, and reads the stub's stored record to see what changed.
 */
package com.ct108.sdk.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Test;

public class AccountDialogsTest extends UserCenterTest {

    @Test
    public void modifyPasswordDialogFollowsTheBindingsAndEachChangesThePassword() throws Exception {
        // user, password, the dialog's title, then what it asks for before the new password
        String[][] routes = {
                {"phone_user", "pass1", "修改密码", "13800000001"},
                {"mail_user", "pass3", "找回密码", "secure3"},
                {"onekey_user", "pass4", "设置密码"},
                {"10000005", "pass5", "设置密码"},
                {"plain_user", "pass6", "修改密码", "pass6"},
        };
        // Each route logs in, checks the dialog title, with the user name as the assertion
        // message, and changes the password; the earlier field the dialog needs depends on what
        // the account has bound.
        for (String[] route : routes) {
            login(route[0], route[1]);
            assertEquals(route[0], route[2], open(Ct108UserSdk::ShowModifyPasswordDialog));
            // Copying one slot past the end adds a null that the next line fills with the new
            // password. For mail_user, indices 3 to 4 give {secure3, null}, then {secure3, new
            // pass3}; a three-entry route gives just the new password.
            String[] values = Arrays.copyOfRange(route, 3, route.length + 1);
            values[values.length - 1] = "new " + route[1];
            assertEquals("操作成功", confirm(values));
            // The stub keeps passwords in plain text, so the record is compared directly.
            assertEquals("new " + route[1], stub.user("UserName", route[0]).getString("Password"));
        }
        // the password set without verification is now modified: the old one is asked for
        login("10000005", "new pass5");
        assertEquals("修改密码", open(Ct108UserSdk::ShowModifyPasswordDialog));
        // With no values the old-password field stays empty, and the answer is a message the stub
        // never sends, so the SDK checks that itself. The wrong old password then comes back as
        // the stub's failure, and the stored password is left as it was.
        assertEquals("请输入旧密码", confirm());
        assertEquals("旧密码不正确", confirm("pass5", "other"));
        assertEquals("new pass5", stub.user("UserID", 5).getString("Password"));
    }

    @Test
    public void sexNameAndNicknameDialogsChangeTheirField() throws Exception {
        login("plain_user", "pass6");
        assertEquals("修改性别", open(Ct108UserSdk::ShowModifySexDialog));
        assertEquals("操作成功", confirm("女"));
        assertEquals("修改昵称", open(Ct108UserSdk::ShowModifyNickNameDialog));
        assertEquals("操作成功", confirm("小六"));
        assertEquals("修改用户名", open(Ct108UserSdk::ShowModifyNameDialog));
        // The first name belongs to another user, so the stub refuses it and the dialog stays open
        // for the second try. GetUserName shows that the SDK took the accepted name.
        assertEquals("用户名已被使用", confirm("phone_user"));
        assertEquals("操作成功", confirm("plain_six"));
        assertEquals("plain_six", Ct108UserSdk.GetUserName());
        assertEquals("女", stub.user("UserID", 6).getString("Sex"));
        assertEquals("小六", stub.user("UserID", 6).getString("NickName"));
    }

    @Test
    public void phoneDialogsBindVerifyChangeAndUnbindTheMobile() throws Exception {
        login("phone_user", "pass1");
        assertEquals("已绑定手机", open(Ct108UserSdk::ShowBindUnbindPhoneDialog));
        login("phone_off", "pass2");
        // phone_off gets a different dialog from phone_user, and confirming it with no fields
        // moves that account to the bound state.
        assertEquals("开启手机登录", open(Ct108UserSdk::ShowBindUnbindPhoneDialog));
        assertEquals("操作成功", confirm());
        assertEquals("已绑定手机", open(Ct108UserSdk::ShowBindUnbindPhoneDialog));

        login("mail_user", "pass3");
        // mail_user has no mobile, so the verify dialog shows nothing until one is bound.
        assertNull(open(Ct108UserSdk::ShowVerifyHadBindDialog));
        assertEquals("绑定手机", open(Ct108UserSdk::ShowBindUnbindPhoneDialog));
        assertEquals("绑定手机", open(Ct108UserSdk::ShowOpenMobileLoginDialog));
        assertEquals("操作成功", confirm("13900000003"));
        assertEquals("验证已绑定手机", open(Ct108UserSdk::ShowVerifyHadBindDialog));
        // A number other than the bound one fails the stub's BoundMobile check.
        assertEquals("不是已绑定的手机号", confirm("13900000000"));
        assertEquals("操作成功", confirm("13900000003"));
        assertEquals("修改手机登录", open(Ct108UserSdk::ShowModifyMobileLoginDialog));
        assertEquals("操作成功", confirm("13900000009"));
        assertEquals("13900000009", stub.user("UserID", 3).getString("Mobile"));
        assertEquals("解绑手机", open(Ct108UserSdk::ShowUnbindPhoneDialog));
        // Unbinding empties Mobile, and the stub then also turns MobileSignIn off, so the combined
        // dialog offers binding again.
        assertEquals("操作成功", confirm());
        assertEquals("绑定手机", open(Ct108UserSdk::ShowBindUnbindPhoneDialog));
    }

    @Test
    public void completeAccountInfoSetsNameAndPassword() throws Exception {
        login("10000005", "pass5");
        assertEquals("完善账户信息", open(Ct108UserSdk::completeAccountInfo));
        assertEquals("操作成功", confirm("five_user", "pw5"));
        assertTrue(Ct108UserSdk.isAccountInfoCompleted());
        // Once the account is completed, the same call shows no dialog.
        assertNull(open(Ct108UserSdk::completeAccountInfo));
    }

    @Test
    public void userCenterShowsTheAccountAndHardwareInfoIsBound() throws Exception {
        login("plain_user", "pass6");
        assertEquals("用户中心", open(Ct108UserSdk::ShowUserCenter));
        assertEquals("ID: 6\n用户名: plain_user", String.valueOf(shadowOf(lastDialog(true)).getMessage()));

        // ANDROID_ID is set in Robolectric's secure settings so the bind request sends a known id.
        // The stub stores it with Build.MODEL, and user 5 stays untouched.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("完善硬件信息", open(Ct108UserSdk::ShowBindMobileInfoDialog));
        assertEquals("硬件信息已绑定", confirm());
        assertEquals("a1b2c3", stub.user("UserID", 6).getString("AndroidId"));
        assertEquals(Build.MODEL, stub.user("UserID", 6).getString("DeviceModel"));
        assertFalse(stub.user("UserID", 5).has("AndroidId"));
    }
}
