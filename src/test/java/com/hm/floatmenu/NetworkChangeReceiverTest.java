package com.hm.floatmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.hm.floatmenu.floatmenu.ControlService;
import com.hm.floatmenu.tools.ConfigUtil;
import com.hm.floatmenu.tools.HMSPUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ControlService> service;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // The service registers the receiver in onCreate, so each test starts with it listening.
        service = Robolectric.buildService(ControlService.class).create();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // sendBroadcast only queues delivery. Idling the main looper delivers the broadcast before
        // the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a NetworkInfo whose State follows the detailed state. The type name is set by
     * reflection because newInstance takes none.
     */
    private static NetworkInfo networkInfo(int type, String typeName, DetailedState state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, type, 0, true, state == DetailedState.CONNECTED
                ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    @Test
    public void connectivityChangeIsRecordedWhileTheServiceRuns() throws Exception {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.clearAllNetworks();
        // One connected Wi-Fi network and one disconnected Ethernet network, the only networks
        // known after clearAllNetworks.
        connectivity.addNetwork(ShadowNetwork.newInstance(1), networkInfo(ConnectivityManager.TYPE_WIFI, "WIFI", DetailedState.CONNECTED));
        connectivity.addNetwork(ShadowNetwork.newInstance(2), networkInfo(ConnectivityManager.TYPE_ETHERNET, "Ethernet", DetailedState.DISCONNECTED));
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        String records = TestSupport.actionRecords();
        // One CRLF-ended record is expected. (?s) lets .+ span any line breaks in the middle part.
        assertTrue(records, records.matches("(?s)CONNECTIVITY_SERVICE true true true false -T- .+ \\d+\r\n"));

        // After destroy the receiver is unregistered, so the same broadcast must add nothing to
        // the records.
        service.destroy();
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(records, TestSupport.actionRecords());
    }

    @Test
    public void openAdBroadcastSwitchesWifiOffAndOpensTheHotspot() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts on, so the test shows that the open-ad broadcast switches it off.
        wifi.setWifiEnabled(true);
        broadcast(ConfigUtil.HMFM_OPEN_AD);

        assertFalse(wifi.isWifiEnabled());
        WifiConfiguration config = wifi.getWifiApConfiguration();
        assertEquals("SmartKplus", config.SSID);
        assertEquals("12345678", config.preSharedKey);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // The stored flag is what keeps the hotspot from being configured a second time.
        assertTrue(HMSPUtil.getInstance().getSP().getBoolean(HMSPUtil.AP_CREATE_FLAG, false));
        String records = TestSupport.actionRecords();
        // The broadcast is recorded first, then the opening of the hotspot.
        assertTrue(records, records.matches("(?s)HMFM_OPEN_AD -T- .+\r\nopenAp -T- .+\r\n"));
    }

    @Test
    public void hotspotIsSetUpOnlyOnce() throws Exception {
        // With the flag already set, the broadcast must not configure the hotspot again, yet
        // openAp is still recorded.
        HMSPUtil.getInstance().update(HMSPUtil.AP_CREATE_FLAG, true);
        broadcast(ConfigUtil.HMFM_OPEN_AD);
        assertEquals(null, ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getWifiApConfiguration());
        assertTrue(TestSupport.actionRecords().contains("openAp"));
    }
}
