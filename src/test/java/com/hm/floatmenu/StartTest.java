package com.hm.floatmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.hm.floatmenu.floatmenu.ControlService;
import com.hm.floatmenu.tools.CrashAppHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void launcherStartsControlServiceWhichShowsTheKeyAtTheTopRight() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher activity starts the service and finishes at once.
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ControlService.class.getName(), started.getComponent().getClassName());

        // The service is created from the very intent the activity started.
        ControlService service = Robolectric.buildService(ControlService.class, started).create().get();
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        View menu = TestSupport.window(windowManager, R.id.ll_float_menu);
        assertNotNull(menu);
        // The key window comes after the menu window, so the looper runs until the key appears.
        assertTrue(TestSupport.waitFor(() -> TestSupport.window(windowManager, R.id.iv_open_menu) != null, 5000));
        View key = TestSupport.window(windowManager, R.id.iv_open_menu);
        WindowManager.LayoutParams keyParams = (WindowManager.LayoutParams) key.getLayoutParams();
        // reset fixes the key width at 55, so a key flush with the right edge at the top gives x =
        // width - 55 and y = 0.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels - 55, keyParams.x);
        assertEquals(0, keyParams.y);
        int menuFlags = ((WindowManager.LayoutParams) menu.getLayoutParams()).flags;
        // The menu window starts untouchable and slid 88 px aside, so touches pass through to what
        // lies under it.
        assertTrue((menuFlags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals(88f, menu.findViewById(R.id.ll_float_menu).getTranslationX(), 0f);
    }

    @Test
    public void crashIsRecordedThenHandedToTheReplacedHandler() throws Exception {
        // The crash handler is already the default before this test changes anything.
        assertSame(CrashAppHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // Saved so that finally can restore the chain for the tests that follow.
        Thread.UncaughtExceptionHandler replaced = ReflectionHelpers.getField(CrashAppHandler.getInstance(), "mDefaultHandler");
        Throwable[] handedOn = new Throwable[1];
        // A recording handler becomes the default, so init below takes it as the predecessor.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
        try {
            CrashAppHandler.getInstance().init(app);
            // A second init must leave the recording handler as predecessor, not the crash handler
            // itself.
            CrashAppHandler.getInstance().init(app);
            RuntimeException crash = new IllegalStateException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn[0]);
            // The record holds the exception class and message, taken from the stack trace.
            assertTrue(TestSupport.actionRecords().contains("IllegalStateException: boom"));
        } finally {
            // Restores the earlier default, then init puts the crash handler back on top of it.
            Thread.setDefaultUncaughtExceptionHandler(replaced);
            CrashAppHandler.getInstance().init(app);
        }
    }
}
