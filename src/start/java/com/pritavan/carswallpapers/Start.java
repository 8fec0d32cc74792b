package com.pritavan.carswallpapers;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pritavan.carswallpapers.activities.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The README's start command: runs the app the way its host here, Robolectric, runs it. It serves
 * the sample images of stubs/images on loopback (port 8765, as stubs/sample-database.json names
 * them), starts MainActivity with that sample database, lets the data load and prints each item
 * that the screen lists. It is not a test, and the test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) throws Exception {
        // Loopback only, on the fixed port that the sample database's image URLs name.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/", exchange -> {
            // The leading slash is dropped so resolve treats the path as relative to stubs/images.
            Path image = Paths.get("stubs/images").resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = Files.isRegularFile(image) ? Files.readAllBytes(image) : new byte[0];
            // A missing or empty file answers 404; a length of -1 tells the server there is no
            // body.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Running this class through JUnit lets Robolectric's runner set up the Android
        // environment for the test method.
        Result result = new JUnitCore().run(Start.class);
        // The server is stopped only after the run, so images are served for the whole of it.
        server.stop(0);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The ad timers of the app are not daemon threads, so the run ends here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Waits at most 100 rounds of 50 ms, about 5 s. Database callbacks post to the main
        // looper, so it must be idled. If the data never comes, the loop ends and nothing is
        // listed.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("The collections screen lists:");
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            // Scrolling first makes the row get a view holder; rows off screen have none.
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            TextView name = list.findViewHolderForAdapterPosition(position).itemView
                    .findViewById(R.id.text_view_collection_name);
            // Ad cards have no name view.
            System.out.println("  " + (name != null ? name.getText() : "[ad card]"));
        }
    }
}
