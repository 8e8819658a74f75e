/*
 * The app's main screen, handled entirely by the navigation library's activity.
 */
package com.hc360.myhealthcheck360;

import com.reactnativenavigation.NavigationActivity;

public class MainActivity extends NavigationActivity {

}
