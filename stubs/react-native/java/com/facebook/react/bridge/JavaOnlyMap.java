// Stand-in for React Native: a ReadableMap backed by a plain Java map, as the JS side builds it.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

public class JavaOnlyMap implements ReadableMap {

  private final Map<String, Object> mBackingMap;

  public JavaOnlyMap(Map<String, ?> map) {
    mBackingMap = new HashMap<>(map);
  }

  @Override
  public String getString(String name) {
    return (String) mBackingMap.get(name);
  }

  @Override
  public String toString() {
    return mBackingMap.toString();
  }
}
