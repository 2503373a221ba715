// Stand-in for the old ad SDK's AdRequest (the ad service is not rebuilt here): carries nothing.
package com.google.ads;

public class AdRequest {
}
