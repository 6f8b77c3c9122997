/*
 * Robolectric tests of smaller helpers used around the main screen: a countdown that shares a
 * file, a permission requester, a list adapter for country rows, the arc progress animation and a
 * search ad request builder. Each test builds what it needs on a started MainActivity, or on
 * nothing at all, and checks the result through shadows or the objects' own getters.
 */
package com.jallevio.letshydrate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.CountryAdapter;
import app.ui.PermissionRequester;
import app.ui.ProgressAnimation;
import app.ui.ShareFileTimer;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.gms.ads.mediation.MediationAdapter;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.android.gms.ads.mediation.customevent.CustomEvent;
import com.google.android.gms.ads.search.zzc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest {

    private static MainActivity start() {
        // Unlike the other test classes, this one does not idle the main looper here; each test
        // idles it only where it needs to.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void sharesAFileOfTheFilesFolderWhenTheCountdownEnds() {
        MainActivity activity = start();
        AppFiles.write("log.txt", "12:00");
        // The share only happens once the countdown has run out: nothing is started before the
        // looper is idled for 1000 ms.
        new ShareFileTimer(activity, 1000, 100, AppFiles.file("log.txt").getPath()).start();
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The title ends in the part of the path after its last '/'.
        assertEquals("Share File log.txt", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("*/*", send.getType());
        // The file is offered through a content URI under the app's provider authority, with the
        // files folder mapped to "files".
        assertEquals(Uri.parse("content://com.jallevio.letshydrate.provider/files/log.txt"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A path in the cache folder, never written, leads to no share when its countdown ends.
        new ShareFileTimer(activity, 10, 10, activity.getCacheDir() + "/other.txt").start();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void asksOnlyForThePermissionsNotYetGranted() {
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS};
        // An empty body compiles, so the callback has no abstract method left to implement.
        MainActivity.PermissionListener listener = new MainActivity.PermissionListener() { };
        shadowOf(AppFiles.app()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = start();
        new PermissionRequester().requestPermissions(activity, both, 42, listener);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(42, request.requestCode);
        // CAMERA is already granted, so request 42 holds only READ_CONTACTS.
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, request.requestedPermissions);

        shadowOf(AppFiles.app()).grantPermissions(both);
        activity = start();
        new PermissionRequester().requestPermissions(activity, both, 43, listener);
        // With both permissions granted, no request is made at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    private static int colour(ImageView image) {
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void countryRowsShowTheirPositionsValuesAlsoWhenRecycled() {
        MainActivity activity = start();
        Integer[] flags = {R.drawable.bck_image_1, R.drawable.bck_image_2};
        ListView list = new ListView(activity);
        CountryAdapter adapter = new CountryAdapter(activity, new String[] {"Italy", "Spain"}, new String[] {"Rome", "Madrid"}, flags);
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // 480 by 800 pixels leave room for both rows, so both are laid out as children.
        assertEquals(2, list.getChildCount());

        View row = list.getChildAt(0);
        assertEquals("Italy", ((TextView) row.findViewById(R.id.textViewCountry)).getText().toString());
        assertEquals("Rome", ((TextView) row.findViewById(R.id.textViewCapital)).getText().toString());
        // Spain's flag colour is taken from its own freshly made row, to compare with the recycled
        // one.
        int flagOfSpain = colour((ImageView) list.getChildAt(1).findViewById(R.id.imageViewFlag));

        // Passing row 0's view as the convertView for position 1 returns that same view, refilled
        // with Spain's texts and flag.
        assertSame(row, adapter.getView(1, row, list));
        assertEquals("Spain", ((TextView) row.findViewById(R.id.textViewCountry)).getText().toString());
        assertEquals("Madrid", ((TextView) row.findViewById(R.id.textViewCapital)).getText().toString());
        assertEquals(flagOfSpain, colour((ImageView) row.findViewById(R.id.imageViewFlag)));
    }

    @Test
    public void theArcAnimationDropsFractions() {
        ArcProgress arc = start().findViewById(R.id.arc_progress);
        // Halfway between 20 and 81 is 20 + 61 × 0.5 = 50.5, and the arc shows 50.
        new ProgressAnimation(arc, 20, 81).applyTransformation(0.5f, new Transformation());
        assertEquals(50, arc.getProgress());
    }

    /**
     * Empty classes serve only as keys under whose names the builder stores bundles; that they
     * compile empty means both interfaces leave nothing to implement.
     */
    static class Adapter implements MediationAdapter {
    }

    static class Event implements CustomEvent {
    }

    @Test
    public void theSearchAdRequestBuilderKeepsWhatItIsGiven() {
        Bundle first = new Bundle();
        Bundle second = new Bundle();
        Bundle event = new Bundle();
        NetworkExtras extras = new NetworkExtras() { };
        // The adapter class is given two bundles in turn; the last one given is the one found
        // under its name.
        zzc request = new zzc().zzb(Adapter.class, first).zzb(Adapter.class, second).zza(extras)
                .zzc(Event.class, event).zzd("water");
        assertSame(second, request.a.b.getBundle(Adapter.class.getName()));
        assertSame(extras, request.a.networkExtras.get(0));
        assertSame(event, request.a.customEventExtras.getBundle(Event.class.getName()));
        assertEquals("water", request.b);
    }
}
