/*
 * Base for the user-center tests. Before each test it starts a fresh UserCenterStub, builds an
 * activity, initialises the SDK for game 1 on dev URLs with a listener feeding gameCalls, and
 * resets the SDK's login state. waitFor, open and confirm move work forward by idling the main
 * looper, since dialogs and callbacks posted to it run only when it idles.
 */
package com.ct108.sdk.usercenter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ct108.plugin.TcyListenerWrapper;
import com.ct108.sdk.AppInfo;
import com.ct108.sdk.CT108SDKManager;
import com.ct108.sdk.core.RequestManager;
import com.ct108.sdk.identity.IdentityManager;
import com.ct108.sdk.identity.UserIdentity;
import com.ct108.sdk.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import usercenter.UserCenterStub;

// a game started against the user-center stand-in, and the ways a test reads and answers its dialogs
@RunWith(RobolectricTestRunner.class)
public abstract class UserCenterTest {
    protected UserCenterStub stub;
    protected Activity activity;
    // what the game's listener heard, as "code message"
    protected final List<String> gameCalls = new ArrayList<String>();

    @Before
    public void startGame() throws Exception {
        // The stub starts first so its ports answer before the SDK can send anything.
        stub = UserCenterStub.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        startGame(1, null);
        // the SDK's state outlives a test: start logged out
        UserIdentity identity = IdentityManager.getInstance().getUserIdentity();
        identity.setLogined(false);
        identity.setNeedCallBack(true);
        identity.setBackgroundLoginFailed(false);
        identity.update(new JSONObject());
        ProfileManager.getInstance().getUserProfile().update(new JSONObject());
    }

    /**
     * Re-initialising lets a test switch game id or ext info part way through; the listener is set
     * again each time.
     */
    protected void startGame(int gameId, Map<String, Object> extInfo) {
        CT108SDKManager.getInstance().init(activity, new AppInfo(gameId, extInfo));
        RequestManager.getInstance().configure(true);
        TcyListenerWrapper.getInstance().setListener((code, msg, data) -> gameCalls.add(code + " " + msg));
    }

    @After
    public void stopStub() {
        // Stopping frees the ports that the next test's stub binds again.
        stub.stop();
    }

    /**
     * The condition is checked first, so one already true returns without idling. Otherwise each
     * round idles the main looper and sleeps 10 ms, failing with timed out after about 10 seconds.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected void login(String name, String password) throws Exception {
        // Waits for any new game call, success or failure, so callers read the result from
        // gameCalls.
        int calls = gameCalls.size();
        Ct108UserSdk.LoginByUserinfo(name, password);
        waitFor(() -> gameCalls.size() > calls);
    }

    // runs a call and gives the title of the last dialog that it showed, or null
    protected static String open(Runnable call) {
        // Resetting first means only dialogs shown by this call count; lastDialog(false) also
        // counts ones already closed.
        ShadowDialog.reset();
        call.run();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = lastDialog(false);
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    /**
     * Gives the last dialog, in shown order, that is an AlertDialog with a non-empty title. With
     * showing true it must also still be on screen, and it is null when none qualifies.
     */
    protected static AlertDialog lastDialog(boolean showing) {
        AlertDialog last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if ((dialog.isShowing() || !showing) && dialog instanceof AlertDialog
                    && !TextUtils.isEmpty(shadowOf((AlertDialog) dialog).getTitle())) {
                last = (AlertDialog) dialog;
            }
        }
        return last;
    }

    // fills the open dialog's fields with the values, confirms it, and gives the toast it answers with
    protected static String confirm(String... values) throws Exception {
        AlertDialog dialog = lastDialog(true);
        // Fields come in depth-first view order and the values fill the first of them; fewer
        // values leave the rest as they are.
        List<EditText> fields = new ArrayList<EditText>();
        collectFields(dialog.getWindow().getDecorView(), fields);
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setText(values[i]);
        }
        // Clearing the toast record makes the wait end on a toast from this click or on the dialog
        // closing; closing without a toast gives null.
        ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null || !dialog.isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    private static void collectFields(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            // An EditText is collected without looking inside it; other groups are walked child by
            // child.
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFields(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }
}
