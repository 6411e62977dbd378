package com.nokia.mid.ui;

/**
 * Stand-in for the phone's device control (Nokia UI API), which the emulator lacks:
 * there is no backlight to drive, so the call only keeps the level asked for.
 */
public class DeviceControl {
   public static int lightLevel;   //level last set

   public static void setLights(int num, int level) {
      lightLevel = level;
   }
}
