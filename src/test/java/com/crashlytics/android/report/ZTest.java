/*
 * Checks under Robolectric that remove, called on a z built from the prefix "crash" and three new
 * temporary files, leaves none of those files on disk.
 */
package com.crashlytics.android.report;

import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ZTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void removeDeletesEveryFile() throws Exception {
        File[] files = {folder.newFile("crash.cls"), folder.newFile("crash_keys.meta"), folder.newFile("crash_user.meta")};
        new z("crash", files).remove();
        // The file name is the assertion message, so a failure names the file that is still there.
        for (File f : files) assertFalse(f.getName(), f.exists());
    }
}
