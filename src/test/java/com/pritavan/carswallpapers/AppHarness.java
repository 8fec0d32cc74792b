package com.pritavan.carswallpapers;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdServer;
import com.pritavan.carswallpapers.activities.Global;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * What every test shares: a database file for the stand-in, images served on loopback for Glide,
 * a way to wait for the main thread and the app's workers, and the static ad state reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Base URL of the image server. It is started once and shared by every test in the JVM.
     */
    private static String images;
    /** The path of each image served, in order. */
    protected static final List<String> served = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void resetStaticState() {
        // These slots are static, so without this, one test's loaded ads would carry into the
        // next.
        Global.rewardedAd = null;
        Global.mInterstitialAd = null;
        // Defaults are no ad fills and a shown ad grants its reward; tests switch these on or off
        // as they need.
        AdServer.setFills(false);
        AdServer.setRewards(true);
        AdServer.requests.clear();
        // FileProvider keeps each authority's roots statically, but every test has new folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void tearDownGlide() {
        // Glide is a static singleton; without this the next test would reuse this test's
        // instance.
        Glide.tearDown();
    }

    /** Points the stand-in database at a file holding this JSON tree. */
    protected static void database(String json) throws IOException {
        File file = File.createTempFile("database", ".json");
        file.deleteOnExit();
        // Single quotes let tests write JSON in Java strings. Every apostrophe becomes a double
        // quote, including any inside a value.
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        // Each call writes a new file, so a test can swap the whole tree mid-run by calling this
        // again.
        System.setProperty("firebase.database", file.getPath());
    }

    /** A collection's wallpapers keyed first..last, each image served on loopback. */
    protected static String wallpapers(int first, int last) throws IOException {
        StringBuilder json = new StringBuilder("{");
        // Keys run first..last inclusive. For example, wallpapers(1, 3) gives keys 1, 2 and 3,
        // with /1.png and /1-mini.png for key 1 and so on; first > last gives {}.
        for (int key = first; key <= last; key++) {
            if (key > first) json.append(',');
            json.append(String.format("'%d':{'url':'%s/%d.png','url_mini':'%s/%d-mini.png'}",
                    key, images(), key, images(), key));
        }
        return json.append('}').toString();
    }

    /**
     * Synchronized so that callers racing here start only one server.
     */
    protected static synchronized String images() throws IOException {
        if (images == null) {
            // Every path gets the same 40x80 PNG; only the path recorded in served tells requests
            // apart.
            BufferedImage image = new BufferedImage(40, 80, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            byte[] body = png.toByteArray();
            // Port 0 lets the system pick a free port; the URL is built from the one it picked.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                served.add(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            // Left running for the rest of the JVM so that later tests reuse it.
            server.start();
            images = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        }
        return images;
    }

    /** Runs the main thread until the condition holds, as background work posts back to it. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s, then it fails. The condition is checked right
        // after idling, so callbacks that workers posted have already run.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
