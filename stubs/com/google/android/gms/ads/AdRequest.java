// Stand-in for the ad service's request (no network): it only carries nothing from builder to view.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
