package com.telrobex;

import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowLog;

/**
 * The calls that reached the engine stand-in (stubs/TacoGameApp.c), read from its log lines.
 */
public class EngineCalls {
  public static List<String> get() {
    return ShadowLog.getLogsForTag("TacoEngine").stream().map(item -> item.msg).collect(Collectors.toList());
  }
}
