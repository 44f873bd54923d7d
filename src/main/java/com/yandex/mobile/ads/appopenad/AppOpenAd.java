/*
 * Wraps an app-open ad for callers. Each public method first calls threadGuard.a() and then
 * forwards to one shared controller. Loading and showing do not reach the controller directly;
 * they are handed to tphq as callbacks, while destroy calls tphq.a() with no argument before
 * releasing the controller.
 */
package com.yandex.mobile.ads.appopenad;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.impl.ba_2;
import com.yandex.mobile.ads.impl.jw;
import com.yandex.mobile.ads.impl.kv;
import com.yandex.mobile.ads.impl.m80;
import com.yandex.mobile.ads.impl.o80;
import com.yandex.mobile.ads.impl.ow;
import com.yandex.mobile.ads.impl.s50;

final class AppOpenAd extends kv {

    /**
     * Built once in the constructor from ow and ba_2, and used by every operation.
     */
    private final jw<AppOpenAdEventListener> adController;

    private final o80 threadGuard;

    private final m80 tphq = new m80();

    /* package-private */ AppOpenAd(Context context) {
        super(context);

        threadGuard = new o80(context);
        // Runs the same guard call that starts each public method, before the controller exists.
        threadGuard.a();

        adController = new ow<>(new ba_2()).a(context);
    }

    public final void destroy() {
        threadGuard.a();
        // tphq.a() runs before the controller's c(), so tphq is handled first during teardown.
        tphq.a();
        adController.c();
    }

    public final boolean isLoaded() {
        threadGuard.a();
        return adController.a();
    }

    public final void loadAd(AdRequest adRequest) {
        threadGuard.a();
        // The request is captured in a lambda, so loadAdInternal runs whenever tphq invokes it,
        // which may not be during this call.
        tphq.a(() -> loadAdInternal(adRequest));
    }

    public final void setAdUnitId(String adUnitId) {
        threadGuard.a();
        adController.b(adUnitId);
    }

    public final void setAppOpenAdEventListener(AppOpenAdEventListener appOpenAdEventListener) {
        threadGuard.a();
        adController.b(appOpenAdEventListener);
    }

    /* package-private */ final void setShouldOpenLinksInApp(boolean shouldOpenLinksInApp) {
        threadGuard.a();
        adController.setShouldOpenLinksInApp(shouldOpenLinksInApp);
    }

    public final void show() {
        threadGuard.a();
        tphq.a(this::showLoadedAd);
    }

    private void loadAdInternal(AdRequest adRequest) {
        adController.a(adRequest);
    }

    private void showLoadedAd() {
        // Uses the same check that isLoaded returns. When it is false, nothing is shown and only a
        // log message is written.
        if (adController.a()) {
            adController.b();
        } else {
            s50.a("Failed to show not loaded ad", new Object[0]);
        }
    }
}
