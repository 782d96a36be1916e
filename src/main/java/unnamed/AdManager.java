/*
 * Wraps the Mobile Ads rewarded video instance for one activity. load requests an ad for the fixed
 * unit. pause, resume and destroy hand that same activity to the ad, so the owner calls them from
 * its own lifecycle.
 */
package unnamed;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

/**
 * Drives the settings screen's rewarded ad. show() shows it only once it has loaded.
 */
public class AdManager {

    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    private final Activity activity;
    private final RewardedVideoAd rewardedVideoAd;

    public AdManager(Activity activity) {
        this.activity = activity;
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
    }

    public void load() {
        rewardedVideoAd.loadAd(AD_UNIT_ID, new AdRequest.Builder().build());
    }

    public void show() {
        // Nothing is queued: a call made before loading finishes is dropped, so a later show call
        // is needed.
        if (rewardedVideoAd.isLoaded())
            rewardedVideoAd.show();
    }

    public void pause() {
        rewardedVideoAd.pause(activity);
    }

    public void resume() {
        rewardedVideoAd.resume(activity);
    }

    public void destroy() {
        rewardedVideoAd.destroy(activity);
    }
}
