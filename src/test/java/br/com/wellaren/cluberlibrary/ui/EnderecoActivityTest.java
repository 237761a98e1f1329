/*
 * Robolectric tests of the address picker against a backend started once per class and reset
 * before each test, with a logged client placed at Avenida Paulista. The first test follows the
 * prefill from the device position, a failed search, a search that finds a street, and the picked
 * address returned as a `Geocode` result and recorded by the backend. The second shows that OK is
 * refused while no address is selected.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.location.Geocode;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.CorridaApi;
import host.Host;
import tr.xip.errorview.ErrorView;

@RunWith(RobolectricTestRunner.class)
public class EnderecoActivityTest {
    /**
     * Static, so one server serves both tests; it is reset, not restarted, between them.
     */
    private static Backend backend;
    /**
     * A new instance per test gives each test its own host.
     */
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
        // Logs in a client placed at Avenida Paulista, the address the picker is expected to
        // prefill.
        Corrida.cliente(host, backend);
    }

    @Test
    public void pickOneAddressFromTheDevicePositionOrASearch() {
        // `EXTRA_MSG` sets the title shown on the screen.
        Activity endereco = host.start(new Intent(host.application(), EnderecoActivity.class).putExtra(EnderecoActivity.EXTRA_MSG, "Onde entregar?"));
        assertTrue(host.visibleTexts().contains("Onde entregar?"));
        EditText selecionado = endereco.findViewById(R.id.endereco_edit_pesquisa_readonly);
        // The read-only field fills from the device position.
        host.waitUntil(() -> selecionado.getText().toString().equals("Avenida Paulista, 1000 - Bela Vista"));

        // Clicking the read-only field opens the search field.
        selecionado.performClick();
        EditText pesquisa = endereco.findViewById(R.id.endereco_edit_pesquisa);
        pesquisa.setText("rua que nao existe");
        ErrorView erro = endereco.findViewById(R.id.endereco_error_view);
        // A search with no match shows the error view with the not-found message.
        host.waitUntil(erro::isShown);
        assertTrue(host.visibleTexts().contains(endereco.getString(R.string.msg_endereco_nao_encontrado)));

        // Clearing the search hides the error so that the next results can show.
        endereco.findViewById(R.id.endereco_btn_clear).performClick();
        pesquisa.setText("vergueiro");
        RecyclerView list = endereco.findViewById(R.id.endereco_recyclerView);
        host.waitUntil(() -> Corrida.linha(list, "Rua Vergueiro") != null);
        Corrida.linha(list, "Rua Vergueiro").performClick();
        // Picking a result closes the search and shows the read-only field again, with the picked
        // address.
        host.waitUntil(() -> selecionado.isShown() && selecionado.getText().toString().startsWith("Rua Vergueiro"));

        endereco.findViewById(R.id.endereco_btn).performClick();
        host.waitUntil(endereco::isFinishing);
        // The picked address is returned in the result intent as a `Geocode` under `EXTRA_KEY`.
        Geocode geocode = (Geocode) shadowOf(endereco).getResultIntent().getSerializableExtra(Geocode.EXTRA_KEY);
        assertEquals(-23.58, geocode.getLatitude(), 1e-6);
        // The backend's place list records the chosen address.
        host.waitUntil(() -> backend.area(CorridaApi.class).places.stream().anyMatch(p -> p.get("Endereco").toString().startsWith("Rua Vergueiro")));
    }

    @Test
    public void withoutAnAddressOkIsRefused() {
        // `EXTRA_GEOCODE_LOCAL` set to false skips the prefill from the device position, so no
        // address is selected.
        Activity endereco = host.start(new Intent(host.application(), EnderecoActivity.class).putExtra(EnderecoActivity.EXTRA_GEOCODE_LOCAL, false));
        // Lets the screen finish starting so the refusal is not mistaken for a screen still
        // loading.
        host.settle(300);
        endereco.findViewById(R.id.endereco_btn).performClick();
        assertEquals(endereco.getString(R.string.msg_endereco_endereco_invalido), ShadowToast.getTextOfLatestToast());
        // A refused OK leaves the screen open.
        assertTrue(!endereco.isFinishing());
    }
}
