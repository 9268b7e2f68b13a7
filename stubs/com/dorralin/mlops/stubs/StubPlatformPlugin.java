package com.dorralin.mlops.stubs;

import com.dorralin.mlops.bosun.core.plugin.externalCommand.ExternalCommandPlugin;

/**
 * STAND-IN for a third-party management agent plug-in loaded from {@code pluginsDir}: a jar holding
 * this class and META-INF/services/com.dorralin.mlops.bosun.core.plugin.BosunPlugin naming it. It
 * registers as type "StubPlatform" and drives the platform through the PE's "command", as the
 * built-in ExternalCommand plug-in does (e.g. stubs/bosun_plugin.py).
 */
public class StubPlatformPlugin extends ExternalCommandPlugin {
    @Override
    public String getPluginType() {
        return "StubPlatform";
    }
}
