/*
 * Lets a caller get a ReactInstanceManager from whatever implements this.
 */
package com.velnoren;

import com.facebook.react.ReactInstanceManager;

public interface ReactInstanceHolder {
    ReactInstanceManager getReactInstanceManager();
}
