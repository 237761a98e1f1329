package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.location.Geocode;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class DestinoActivityTest {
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
        Corrida.cliente(host, backend);
    }

    @Test
    public void newTripFromDevicePositionToTypedSearch() {
        Activity destino = host.start(new Intent(host.application(), DestinoActivity.class)
                .putExtra(DestinoActivity.EXTRA_LATITUDE, Corrida.PAULISTA.latitude).putExtra(DestinoActivity.EXTRA_LONGITUDE, Corrida.PAULISTA.longitude));
        EditText origem = destino.findViewById(R.id.destino_text_origem);
        host.waitUntil(() -> origem.getText().toString().equals("Avenida Paulista, 1000 - Bela Vista"));

        Corrida.escolher(host, destino, R.id.destino_text_destino1, "estação luz", "Estação da Luz");
        destino.findViewById(R.id.destino_btn_pronto).performClick();
        host.waitUntil(destino::isFinishing);

        Intent result = shadowOf(destino).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(destino).getResultCode());
        assertEquals("Avenida Paulista, 1000 - Bela Vista", ((Geocode) result.getSerializableExtra(Geocode.EXTRA_KEY)).getAddressDescription());
        @SuppressWarnings("unchecked") List<Geocode> destinos = (List<Geocode>) result.getSerializableExtra(DestinoActivity.EXTRA_DESTINOS);
        assertEquals(1, destinos.size());
        assertEquals(-23.5347, destinos.get(0).getLatitude(), 1e-6);
        assertTrue(destinos.get(0).getAddressDescription().startsWith("Estação da Luz"));
    }
}
