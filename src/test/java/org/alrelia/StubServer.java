package org.alrelia;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import okhttp3.Interceptor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts stubs/server.py once per test JVM on a free port and points the app's setting
 * "alrelia.server" at it; also the waiting and view helpers the tests and the launcher share.
 */
public final class StubServer {
    private static String url;

    public static synchronized String start() throws IOException, InterruptedException {
        if (url != null) {
            return url;
        }
        // Another Robolectric sandbox of this JVM may have started it already.
        if (System.getProperty("alrelia.stub") != null) {
            url = System.getProperty("alrelia.stub");
            System.setProperty("alrelia.server", url);
            return url;
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ProcessBuilder builder = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(port));
        builder.redirectErrorStream(true).redirectOutput(new File("target/stub-server.log"));
        final Process process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                url = "http://127.0.0.1:" + port;
                System.setProperty("alrelia.server", url);
                System.setProperty("alrelia.stub", url);
                return url;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IOException("the stand-in server did not start");
    }

    /**
     * Points the app at a server that answers every request with 503 (service unavailable) until
     * the returned handle is closed, which points it back.
     */
    public static AutoCloseable unavailable() throws IOException {
        String before = System.getProperty("alrelia.server");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("alrelia.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return () -> {
            System.setProperty("alrelia.server", before);
            server.stop(0);
        };
    }

    /** The stand-in server's answer to a GET with the given query, such as "real_time". */
    public static String get(String query) throws IOException {
        try (InputStream in = new URL(url + "/app.php?" + query).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Puts a step in front of the app's requests, for the running test (each has its own app). */
    public static void intercept(Interceptor step) throws ReflectiveOperationException {
        Field client = AkiApp.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(AkiApp.getInstance(), AkiApp.getInstance().getClient().newBuilder().addInterceptor(step).build());
    }

    /** The shown feed list of tab "which" (0, 1 or 2) of a started MainActivity. */
    public static RecyclerView feedList(MainActivity activity, int which) {
        Fragment container = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment page : container.getChildFragmentManager().getFragments()) {
            if (page.getArguments().getInt("which") == which && page.getView() != null) {
                return page.getView().findViewById(R.id.main_recycler);
            }
        }
        return null;
    }

    /** Runs the main looper (advancing its clock) until the condition holds, at most 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
