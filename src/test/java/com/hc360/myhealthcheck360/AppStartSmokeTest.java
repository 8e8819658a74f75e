package com.hc360.myhealthcheck360;

import static org.junit.Assert.*;

import com.hc360.start.HostApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class AppStartSmokeTest {
  @Test
  public void starts() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNotNull(activity);
  }
}
