/*
 * A report backed by an array of files: it returns the identifier it was given and always reports
 * the JAVA type. It exposes a read-only view of its own copy of the p0.g map. Its name and main
 * file come from the first array entry, and removal deletes every file in the array.
 */
package com.crashlytics.android.report;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class z implements o0 {
   private final File[] files;
   private final Map<String, String> customHeaders;
   private final String identifier;

   public z(String identifier, File[] files) {
      this.files = files;
      this.customHeaders = new HashMap<>(p0.g);
      this.identifier = identifier;
   }

   @Override
   public String a() {
      return this.identifier;
   }

   @Override
   public o0.a_2 b() {
      return o0.a_2.JAVA;
   }

   @Override
   public Map<String, String> c() {
      return Collections.unmodifiableMap(this.customHeaders);
   }

   @Override
   public File[] d() {
      return this.files;
   }

   @Override
   public String e() {
      // Needs a non-empty array; with no entries, both e and f throw
      // ArrayIndexOutOfBoundsException.
      return this.files[0].getName();
   }

   @Override
   public File f() {
      return this.files[0];
   }

   @Override
   public void remove() {
      for (File file : this.files) {
         c.a.a.a.c_2.f().e("CrashlyticsCore", "Removing invalid report file at " + file.getPath());
         file.delete();
      }

   }
}
