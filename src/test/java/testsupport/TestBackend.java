package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.requests.ModelRequest;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import backend.StubBackendServer;

/** Runs the backend stand-in on the sample data for a test, with fresh client and data stores. */
public final class TestBackend {
    private static StubBackendServer server;

    public static StubBackendServer start() {
        stop();
        try {
            server = new StubBackendServer(0, new File(System.getProperty("stubs.data", "stubs/data"))).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ModelRequest.setBaseUrlOverride("http://127.0.0.1:" + server.getPort() + "/");
        for (Class<?> singleton : new Class<?>[] {SollavoClient.class, SollavoDataStore.class, PlaybackDataStore.class}) {
            try {
                java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Stops the server; the base URL keeps pointing at it, so requests now fail. */
    public static void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** Starts the client and idles the main looper until it left LOADING (10 s at most). */
    public static void loadClient() {
        SollavoClient.start(RuntimeEnvironment.getApplication());
        idleUntil(() -> SollavoClient.getInstance().getState() != SollavoClient.ClientState.LOADING);
    }

    /** Idles the main looper until the condition holds (10 s at most); tells whether it held. */
    public static boolean idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }
}
