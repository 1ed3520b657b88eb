/*
 * Drives the app end to end in one Robolectric test: both stub servers start once for the class
 * and their ports reach the app through system properties, then the test opens the splash screen,
 * clicks to the login page, signs in and expects a further activity to start. Robolectric only
 * records started activities, so next waits for the recorded intent and launch builds it; each
 * step must come after the click that causes it. returnResult hands the login result back to the
 * splash screen once the main screen is up, and show with texts prints every screen by walking its
 * view tree.
 */
package com.baidu.android.imbclient;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.android.imbclient.mgr.LappManger;
import com.baidu.android.imbclient.ui.activities.SplashActivity;
import com.baidu.android.imsdk.IMManager;
import com.baidu.android.imsdk.ImTestSupport;
import com.baidu.sapi2.SapiAccountManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stub.AppServer;
import stub.ImServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: stub.ImServer and stub.AppServer on 127.0.0.1, then the app from SplashActivity with
 * Robolectric as its host, used as a person would (login button, the passport page's account name from
 * -Daccount, default alice); prints each screen. Run: mvn -B -q test -Dtest=StartApp [-Daccount=NAME]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static ImServer im;
    static AppServer apps;

    /** Starts both servers on free ports and points the app at them (before the application is created). */
    @BeforeClass
    public static void startServers() throws Exception {
        // Port 0 lets the server bind any free port; im.port() reads back the one it got.
        im = new ImServer(0);
        apps = AppTestSupport.appServer(new File("stubs/appserver.json"));
        // Both properties name the same ImServer, so IM traffic and audio requests go to one stub.
        System.setProperty("imsdk.server", "http://127.0.0.1:" + im.port());
        System.setProperty("imbclient.audio.host", "http://127.0.0.1:" + im.port());
    }

    @AfterClass
    public static void stopServers() {
        im.stop();
        apps.stop();
    }

    @Test
    public void start() throws Exception {
        // The returned splash activity has already gone through setup, so its views exist and can
        // be clicked.
        Activity splash = launchSplash();
        show(splash);
        System.out.println("-> tap the login button");
        // The click only records a start intent in the shadow application; next() is what turns it
        // into a running activity.
        splash.findViewById(R.id.loginBtn).performClick();
        Activity login = next();
        show(login);
        // Without -Daccount the name "alice" is typed.
        String account = System.getProperty("account", "alice");
        System.out.println("-> account name " + account + ", tap login");
        signIn(login.findViewById(R.id.sapi_webview), account);
        Activity main;
        // If sign-in fails the login page stays and next() times out with an AssertionError; the
        // catch prints the login screen so its message or toast is visible, then rethrows so the
        // test still fails.
        try {
            main = next();
        } catch (AssertionError stayed) {
            show(login);
            throw stayed;
        }
        // The result is delivered only after the main activity is running, so the splash activity
        // gets the login's result code and intent the way a caller in the background would.
        returnResult(splash, login);
        show(main);
        // Reads the account session, the IM uk and the current light app id to show that sign-in
        // reached all three.
        System.out.println("   signed in as " + SapiAccountManager.getInstance().getSession().displayname + " (uid "
                + SapiAccountManager.getInstance().getSession().uid + "), IM uk " + IMManager.getUK(main)
                + ", light app " + LappManger.getInstance().getCurLogLappId());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Activity launchSplash() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).setClass(app(), SplashActivity.class));
    }

    /** Types the account name into the passport page (SapiWebView: name field, login button) and taps login. */
    static void signIn(ViewGroup page, String name) {
        ((EditText) page.getChildAt(0)).setText(name);
        page.getChildAt(1).performClick();
    }

    static Activity launch(Intent intent) throws Exception {
        // The class is resolved from the intent's component, so launch needs an explicit intent
        // naming an activity class.
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create, resume and visible before
        // returning it.
        return Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
    }

    /** Android's part: runs the app's services and main looper until it starts an activity, then starts that one. */
    static Activity next() throws Exception {
        // A one-element array because the lambda cannot assign a local variable; it holds the
        // intent once one appears.
        Intent[] started = {null};
        // getNextStartedActivity removes the intent it returns, so the condition captures it in
        // the same call; testing and reading in two calls would lose it.
        ImTestSupport.runUntil(app(), () -> null != (started[0] = shadowOf(app()).getNextStartedActivity()));
        return launch(started[0]);
    }

    /** Hands what a finished activity set to the one that started it for a result. */
    static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(),
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Idling the main looper runs whatever the caller's result handling posted before the next
        // screen is printed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the activity's name and the texts its shown views carry, then a dialog or toast if one is up. */
    static void show(Activity activity) {
        // Marks activities that have called finish(), such as a login page that set its result.
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        System.out.println("   " + texts(activity.getWindow().getDecorView(), new StringBuilder()));
        // Only the most recent dialog is checked, and only while it is still showing.
        if (null != ShadowDialog.getLatestDialog() && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("   dialog: " + texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    new StringBuilder()));
        }
        if (null != ShadowToast.getTextOfLatestToast()) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    static StringBuilder texts(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is hidden, so hidden texts are left out.
        if (view instanceof TextView && view.isShown()) {
            CharSequence text = ((TextView) view).getText();
            // An empty text falls back to the hint, so an empty input field still shows what it
            // asks for.
            out.append('[').append(text.length() > 0 ? text : ((TextView) view).getHint()).append("] ");
        }
        // The instanceof test sits in the loop condition so plain views end the loop at once; the
        // recursion is depth first, printing texts in view-tree order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
