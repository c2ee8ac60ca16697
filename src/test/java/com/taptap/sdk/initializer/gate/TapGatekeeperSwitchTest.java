/*
 * Decodes a JSON object with kotlinx.serialization's default Json into TapGatekeeperSwitch,
 * checking that the snake_case keys auto_event and heartbeat land in getAutoEvent and
 * getHeartbeat.
 */
package com.taptap.sdk.initializer.gate;

import static org.junit.Assert.assertEquals;

import kotlinx.serialization.json.Json;
import org.junit.Test;

public class TapGatekeeperSwitchTest {

    @Test
    public void decodesSwitchesFromTheirJsonNames() {
        TapGatekeeperSwitch gate = Json.Default.decodeFromString(TapGatekeeperSwitch.Companion.serializer(),
                "{\"auto_event\":true,\"heartbeat\":false}");

        assertEquals(Boolean.TRUE, gate.getAutoEvent());
        assertEquals(Boolean.FALSE, gate.getHeartbeat());
    }
}
