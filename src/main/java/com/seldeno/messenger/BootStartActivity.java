/*
 * Startup activity that sets up its window, inflates the boot layout and asks Firebase Dynamic
 * Links whether the launching intent carries a link. A link whose fragment holds both token and
 * user_id goes to the application's launchBootRootForLink. Otherwise the Bundle under
 * EXTRA_PENDING_DATA in the current intent goes to handleNewIntent. The linkPending flag starts
 * true and is cleared once the lookup succeeds; until then both onResume's one-time delivery and
 * runAfterTransition do nothing. The companion builds ACTION_RELOAD intents, which make
 * runAfterTransition skip its animation.
 */
package com.seldeno.messenger;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.amsconnectapp.messenger.R;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.DefaultConstructorMarker;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import unnamed.SessionManager;
import kotlin.jvm.internal.Intrinsics;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import androidx.transition.Scene;
import androidx.transition.AutoTransition;
import kotlin.text.StringsKt;

public final class BootStartActivity extends BaseActivity {

  public static final Companion companion = new Companion(null);
  private ViewGroup rootContainer;
  /**
   * Set when onResume hands the pending data over, so later resumes of this instance do not hand
   * it over again.
   */
  private boolean pendingDataDelivered;
  private boolean reloadRequested;
  /**
   * Starts true so nothing is delivered or animated before the dynamic-link lookup answers; the
   * failure listener leaves it unchanged.
   */
  private boolean linkPending = true;

  public static final void setLinkPending(BootStartActivity activity, boolean pending) {
    activity.linkPending = pending;
  }

  public final void clearSavedEmail() {
    SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).edit();
    editor.putString("last_email_address", "");
    editor.apply();
  }

  public final void runAfterTransition(Runnable callback) {
    Intrinsics.checkNotNullParameter(callback, "callback");
    ViewGroup group = rootContainer;
    // While the lookup is pending the callback is dropped, not queued, so it must be requested
    // again later.
    if (linkPending) {
      return;
    }
    // With no container or on a reload, the callback is posted to this thread's looper and runs
    // after the current work, without animation.
    if (group == null | reloadRequested) {
      Handler handler = new Handler();
      handler.postDelayed(new DelayedRunnable(callback), 1);
    } else {
      // Animate to the end layout, then run the callback once the transition finishes
      Intrinsics.checkNotNull(group);
      Scene scene = Scene.getSceneForLayout(group, R.layout.boot_root_end, this);
      Intrinsics.checkNotNullExpressionValue(scene, "Scene.getSceneForLayout(…yout.boot_root_end, this)");
      AutoTransition transitionSet = new AutoTransition();
      // The listener runs the callback on both end and cancel, so an interrupted animation still
      // lets the callback proceed.
      transitionSet.addListener(new TransitionEndListener(callback));
      Handler handler = new Handler();
      handler.postDelayed(new TransitionStarter(scene, transitionSet), 500);
    }
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    if (isFinishing()) {
      return;
    }
    // setHideOverlayWindows exists from Android 12 (API 31); it hides non-system overlay windows
    // while this window is shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      getWindow().setHideOverlayWindows(true);
    }
    if (SessionManager.getCurrent() != null) {
      SessionManager store = SessionManager.getCurrent();
      Intrinsics.checkNotNull(store);
      Intrinsics.checkNotNullExpressionValue(store, "HCDataStore.getCurrentStore()!!");
      // Applied only when a current session exists and asks for it; FLAG_SECURE keeps the window
      // out of screenshots and non-secure displays.
      if (store.isScreenshotDisabled()) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
      }
    }
    setContentView(R.layout.boot_start);
    setupToolbar(null, false);
    rootContainer = (ViewGroup) findViewById(R.id.boot_root_container);
    FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
      @Override
      public final void onSuccess(PendingDynamicLinkData appLinkData) {
        Handler handler;
        Runnable runnable;
        if (appLinkData != null) {
          Uri deepLink = appLinkData.getLink();
          Uri linkUri = Uri.parse(String.valueOf(deepLink));
          Intrinsics.checkNotNullExpressionValue(linkUri, "Uri.parse(deepLink.toString())");
          // The query sits in the link's fragment, which is parsed as its own URI: a fragment of
          // ?token=abc&user_id=7 gives token abc and user_id 7, while a link without a fragment
          // parses an empty string, leaves both null and takes the else branch.
          Uri fragmentUri = Uri.parse(linkUri.getFragment() != null ? linkUri.getFragment() : "");
          String token = fragmentUri.getQueryParameter("token");
          final String userId = fragmentUri.getQueryParameter("user_id");
          final BooleanRef isReset = new BooleanRef();
          isReset.element = false;
          // Case-insensitive match on the last path segment, so a link ending in /Reset also sets
          // isReset; a null link never matches.
          if (StringsKt.equals(deepLink != null ? deepLink.getLastPathSegment() : null, "reset", true)) {
            isReset.element = true;
          }
          // Here linkPending is cleared only when the posted runnable runs, so onResume and
          // runAfterTransition keep waiting until the launch is made.
          if (token != null && userId != null) {
            handler = new Handler();
            runnable = new Runnable() {
              @Override
              public final void run() {
                BootStartActivity.setLinkPending(BootStartActivity.this, false);
                BootStartActivity.this.getApp().launchBootRootForLink(token, userId, isReset.element);
              }
            };
          } else {
            // A link lacking either parameter clears the saved email, then delivers pending data
            // just as when no link is found.
            BootStartActivity.this.clearSavedEmail();
            BootStartActivity.setLinkPending(BootStartActivity.this, false);
            handler = new Handler();
            runnable = new Runnable() {
              @Override
              public final void run() {
                SeldeNoApplication application = BootStartActivity.this.getApp();
                Intent intent = BootStartActivity.this.getIntent();
                Intrinsics.checkNotNullExpressionValue(intent, "this.intent");
                Bundle extras = intent.getExtras();
                application.handleNewIntent(extras != null ? extras.getBundle("EXTRA_PENDING_DATA") : null);
              }
            };
          }
        } else {
          BootStartActivity.setLinkPending(BootStartActivity.this, false);
          handler = new Handler();
          runnable = new Runnable() {
            @Override
            public final void run() {
              Bundle extras = BootStartActivity.this.getIntent().getExtras();
              BootStartActivity.this.getApp().handleNewIntent(extras != null ? extras.getBundle("EXTRA_PENDING_DATA") : null);
            }
          };
        }
        // Every branch posts with a 1 ms delay, so the work runs on a later pass of the looper,
        // outside this listener.
        handler.postDelayed(runnable, 1);
      }
    }).addOnFailureListener(this, DynamicLinkFailureListener.INSTANCE);
    Intent intent = getIntent();
    Intrinsics.checkNotNullExpressionValue(intent, "this.intent");
    if (Intrinsics.areEqual(intent.getAction(), "com.seldeno.messenger.intent.action.ACTION_RELOAD")) {
      reloadRequested = true;
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent makes later getIntent calls, including onResume's delivery, read
    // the new intent's extras.
    setIntent(intent);
    Intrinsics.checkNotNullExpressionValue(intent, "this.intent");
    if (Intrinsics.areEqual(intent.getAction(), "com.seldeno.messenger.intent.action.ACTION_RELOAD")) {
      reloadRequested = true;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A resume that comes before the lookup has cleared linkPending does nothing here.
    if (!pendingDataDelivered && !linkPending) {
      pendingDataDelivered = true;
      new Handler().postDelayed(new Runnable() {
        @Override
        public final void run() {
          SeldeNoApplication application = BootStartActivity.this.getApp();
          Intent intent = BootStartActivity.this.getIntent();
          Intrinsics.checkNotNullExpressionValue(intent, "this.intent");
          Bundle extras = intent.getExtras();
          application.handleNewIntent(extras != null ? extras.getBundle("EXTRA_PENDING_DATA") : null);
        }
      }, 1);
    }
  }

  public static final class Companion {

    private Companion() {
    }

    public final Intent createReloadIntent(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intent intent = new Intent(context, BootStartActivity.class);
      intent.setAction("com.seldeno.messenger.intent.action.ACTION_RELOAD");
      return intent;
    }

    /**
     * Makes a PendingIntent that points to BootStartActivity.
     */
    public final PendingIntent createReloadPendingIntent(Context context, Bundle bundle) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intent intent = new Intent(context, BootStartActivity.class);
      intent.setAction("com.seldeno.messenger.intent.action.ACTION_RELOAD");
      if (bundle != null) {
        intent.putExtra("EXTRA_PENDING_DATA", bundle);
      }
      // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls share one PendingIntent whose
      // extras take the latest bundle; Android 12 and later require a mutability flag, so
      // FLAG_MUTABLE is added there. Any exception is printed and yields null.
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }

    public Companion(DefaultConstructorMarker defaultConstructorMarker) {
      this();
    }
  }
}
