package com.hm.floatmenu.floatmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.hm.floatmenu.R;
import com.hm.floatmenu.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatMenuViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowWindowManagerImpl windowManager;
    private FloatMenuView floatMenuView;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        floatMenuView = FloatMenuView.getInstance(app);
        // The key window is added after initView returns, so setUp waits up to 5 s for it.
        floatMenuView.initView();
        assertTrue(TestSupport.waitFor(() -> key() != null, 5000));
    }

    private View key() {
        return TestSupport.window(windowManager, R.id.iv_open_menu);
    }

    private View menu() {
        return TestSupport.window(windowManager, R.id.ll_float_menu);
    }

    private boolean menuTouchable() {
        // Touchable means FLAG_NOT_TOUCHABLE is clear.
        return (((WindowManager.LayoutParams) menu().getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Dispatched straight to the view, with no window or input system in between.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void tapOnKeyOpensMenuAndCloseBringsTheKeyBack() throws Exception {
        View openMenu = key().findViewById(R.id.iv_open_menu);
        // Down and up at the same point, with no delay between them, make a tap.
        touch(openMenu, MotionEvent.ACTION_DOWN, 10, 10);
        touch(openMenu, MotionEvent.ACTION_UP, 10, 10);
        // Opening the menu removes the key window at once, before the slide-in has ended.
        assertNull(key());
        assertTrue(TestSupport.waitFor(this::menuTouchable, 5000));
        // Open, the menu sits at translation 0. Closed, it sits at 88 with the key back.
        assertEquals(0f, menu().findViewById(R.id.ll_float_menu).getTranslationX(), 0f);

        menu().findViewById(R.id.ll_close_menu).performClick();
        assertTrue(TestSupport.waitFor(() -> key() != null && !menuTouchable(), 5000));
        assertEquals(88f, menu().findViewById(R.id.ll_float_menu).getTranslationX(), 0f);
    }

    @Test
    public void longPressDragsTheKeyAndKeepsItOnScreen() throws Exception {
        View openMenu = key().findViewById(R.id.iv_open_menu);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) key().getLayoutParams();
        touch(openMenu, MotionEvent.ACTION_DOWN, 0, 0);
        // The window follows the finger by the same pixels: a move from (0,0) to (100,120) gives x
        // = 100 and y = 120.
        touch(openMenu, MotionEvent.ACTION_MOVE, 100, 120);
        assertEquals(100, params.x);
        assertEquals(120, params.y);
        // A point far off screen is clamped so the whole 55 px key stays visible: x = width - 55
        // and y = height - 55.
        touch(openMenu, MotionEvent.ACTION_MOVE, 5000, 5000);
        assertEquals(app.getResources().getDisplayMetrics().widthPixels - 55, params.x);
        assertEquals(app.getResources().getDisplayMetrics().heightPixels - 55, params.y);
        // Negative positions clamp to 0 on both axes.
        touch(openMenu, MotionEvent.ACTION_MOVE, -30, -30);
        assertEquals(0, params.x);
        assertEquals(0, params.y);
        // The up comes 250 ms later, and the key stays while the menu stays untouchable, so a drag
        // never opens the menu.
        Thread.sleep(250);
        touch(openMenu, MotionEvent.ACTION_UP, 0, 0);
        assertNotNull(key());
        assertTrue(!menuTouchable());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-xhdpi")
    public void wideDenseScreenUsesTheSmallLayouts() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) key().getLayoutParams();
        assertEquals(1280 - 40, params.x);
        assertEquals(40, key().findViewById(R.id.iv_open_menu).getLayoutParams().width);
        assertTrue(ShadowLog.getLogsForTag("FloatMenuView").stream().anyMatch(log -> log.msg.contains("float_menu_view2")));
    }

    @Test
    public void switchFloatMenuHidesAndShowsTheKey() throws Exception {
        floatMenuView.switchFloatMenu(false);
        assertNull(key());
        floatMenuView.switchFloatMenu(true);
        assertNotNull(key());
        // Showing an already shown key must not add a second key window.
        floatMenuView.switchFloatMenu(true);
        assertEquals(1, windowManager.getViews().stream().filter(view -> view.findViewById(R.id.iv_open_menu) != null).count());
    }

    @Test
    public void switchingWhileTheMenuSlidesOutKeepsOneKeyOrNone() throws Exception {
        touch(key().findViewById(R.id.iv_open_menu), MotionEvent.ACTION_DOWN, 10, 10);
        touch(key().findViewById(R.id.iv_open_menu), MotionEvent.ACTION_UP, 10, 10);
        assertTrue(TestSupport.waitFor(this::menuTouchable, 5000));
        // Hiding while the menu is open slides the menu out and leaves no key.
        floatMenuView.switchFloatMenu(false);
        assertTrue(TestSupport.waitFor(() -> !menuTouchable(), 5000));
        assertNull(key());

        floatMenuView.switchFloatMenu(true);
        touch(key().findViewById(R.id.iv_open_menu), MotionEvent.ACTION_DOWN, 10, 10);
        touch(key().findViewById(R.id.iv_open_menu), MotionEvent.ACTION_UP, 10, 10);
        assertTrue(TestSupport.waitFor(this::menuTouchable, 5000));
        menu().findViewById(R.id.ll_close_menu).performClick();
        // Closing and showing at the same moment: the slide-out must not add a key on top of the
        // one switchFloatMenu added.
        floatMenuView.switchFloatMenu(true);
        assertTrue(TestSupport.waitFor(() -> !menuTouchable(), 5000));
        assertEquals(1, windowManager.getViews().stream().filter(view -> view.findViewById(R.id.iv_open_menu) != null).count());
    }

    @Test
    public void menuButtonsRaiseVolumeSendKeysAndLogKtv() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        menu().findViewById(R.id.ll_volume).performClick();
        // One press raises the music stream by one step, from 5 to 6.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        menu().findViewById(R.id.ll_back).performClick();
        menu().findViewById(R.id.ll_menu).performClick();
        menu().findViewById(R.id.ll_home).performClick();
        // Back, menu and home send their keys on PressThread threads, so the test waits until none
        // is alive.
        assertTrue(TestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread instanceof FloatMenuView.PressThread), 5000));
        assertTrue(ShadowLog.getLogsForTag("FloatMenuView").stream().noneMatch(log -> log.msg.startsWith("Exception input")));
        // Run directly on the test thread, the same key must log an input failure with code 4,
        // which is KEYCODE_BACK.
        floatMenuView.new PressThread(KeyEvent.KEYCODE_BACK).run();
        assertTrue(ShadowLog.getLogsForTag("FloatMenuView").stream().anyMatch(log -> log.msg.startsWith("Exception input 4 key")));

        menu().findViewById(R.id.ll_ktv).performClick();
        // The KTV button only logs this exact message.
        assertTrue(ShadowLog.getLogsForTag("FloatMenuView").stream().anyMatch(log -> log.msg.equals("goto ktv! ")));
    }
}
