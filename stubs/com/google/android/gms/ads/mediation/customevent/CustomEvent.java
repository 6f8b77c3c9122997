/* Stand-in for Google Mobile Ads' CustomEvent type, which no registry here serves: a marker only. */
package com.google.android.gms.ads.mediation.customevent;

/**
 * Real one declares lifecycle methods.
 */
public interface CustomEvent {
}
