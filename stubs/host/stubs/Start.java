// The start: plays Android for the app under Robolectric. It launches MainActivity as the launcher
// would, with the backend and Twitter stand-ins running, and prints what the screen shows. Given
// -Dlogin=username:password it logs in through the dialog as a user would, then starts MainActivity
// again with the stored user.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.obleren.stravel.MainActivity;
import com.obleren.stravel.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ZappServer zapp = ZappServer.start();
        TwitterServer twitter = TwitterServer.start();
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            show(controller.get());
            String login = System.getProperty("login", "");
            if (login.contains(":")) {
                View form = ShadowDialog.getLatestDialog().findViewById(R.id.username).getRootView();
                ((EditText) form.findViewById(R.id.username)).setText(login.substring(0, login.indexOf(':')));
                ((EditText) form.findViewById(R.id.password)).setText(login.substring(login.indexOf(':') + 1));
                form.findViewById(R.id.login).performClick();
                for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(50);
                }
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
                show(controller.get());
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                controller.pause().stop().destroy();
                System.out.println("Started again:");
                show(Robolectric.buildActivity(MainActivity.class).setup().get());
            }
        } finally {
            zapp.stop();
            twitter.stop();
        }
    }

    static void show(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        ActionBar bar = activity.getSupportActionBar();
        StringBuilder tabs = new StringBuilder("Tabs:");
        for (int i = 0; i < bar.getTabCount(); i++) {
            boolean selected = bar.getSelectedTab() == bar.getTabAt(i);
            tabs.append(selected ? " [" : " ").append(bar.getTabAt(i).getText()).append(selected ? "]" : "");
        }
        System.out.println(tabs);
        View banner = activity.findViewById(R.id.failedHolder);
        System.out.println("Banner: " + (banner.getVisibility() == View.VISIBLE ? texts(banner) : "(not shown)"));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        Fragment page = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
        System.out.println("Page: " + texts(page.getView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:" + texts(dialog.getWindow().getDecorView()));
        } else {
            System.out.println("Dialog: (none)");
        }
    }

    /** The texts of the shown views: fields as [hint: text], buttons as (text). */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            return " [" + field.getHint() + ": " + field.getText() + "]";
        }
        if (view instanceof Button) {
            return " (" + ((Button) view).getText() + ")";
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            return text.isEmpty() ? "" : " " + text;
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
