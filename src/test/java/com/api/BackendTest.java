package com.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.api.dao.ApiManager;
import com.api.listener.DataLoadListener;
import com.api.network.HttpConnector;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;

/**
 * Starts a fresh stub backend for each test and sets the library up on it as an app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    protected static final String PHONE = "0612345678";
    protected static final String CODE = "1234";

    protected StubBackend stub;
    protected ApiManager api;

    @Before
    public void startBackend() throws Exception {
        stub = StubBackend.start();
        // The connector is a process-wide singleton that keeps the first test's Context; each test
        // runs in a new application, so the connector is built anew for it.
        setStatic(HttpConnector.class, "self", null);
        // Reset with the connector so the next init sets one up again.
        setStatic(ApiManager.class, "initHttpConnector", false);
        api = restart();
    }

    /** Sets the library up as an app does when it starts; what it stored is kept. */
    protected ApiManager restart() {
        ApiManager.init(stub.getBaseUrl(), RuntimeEnvironment.getApplication(), "fsq-id",
                "fsq-secret", "app-key", "app-secret");
        return ApiManager.getInstance();
    }

    @After
    public void stopBackend() {
        stub.stop();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A listener that keeps what it hears. */
    public static class Heard implements DataLoadListener {
        public Object data;
        public String error;
        public int calls;

        @Override
        public void onDataLoad(Object data) {
            this.data = data;
            // Data and errors both count, so await stops on either and a test can see two calls.
            calls++;
        }

        @Override
        public void onError(String errorMessage) {
            this.error = errorMessage;
            calls++;
        }
    }

    /** Runs the main looper until the listener has heard, as the app's main thread would. */
    public static Heard await(Heard heard) throws InterruptedException {
        // Capped at 15 s so a listener that never fires fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 15000;
        while (heard.calls == 0 && System.currentTimeMillis() < end) {
            // Listener callbacks arrive through the main looper, so it has to be run by hand here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("the listener heard nothing", heard.calls > 0);
        return heard;
    }

    protected Heard login() throws InterruptedException {
        Heard heard = new Heard();
        api.getAuthDAO().login(PHONE, CODE, null, heard, true);
        return await(heard);
    }
}
