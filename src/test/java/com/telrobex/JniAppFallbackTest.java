package com.telrobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs in a fork of its own whose java.library.path lacks the engine, so that System.loadLibrary
 * fails and JniApp falls back to the library inside the installed package.
 */
@RunWith(RobolectricTestRunner.class)
public class JniAppFallbackTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void unloaded() {
    JniApp.nativeLibLoaded = false;
  }

  /** Makes the installed package a zip that holds the built stand-in under the given entry. */
  private void installPackageWith(String entry) throws IOException {
    File apk = new File(app.getCacheDir(), "rooster.apk");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry(entry));
      zip.write(Files.readAllBytes(Paths.get("target/native/libTacoGameApp.so")));
    }
    app.getApplicationInfo().sourceDir = apk.getPath();
  }

  @Test
  public void theEngineIsLoadedFromTheInstalledPackage() throws IOException {
    installPackageWith("lib/armeabi-v7a/libTacoGameApp.so");
    JniApp.initNativeLib(app);
    assertTrue(new File(app.getFilesDir(), "libTacoGameApp.so").exists());
    assertEquals(Arrays.asList("tacoShip()"), EngineCalls.get());
  }

  @Test
  public void withoutTheLibraryTheFirstErrorIsThrownOnce() throws IOException {
    installPackageWith("lib/x86/libTacoGameApp.so");
    UnsatisfiedLinkError error = assertThrows(UnsatisfiedLinkError.class, () -> JniApp.initNativeLib(app));
    assertTrue(error.getMessage(), error.getMessage().contains("java.library.path"));
    JniApp.initNativeLib(app);
  }
}
