/*
 * Draws network configs at random in proportion to their weights, without replacement, after
 * reload fills it from a config's networks and weights.
 */
package com.appbrain.cache;

import com.appbrain.messages.Mediation;

import java.util.ArrayList;
import java.util.List;

/**
 * A weighted random selector of mediations. An item is picked with
 * probability proportional to its weight and removed once picked.
 */
public class WeightedPicker {
    private final List items = new ArrayList();

    private static final class WeightedItem {
        private final Mediation.NetworkConfig value;
        private final float weight;

        private WeightedItem(Mediation.NetworkConfig value, float weight) {
            this.value = value;
            this.weight = weight;
        }
    }

    public final Mediation.NetworkConfig pick() {
        if (items.isEmpty()) {
            return null;
        }
        float sum = 0;
        for (WeightedItem i : (List<WeightedItem>) items) {
            sum += i.weight;
        }
        // Weights are subtracted in order until the value drops below zero. Weights 1 and 3 give
        // sum 4, and val 2.5 leaves 1.5 then −1.5, so the second is chosen.
        float val = (float) (Math.random() * sum);
        for (WeightedItem i : (List<WeightedItem>) items) {
            val -= i.weight;
            if (val < 0) {
                items.remove(i);
                return i.value;
            }
        }

        // Reached only if rounding leaves val at or above zero after every subtraction, or all
        // weights are zero; the last item is taken.
        return ((WeightedItem) items.remove(items.size() - 1)).value;
    }

    public final void reload(Mediation.Config cfg) {
        // Replaces earlier items; a null config leaves the picker empty, so pick returns null.
        items.clear();
        if (cfg != null) {
            for (int i = 0; i < cfg.getNetworkCount(); ++i) {
                items.add(new WeightedItem(cfg.getNetwork(i), cfg.getWeight(i)));
            }
        }
    }
}
