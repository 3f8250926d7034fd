package com.tordenor;

import android.os.AsyncTask;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import com.tordenor.app.Share;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.User;
import com.tordenor.utility.SharedPref;
import com.tordenor.utility.Utility;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts stubs/server in its own JVM, fresh from its seed for each test class that calls start(),
 * unless something else already listens on port 80, and stops it when the tests end; logs a seed
 * user in as LoginActivity does; waits for the app's async work on the main looper.
 */
public final class Backend {

    private static Process server;

    private Backend() {
    }

    public static final String SERVICE = "http://www.photoapp.example/web_services1/service.php?op=";

    public static synchronized void start() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
        } else if (listening()) {
            return;
        }
        String java = System.getProperty("java.home") + "/bin/java";
        server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "StubServer")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        for (String line; (line = out.readLine()) != null; ) {
            if (line.equals("StubServer ready")) {
                new Thread(() -> out.lines().forEach(l -> { })).start();
                return;
            }
        }
        throw new IllegalStateException("stubs/server did not start");
    }

    /** The backend goes away (the server this JVM started stops); start() brings it back from its seed. */
    public static synchronized void stop() throws InterruptedException {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 80), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** One backend call, e.g. op("get_items&user_id=1"), as the app's own client sends it. */
    public static JSONObject op(String opAndQuery) throws Exception {
        return new JSONObject(Utility.getData(SERVICE + opAndQuery));
    }

    /** The state LoginActivity leaves after the seed user {name} (password name123) logs in. */
    public static User login(String name) throws Exception {
        endAsyncTasks();
        LoginJsonParser.parseJson(op("login_user&email=" + name + "&password=" + name + "123"));
        SharedPref.saveBooleanToPref(RuntimeEnvironment.getApplication(), Share.isLogin, true);
        return LoginJsonParser.getUser();
    }

    /** Android's part when the app's process starts: the manifest's FirebaseInitProvider runs. */
    public static void startProcess() {
        endAsyncTasks();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.tordenor.firebaseinitprovider");
    }

    /**
     * The AsyncTasks started so far, also by the test before, end and their results are taken, so
     * that a late RefreshUser can't put its user back.
     */
    private static void endAsyncTasks() {
        CountDownLatch ended = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        try {
            assertTrue("AsyncTasks still running", ended.await(30, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
