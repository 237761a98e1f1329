package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/**
 * The app in its host: Robolectric, as Android, starts the launcher activity of the manifest
 * against the backend stand-in, lets the app run until it rests on a screen, and prints that
 * screen and its visible texts. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Host.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void run() {
        Host host = new Host();
        // The user has allowed the app's location in the system settings.
        shadowOf(host.application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.launch();
        host.settle(Long.getLong("host.seconds", 5) * 1000);
        System.out.println("Screen: " + (host.current() == null ? "none" : host.current().getClass().getName()));
        for (String text : host.visibleTexts()) {
            System.out.println("  " + text);
        }
    }
}
