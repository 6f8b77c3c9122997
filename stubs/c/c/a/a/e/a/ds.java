/*
 * Stand-in for the ads SDK's shortened request holder that zzc fills, which no registry here serves:
 * it keeps what it is given.
 */
package c.c.a.a.e.a;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.android.gms.ads.mediation.customevent.CustomEvent;

import java.util.ArrayList;
import java.util.List;

public final class ds {
    /** Adapter extras, keyed by the adapter class name. */
    public final Bundle b = new Bundle();
    public final List<NetworkExtras> networkExtras = new ArrayList<>();
    /** Custom-event extras, keyed by the custom event class name. */
    public final Bundle customEventExtras = new Bundle();

    public void a(NetworkExtras extras) {
        networkExtras.add(extras);
    }

    public void b(Class<? extends CustomEvent> clazz, Bundle bundle) {
        customEventExtras.putBundle(clazz.getName(), bundle);
    }
}
