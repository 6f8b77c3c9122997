/* Stand-in for Google Mobile Ads' NetworkExtras type, which no registry here serves: a marker only. */
package com.google.android.gms.ads.mediation;

public interface NetworkExtras {
}
