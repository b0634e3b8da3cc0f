// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// the host has no backlight to drive.
package com.nokia.mid.ui;

public class DeviceControl {
    /**
     * Does nothing here; Nokia's setLights sets the light to the level.
     */
    public static void setLights(int light, int level) {
    }
}
