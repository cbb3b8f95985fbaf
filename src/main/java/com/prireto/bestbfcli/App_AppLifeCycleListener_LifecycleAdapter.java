/*
 * Routes lifecycle events to the listener: ON_STOP calls onMoveToBackground and ON_START calls
 * onMoveToForeground. An onAny pass, or any other event, calls nothing.
 */
package com.prireto.bestbfcli;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class App_AppLifeCycleListener_LifecycleAdapter implements GeneratedAdapter {
   final App.AppLifeCycleListener listener;

   App_AppLifeCycleListener_LifecycleAdapter(App.AppLifeCycleListener listener) {
      this.listener = listener;
   }

   @Override
   public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
      boolean hasLogger = logger != null;
      if (onAny) {
      } else if (event == Lifecycle.Event.ON_STOP) {
         // When a logger is present, each call goes ahead only if the logger approves that method
         // name; without a logger it always runs.
         if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
            this.listener.onMoveToBackground();
         }
      } else if (event == Lifecycle.Event.ON_START) {
         if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
            this.listener.onMoveToForeground();
         }
      }

   }
}
