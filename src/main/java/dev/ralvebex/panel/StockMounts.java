/*
 * Declares one accessor that returns a map from string keys to integer turns.
 */
package dev.ralvebex.panel;

import java.util.Map;

public interface StockMounts {
    Map<String, Integer> ultra$turns();
}
