/*
 * Collects request settings in a fluent style. Each method stores its argument in the ds held in
 * field a, or the query string in field b, and returns the same object so calls can be chained.
 */
package com.google.android.gms.ads.search;

import android.os.Bundle;

import c.c.a.a.e.a.ds;

import com.google.android.gms.ads.mediation.MediationAdapter;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.android.gms.ads.mediation.customevent.CustomEvent;

public final class zzc
{
    public final ds a;
    public String b;

    public zzc() {
        super();
        this.a = new ds();
    }

    public final zzc zzb(final Class<? extends MediationAdapter> clazz, final Bundle bundle) {
        // The bundle is keyed by clazz.getName(), the fully qualified class name.
        this.a.b.putBundle(clazz.getName(), bundle);
        return this;
    }

    public final zzc zza(final NetworkExtras networkExtras) {
        this.a.a(networkExtras);
        return this;
    }

    public final zzc zzc(final Class<? extends CustomEvent> clazz, final Bundle bundle) {
        this.a.b(clazz, bundle);
        return this;
    }

    public final zzc zzd(final String query) {
        this.b = query;
        return this;
    }
}
