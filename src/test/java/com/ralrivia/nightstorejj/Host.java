package com.ralrivia.nightstorejj;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host's part where Robolectric only records: the stand-in server behind the app's
 * proxy setting, the device's facts, the services and activities that the app starts.
 */
final class Host {

    static final String IMEI = "356938035643809";
    /**
     * Taken at class load, before any test swaps it, so device() can restore it and serverDown can
     * fall back to it.
     */
    static final ProxySelector PROXIES = ProxySelector.getDefault();

    /** Starts the stand-in server unless it is already listening; it stops with this JVM. */
    static void startStubServer() throws Exception {
        // stub.port must be set; a port that already listens means the server of an earlier test
        // is reused.
        String port = System.getProperty("stub.port");
        if (listening(port)) {
            return;
        }
        // Runs the server's single source file with the port, its directory and the truststore;
        // its output goes to the log file.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/StubServer.java", port, "stubs/server", System.getProperty("javax.net.ssl.trustStore"))
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Waits up to 60 s, polling every 200 ms, and gives up early if the process dies.
        long end = System.currentTimeMillis() + 60000;
        while (!listening(port)) {
            if (!server.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("the stub server did not start: see target/stub-server.log");
            }
            Thread.sleep(200);
        }
    }

    /** The shop's server stops answering the requests that match: they go to a closed port. */
    static void serverDown(final Predicate<URI> requests) throws IOException {
        final int closed;
        // Binding port 0 finds a free port; closing it leaves nothing listening there, so matching
        // requests are refused.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // HttpURLConnection asks the default selector, so matching requests go through the
                // closed port; the rest keep their original routing.
                return requests.test(uri) ? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed))) : PROXIES.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    private static boolean listening(String port) {
        // A missing or non-numeric port also counts as not listening.
        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The device: a phone with an IMEI that grants the app's permissions, and the app installed
     * signed, the shop's server answering; no payment under way.
     */
    static void device() throws Exception {
        startStubServer();
        // Undoes a serverDown left by an earlier test.
        ProxySelector.setDefault(PROXIES);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permission.READ_PHONE_STATE, permission.ACCESS_FINE_LOCATION, permission.CALL_PHONE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        // Static state is reset here so that no test sees another's values.
        MainActivity.fecha_nacimiento_cliente = "Sin definir";
        System.clearProperty("facebook.profile");
        menu_app.pago_o_no = "NO";
        menu.str_categoria = "";
        menu.indice_categoria = -1;
        busqueda.txtBusqueda = null;
    }

    /** Launches inicio, lets its splash run out and brings up the screen that it opens. */
    static Activity start(boolean print) throws Exception {
        Activity splash = Robolectric.buildActivity(inicio.class).setup().get();
        if (print) {
            System.out.println(screen(splash));
        }
        // Services that the splash started run before the clock moves on.
        runStartedServices();
        // Advances the main looper's clock one second, so delayed work posted by the splash runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Activity opened = next(splash);
        if (print) {
            System.out.println(screen(opened));
        }
        return opened;
    }

    /** The profile that the Facebook stand-in signs in with. */
    static void facebookProfile(String birthday) throws Exception {
        File profile = File.createTempFile("facebook", ".json");
        profile.deleteOnExit();
        // birthday goes in unescaped, so it must hold no quote or backslash.
        Files.write(profile.toPath(), ("{\"id\":\"10203\",\"name\":\"Ana\",\"first_name\":\"Ana\",\"last_name\":\"Gómez\","
                + "\"email\":\"ana@example.com\",\"gender\":\"female\",\"birthday\":\"" + birthday + "\","
                + "\"location\":{\"name\":\"Bogotá\"}}").getBytes(StandardCharsets.UTF_8));
        // Signing in with Facebook reads the profile from this path; device() clears it.
        System.setProperty("facebook.profile", profile.getPath());
    }

    /** Signs an adult in with Facebook from the start, and returns the screen that opens then. */
    static Activity signIn() throws Exception {
        facebookProfile("15/03/1990");
        final Activity login = start(false);
        login.findViewById(R.id.authButton).performClick();
        // Sign-in finishes asynchronously, so this waits until the login screen starts its next
        // activity.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login);
    }

    /** Runs each service the app has started, as the system would (GCM's intents among them). */
    static void runStartedServices() {
        Intent intent;
        // Asks again after each run, so services started by a service also run.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
        }
    }

    /** Brings up the activity that the given one started. */
    static Activity next(Activity from) throws Exception {
        return follow(from).get();
    }

    static ActivityController<? extends Activity> follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        return show(intent);
    }

    static ActivityController<? extends Activity> show(Intent intent) throws Exception {
        // The intent must name its component; an implicit intent fails here.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** A row of the list as its adapter makes it, with its buttons wired. */
    static View row(Activity screen, int list, int position) {
        AdapterView<?> view = (AdapterView<?>) screen.findViewById(list);
        // A null convertView makes the adapter build a fresh row.
        return view.getAdapter().getView(position, null, view);
    }

    static void clickItem(Activity screen, int list, int position) {
        ((AdapterView<?>) screen.findViewById(list)).performItemClick(row(screen, list, position), position, position);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Runs the main thread's work until the condition holds, while the app's requests go on. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 20 s: each round idles the main looper so posted results run, then sleeps so
        // background threads move on.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** The screen's name and its visible texts. */
    static String screen(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return activity.getClass().getSimpleName() + ": " + String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        // Hidden views and everything inside them are left out.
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
