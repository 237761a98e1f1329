/*
 * Robolectric tests of DestinoActivity, where a ride's origin and stops are chosen. Each test
 * starts the screen either at a given position or without one. It fills the fields by typing and
 * tapping a suggestion through Corrida.escolher, by tapping history rows, or by dragging the map.
 * Once the screen finishes, the test reads the origin Geocode, the list of destination Geocodes
 * and any third-party passenger from the result intent. Error cases are covered too: a map pin
 * confirmed before its address arrives, and an origin that cannot be found. Before each test the
 * backend is reset and a logged client is placed at Avenida Paulista.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.ClienteTerceiro;
import br.com.wellaren.cluberlibrary.location.Geocode;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputLayout;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
        // The origin is filled from the position passed in the extras, giving the exact address
        // the backend holds for Paulista.
        host.waitUntil(() -> origem.getText().toString().equals("Avenida Paulista, 1000 - Bela Vista"));

        // The search is typed with its accent, and the suggestion row is matched by its opening
        // text.
        Corrida.escolher(host, destino, R.id.destino_text_destino1, "estação luz", "Estação da Luz");
        destino.findViewById(R.id.destino_btn_pronto).performClick();
        // Tapping pronto finishes the activity; the result is read afterwards from its shadow.
        host.waitUntil(destino::isFinishing);

        Intent result = shadowOf(destino).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(destino).getResultCode());
        assertEquals("Avenida Paulista, 1000 - Bela Vista", ((Geocode) result.getSerializableExtra(Geocode.EXTRA_KEY)).getAddressDescription());
        @SuppressWarnings("unchecked") List<Geocode> destinos = (List<Geocode>) result.getSerializableExtra(DestinoActivity.EXTRA_DESTINOS);
        assertEquals(1, destinos.size());
        // Compared with a tolerance of 1e-6 degrees, since latitudes are doubles.
        assertEquals(-23.5347, destinos.get(0).getLatitude(), 1e-6);
        assertTrue(destinos.get(0).getAddressDescription().startsWith("Estação da Luz"));
        // Waited for rather than asserted, because the chosen place reaches the backend's places
        // list through a request that may still be in flight.
        host.waitUntil(() -> backend.area(CorridaApi.class).places.stream().anyMatch(p -> p.get("Endereco").toString().startsWith("Estação da Luz")));
    }

    /** Opens the map for the field in focus; gives it once it has centred on the device position, as it does once. */
    private GoogleMap abrirMapa(Activity destino) {
        destino.findViewById(R.id.destino_view_abrir_mapa).performClick();
        // A one-element array lets the callback lambda hand the map back, since a lambda cannot
        // assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((AppCompatActivity) destino).getSupportFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        // Uses exact LatLng equality with PAULISTA, so it only passes once the camera target has
        // been set to the device position itself.
        host.waitUntil(() -> map[0] != null && Corrida.PAULISTA.equals(map[0].getCameraPosition().target));
        return map[0];
    }

    @Test
    public void originFromHistoryAndTwoStopsFromHistoryAndMapPin() {
        CorridaApi corrida = backend.area(CorridaApi.class);
        Map<String, Object> se = corrida.enderecos.get(2);
        // A places entry with count 1 for the address at index 2 of the backend table, plus a
        // finished trip starting there, makes that address appear in the screen's history.
        corrida.places.add(new LinkedHashMap<>(Map.of("PlacesDevBaseID", 77L, "Endereco", se.get("Endereco"), "Quantidade", 1)));
        Corrida.viagemAnterior(backend, se, corrida.enderecos.get(5));

        Activity destino = host.start(new Intent(host.application(), DestinoActivity.class));
        RecyclerView list = destino.findViewById(R.id.endereco_recyclerView);
        host.waitUntil(() -> Corrida.linha(list, "Praça da Sé") != null);
        Corrida.linha(list, "Praça da Sé").performClick();
        // Tapping the history row must raise that place's count in the backend from 1 to 2.
        host.waitUntil(() -> Integer.valueOf(2).equals(corrida.places.get(0).get("Quantidade")));

        // Focusing the first stop makes the next history tap fill it instead of the origin.
        destino.findViewById(R.id.destino_text_destino1).requestFocus();
        host.waitUntil(() -> Corrida.linha(list, "Rua Oscar Freire") != null);
        Corrida.linha(list, "Rua Oscar Freire").performClick();

        // Adding a stop gives a second field, which the map pin then fills, as the assertion below
        // shows.
        destino.findViewById(R.id.destino_btn_adicionar).performClick();
        abrirMapa(destino).drag(new LatLng(-23.6262, -46.6560));
        TextView enderecoMapa = destino.findViewById(R.id.destino_text_mapa_endereco);
        host.waitUntil(() -> enderecoMapa.getText().toString().startsWith("Aeroporto de Congonhas"));
        // Confirming the map takes the address shown for the pin once that address has arrived.
        destino.findViewById(R.id.destino_btn_mapa).performClick();
        assertEquals("Aeroporto de Congonhas - Campo Belo", ((EditText) destino.findViewById(R.id.destino_text_destino2)).getText().toString());

        destino.findViewById(R.id.destino_btn_pronto).performClick();
        host.waitUntil(destino::isFinishing);
        Intent result = shadowOf(destino).getResultIntent();
        // The result carries the origin separately from the stops, and the stops keep the order
        // they were filled in.
        assertEquals("Praça da Sé - Sé", ((Geocode) result.getSerializableExtra(Geocode.EXTRA_KEY)).getAddressDescription());
        @SuppressWarnings("unchecked") List<Geocode> destinos = (List<Geocode>) result.getSerializableExtra(DestinoActivity.EXTRA_DESTINOS);
        assertEquals("Rua Oscar Freire, 900 - Jardim Paulista", destinos.get(0).getAddressDescription());
        assertEquals("Aeroporto de Congonhas - Campo Belo", destinos.get(1).getAddressDescription());
    }

    @Test
    public void mapPinConfirmedBeforeTheDraggedPlaceIsFoundIsRefused() {
        // Started without position extras, so the screen has no start coordinates from the intent.
        Activity destino = host.start(new Intent(host.application(), DestinoActivity.class));
        EditText destino1 = destino.findViewById(R.id.destino_text_destino1);
        destino1.requestFocus();
        GoogleMap map = abrirMapa(destino);
        map.drag(new LatLng(-23.6262, -46.6560));
        TextView enderecoMapa = destino.findViewById(R.id.destino_text_mapa_endereco);
        host.waitUntil(() -> enderecoMapa.getText().toString().startsWith("Aeroporto de Congonhas"));
        // Dragged on to Praça da Sé and confirmed before its address has come: the airport is not taken.
        map.drag(new LatLng(-23.5505, -46.6340));
        // Confirmed right after the second drag, before that position's address has arrived; the
        // screen refuses with a toast and leaves the field empty rather than keeping the airport.
        destino.findViewById(R.id.destino_btn_mapa).performClick();
        assertEquals(destino.getString(R.string.msg_destino_mapa_nao_achou_endereco), ShadowToast.getTextOfLatestToast());
        assertEquals("", destino1.getText().toString());
        // Once the new address is shown, the same button fills the field.
        host.waitUntil(() -> enderecoMapa.getText().toString().startsWith("Praça da Sé"));
        destino.findViewById(R.id.destino_btn_mapa).performClick();
        assertEquals("Praça da Sé - Sé", destino1.getText().toString());
    }

    @Test
    public void destinationLaterGivesTheOriginOnly() {
        // Both preferences are set before the screen starts, and the test then expects the
        // no-destination option to be visible.
        SharedPreferencesUtil.getAppSharedPreferences(host.application()).edit()
                .putBoolean("PERMITE_INFORMAR_DESTINO_DEPOIS", true).putBoolean("PERMITE_INFORMAR_DESTINO_DEPOIS_REGIAO", true).commit();
        Activity destino = host.start(new Intent(host.application(), DestinoActivity.class)
                .putExtra(DestinoActivity.EXTRA_LATITUDE, Corrida.PAULISTA.latitude).putExtra(DestinoActivity.EXTRA_LONGITUDE, Corrida.PAULISTA.longitude));
        EditText origem = destino.findViewById(R.id.destino_text_origem);
        host.waitUntil(() -> origem.getText().toString().startsWith("Avenida Paulista"));
        assertTrue(destino.findViewById(R.id.destino_view_sem_destino).isShown());

        destino.findViewById(R.id.destino_view_sem_destino).performClick();
        host.waitUntil(destino::isFinishing);
        Intent result = shadowOf(destino).getResultIntent();
        assertEquals("Avenida Paulista, 1000 - Bela Vista", ((Geocode) result.getSerializableExtra(Geocode.EXTRA_KEY)).getAddressDescription());
        // Choosing to give the destination later returns an empty stop list, not null.
        assertTrue(((List<?>) result.getSerializableExtra(DestinoActivity.EXTRA_DESTINOS)).isEmpty());
    }

    @Test
    public void originNotFoundIsClearedAndAskedFor() {
        // The coordinates are a position for which the backend returns no address, so the screen
        // shows the origin-not-found toast and clears the field.
        Activity destino = host.start(new Intent(host.application(), DestinoActivity.class)
                .putExtra(DestinoActivity.EXTRA_LATITUDE, -22.9068).putExtra(DestinoActivity.EXTRA_LONGITUDE, -43.1729));
        host.waitUntil(() -> destino.getString(R.string.msg_destino_origem_nao_encontrado).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ((EditText) destino.findViewById(R.id.destino_text_origem)).getText().toString());
        // With no origin, the pronto button is hidden; performClick still runs its handler, which
        // is how the empty-origin toast is reached below.
        assertFalse(destino.findViewById(R.id.destino_btn_pronto).isShown());

        Corrida.escolher(host, destino, R.id.destino_text_destino1, "paulista", "Avenida Paulista");
        destino.findViewById(R.id.destino_btn_pronto).performClick();
        assertEquals(destino.getString(R.string.msg_destino_origem_vazio), ShadowToast.getTextOfLatestToast());
        // The screen stays open after the refusal.
        assertFalse(destino.isFinishing());
    }

    @Test
    public void tripForSomeoneElse() {
        // Turns on the passenger option that the label below depends on.
        SharedPreferencesUtil.getAppSharedPreferences(host.application()).edit().putBoolean("VIAGEM_TERCEIRO_TELA_INICIAL", true).commit();
        Activity destino = host.start(new Intent(host.application(), DestinoActivity.class)
                .putExtra(DestinoActivity.EXTRA_LATITUDE, Corrida.PAULISTA.latitude).putExtra(DestinoActivity.EXTRA_LONGITUDE, Corrida.PAULISTA.longitude));
        TextView passageiro = destino.findViewById(R.id.destino_text_passageiro);
        assertEquals("Viagem para mim", passageiro.getText().toString());
        passageiro.performClick();
        destino.findViewById(R.id.destino_text_selecionar_outro).performClick();
        Activity terceiro = host.waitFor(ClienteTerceiroActivity.class);
        // Confirming with an empty name puts the error on the name field's TextInputLayout and
        // keeps the screen open.
        terceiro.findViewById(R.id.cliente_terceiro_btn_ok).performClick();
        assertEquals(terceiro.getString(R.string.msg_cliente_terceiro_nome_vazio),
                ((TextInputLayout) terceiro.findViewById(R.id.cliente_terceiro_textInput_nome)).getError().toString());
        ((EditText) terceiro.findViewById(R.id.cliente_terceiro_edit_nome)).setText("Carlos Lima");
        terceiro.findViewById(R.id.cliente_terceiro_btn_ok).performClick();
        // Waits for the return to DestinoActivity and for the label to show the new passenger's
        // name.
        host.waitUntil(() -> host.current() == destino && passageiro.getText().toString().equals("Viagem para Carlos Lima"));

        EditText origem = destino.findViewById(R.id.destino_text_origem);
        host.waitUntil(() -> origem.getText().toString().startsWith("Avenida Paulista"));
        Corrida.escolher(host, destino, R.id.destino_text_destino1, "se", "Praça da Sé");
        destino.findViewById(R.id.destino_btn_pronto).performClick();
        host.waitUntil(destino::isFinishing);
        // The chosen passenger comes back in the result as a ClienteTerceiro under its own extra
        // key.
        assertEquals("Carlos Lima", ((ClienteTerceiro) shadowOf(destino).getResultIntent().getSerializableExtra(ClienteTerceiro.EXTRA_KEY)).getNome());
    }
}
