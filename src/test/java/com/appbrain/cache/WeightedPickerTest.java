/*
 * Checks that WeightedPicker, after each reload, hands out every network of the config exactly
 * once and then null, and that reloading with null leaves nothing to pick.
 */
package com.appbrain.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.appbrain.messages.Mediation;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class WeightedPickerTest {

  private static Mediation.NetworkConfig network(String name) {
    return Mediation.NetworkConfig.newBuilder().setName(name).build();
  }

  @Test
  public void picksEachNetworkOnceZeroWeightLast() {
    Mediation.Config config = Mediation.Config.newBuilder()
        .addNetwork(network("zero")).addWeight(0f)
        .addNetwork(network("one")).addWeight(1f)
        .addNetwork(network("three")).addWeight(3f)
        .build();
    WeightedPicker picker = new WeightedPicker();
    // The set accepts the two weighted networks in either order, and the twenty rounds repeat that
    // draw; only the zero-weight network has a fixed place, which is last.
    for (int round = 0; round < 20; round++) {
      picker.reload(config);
      Set<String> picked = new HashSet<String>();
      picked.add(picker.pick().getName());
      picked.add(picker.pick().getName());
      assertEquals(2, picked.size());
      assertEquals("zero", picker.pick().getName());
      assertNull(picker.pick());
    }
    picker.reload(config);
    picker.reload(null);
    assertNull(picker.pick());
  }
}
