/*
 * Stand-in for the GDT ad SDK's com.qq.e.ads.nativ.NativeADDataRef: a native ad. The app only keeps
 * it (model/DiscoveryInfo); ad stand-in: no ad is ever loaded.
 */
package com.qq.e.ads.nativ;

public interface NativeADDataRef {
}
