/*
 * Checks that MFInit saves the server's game config under "init", and that a refused app fails
 * init with code 203 and the server's message.
 */
package com.syrelia.sdk;

import org.junit.Test;

import model.GameConfig;
import sdk.api.SdkConfig;
import server.SdkServer;

import static org.junit.Assert.assertEquals;

public class StartUpTest extends SdkTestBase {

    @Test
    public void initStoresTheServersConfig() {
        SdkServer.setConfig("game_name", "Start-up Game");
        init();
        assertEquals("success 1 success", events.get(0));
        // init sets SdkConfig.prefsStore; the cast needs "init" to hold a GameConfig.
        assertEquals("Start-up Game", ((GameConfig) SdkConfig.prefsStore.getObject("init")).game_name);
    }

    @Test
    public void refusedAppFailsWith203() {
        SdkServer.refuseApp(SdkServer.appId(), "app disabled");
        init();
        assertEquals("failed 1 203 app disabled", events.get(0));
    }
}
