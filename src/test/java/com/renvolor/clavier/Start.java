package com.renvolor.clavier;

import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts the app under Robolectric as a debug build, with its log on the console (README). */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void app() throws Exception {
    ShadowLog.stream = System.out;
    RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    Page page = new Page();
    System.out.println("The page calls start, and gets: " + page.call("start", "{}"));
  }
}
