/*
 * Drives the about screen under Robolectric against a backend shared by the class. The test first
 * goes through the home helper, then opens the screen from the home menu. It checks the version
 * label and the toast that a long press on that label shows. It then opens the license list and
 * checks that its third row opens the project page through a view intent sent out of the app.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /**
     * Started once in startBackend and shared by every test of the class, so resetBackend resets
     * it before each one.
     */
    private static Backend backend;
    private final Host host = new Host();

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Host.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void resetBackend() {
        backend.reset();
    }

    @Test
    public void versionLicencesAndCuriosity() {
        NavigationActivityTest.entrar(host, backend);
        AboutActivity about = NavigationActivityTest.abrir(host, R.id.nav_about, AboutActivity.class);
        TextView versao = about.findViewById(R.id.about_text_versao);
        assertEquals("Versão 7.5.1 (214)", versao.getText().toString());

        versao.performLongClick();
        // The toast is not there at once after the long press, so the test polls until it exists
        // before comparing its text.
        host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Plataforma A: 1 cliente(s) cadastrado(s) neste servidor.", ShadowToast.getTextOfLatestToast());

        about.findViewById(R.id.about_btn_copyright).performClick();
        LicenseActivity licencas = host.waitFor(LicenseActivity.class);
        RecyclerView list = licencas.findViewById(R.id.license_recyclerView);
        // Row holders exist only after the list has laid out and bound them, so position 2, the
        // third row, is polled until its holder appears.
        host.waitUntil(() -> list.findViewHolderForAdapterPosition(2) != null);
        TextView nome = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_license_name);
        assertEquals("Volley", nome.getText().toString());
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The row's click is expected to send one intent out of the app; the first one recorded in
        // host.outside is read once the list is no longer empty.
        host.waitUntil(() -> !host.outside.isEmpty());
        Intent link = host.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://github.com/google/volley", link.getDataString());
    }
}
