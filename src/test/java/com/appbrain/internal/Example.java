/*
 * Walks a host app's path through the SDK, printing each result. It gives StubAdServer a banner
 * mediation config and a comeback event, points sdk.server at it and starts SdkState. It then
 * triggers a comeback, loads configs for two slots through ConfigCache and picks a network from
 * each, sends a conversion event, asks AdRequester for ad and banner info, and reads the
 * installed-app vector. Each step waits with TestHost.await until its request has reached the
 * server, so the printed payloads are complete.
 */
package com.appbrain.internal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import adserver.StubAdServer;

import com.appbrain.AdId;
import com.appbrain.TestHost;
import com.appbrain.cache.ConfigCache;
import com.appbrain.cache.WeightedPicker;
import com.appbrain.messages.Mediation;
import com.appbrain.model.Ads;
import com.appbrain.proto.AdProtos.AdInfoRequest;
import com.appbrain.proto.AdProtos.BannerRequest;
import com.appbrain.proto.AdProtos.EventConfig;
import com.appbrain.proto.AdProtos.EventsRequest;
import com.appbrain.proto.AppProtos.ServerResponse;
import com.appbrain.proto.AppProtos.UpdateRequest;
import com.appbrain.util.Callback;
import com.appbrain.util.PreferenceStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A host app's use of the SDK against the stand-in server: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

  @Test
  public void run() throws Exception {
    StubAdServer server = new StubAdServer(0);
    // Set before SdkState.start, so the start's update already goes to this server.
    System.setProperty("sdk.server", server.getUrl());
    server.setConfig(Ads.AdInfo.Type.BANNER, Mediation.Config.newBuilder().setTtlSeconds(600)
        .addNetwork(Mediation.NetworkConfig.newBuilder().setName("net-a")).addWeight(1f)
        .addNetwork(Mediation.NetworkConfig.newBuilder().setName("net-b")).addWeight(2f).build());
    server.setResponse(ServerResponse.newBuilder().putSettings("convoff", "0")
        .addEventConfig(EventConfig.newBuilder().setId("welcome-back")
            .setTrigger(EventConfig.Trigger.USER_COMEBACK)).build());

    SdkState.start(RuntimeEnvironment.getApplication());
    TestHost.await(() -> RemoteSettings.Holder.INSTANCE.getEventConfigs().size() == 1);
    System.out.println("started; settings from the server: convoff="
        + RemoteSettings.getInt("convoff", -1));

    ActivityController<Activity> activity =
        Robolectric.buildActivity(Activity.class).create().resume();
    activity.pause();
    // Waits until the pause time is stored, so the backdating below overwrites it rather than
    // being overwritten.
    TestHost.await(() ->
        PreferenceStore.getInstance().getPrefs().getLong("usrcmbtr_timestamp", 0L) != 0L);
    // Six seconds away from the app.
    PreferenceStore.commit(PreferenceStore.getInstance().getPrefs().edit().putLong(
        "usrcmbtr_timestamp", System.currentTimeMillis() - 6000L));
    activity.resume();
    TestHost.await(() -> server.received("ev").size() == 1);
    System.out.println("comeback events sent: " + EventsRequest.parseFrom(
        server.received("ev").get(0).getPayload()).getEventIdList());

    final List<Object> configs = new ArrayList<Object>();
    // Both slots ask for the BANNER type, so the server gives each the same config and cache
    // token; the callback receives it as an Object and casts it.
    for (final AdId slot : new AdId[] {AdId.of(1), AdId.of(2)}) {
      ConfigCache.getInstance().loadConfig(slot, Ads.AdInfo.Type.BANNER, new Callback() {
        @Override
        public void accept(Object config) {
          WeightedPicker picker = new WeightedPicker();
          picker.reload((Mediation.Config) config);
          System.out.println("slot " + slot.getIndex() + " picks " + picker.pick().getName()
              + " from config " + config);
          configs.add(config);
        }
      });
    }
    // The list is filled from callbacks, so the test waits until both have run.
    TestHost.await(() -> configs.size() == 2);

    AdvertiserServiceImpl.getInstance().sendConversionEvent("purchase", 120);
    // The looper's ten seconds release the delayed update; the second "up" request carries the
    // purchase, and the first is the start's.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    TestHost.await(() -> server.received("up").size() == 2);
    System.out.println("conversion events delivered: "
        + UpdateRequest.parseFrom(server.received("up").get(1).getPayload()).getConversionEventList());

    // The slot has an index but no type; the banner answer echoes it, while the ad info answer is
    // the canned ServerResponse.
    Ads.AdInfo slot = Ads.AdInfo.newBuilder().setIndex(1).build();
    System.out.println("ad info: " + AdRequester.getInstance()
        .getAdInfo(AdInfoRequest.newBuilder().setAdInfo(slot).build()));
    System.out.println("banner info: " + AdRequester.getInstance()
        .getBannerInfo(BannerRequest.newBuilder().setAdInfo(slot).build()));

    VectorPrefs.FeedVector vector = (VectorPrefs.FeedVector) VectorPrefs.getInstance().get();
    System.out.println("installed-app vector: ola=" + vector.getOla() + " ac=" + vector.getAc()
        + " ac7=" + vector.getAc7() + " ac30=" + vector.getAc30() + " freqs="
        + java.util.Arrays.toString(vector.getFreqs()));
    server.stop();
  }
}
