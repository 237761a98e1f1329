/*
 * Tests the screen that follows an accepted ride on the map, against one backend shared by the
 * class. Before each test the backend is reset, the CorridaApi area is looked up again and a
 * client is created through Corrida.cliente. Each test accepts a request with Viagem.aceita and
 * opens the screen. It then changes the ride on the backend side (provider position, trip status,
 * stops) and polls with Viagem.passar until the map or the visible texts show the change. The
 * static mapa and perto helpers get the GoogleMap from the fragment and compare coordinates within
 * a tolerance.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageButton;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.CryptoSecurity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.CorridaApi;
import host.Host;

/** Following a ride on the map: the provider, his moving marker, the route and ETA, refresh, share, chat. */
@RunWith(RobolectricTestRunner.class)
public class MapsAcompanharActivityTest {
    private static Backend backend;
    private final Host host = new Host();
    private CorridaApi corrida;
    private long clienteId;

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
        // The area and the client are fetched after the reset, so each test uses them as they are
        // after that reset.
        corrida = backend.area(CorridaApi.class);
        clienteId = Corrida.cliente(host, backend);
    }

    static GoogleMap mapa(MapsAcompanharActivity activity) {
        // getMapAsync hands over the map in a callback; idling the main looper runs that callback
        // before map[0] is read, and without the idle the result could still be null.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return map[0];
    }

    static boolean perto(LatLng a, Object lat, Object lng) {
        // Both axes must be within 1e-6 degrees, about a tenth of a metre of latitude; lat and lng
        // are Objects so values taken straight from the backend's maps can be passed, as long as
        // each is a Number.
        return Math.abs(a.latitude - ((Number) lat).doubleValue()) < 1e-6 && Math.abs(a.longitude - ((Number) lng).doubleValue()) < 1e-6;
    }

    @Test
    public void providerMarkerRouteEtaRefreshShareAndChat() throws Exception {
        // The chat button clicked at the end of the test relies on EXIBE_CHAT being true.
        Viagem.config(host, "EXIBE_CHAT", true);
        Map<String, Object> s = Viagem.aceita(backend, clienteId, Viagem.DINHEIRO, "Estação da Luz");
        Map<String, Object> prestador = corrida.prestador(501);
        MapsAcompanharActivity activity = Viagem.mapa(host, s);
        assertTrue(host.visibleTexts().containsAll(List.of("João Motorista", "Fiat Argo prata", "ABC1D23")));
        assertTrue(host.visibleTexts().stream().anyMatch(t -> t.startsWith("Motorista a caminho. Previsão: ")));
        assertTrue(activity.findViewById(R.id.maps_acompanhar_img_viagem_prestador_nivel).isShown());

        GoogleMap map = mapa(activity);
        // The provider's marker is found by its position, not by its place in the list of markers,
        // and its icon arrives later, so the test waits for it.
        Marker marker = map.markers.stream().filter(m -> perto(m.getPosition(), prestador.get("Latitude"), prestador.get("Longitude"))).findFirst().get();
        host.waitUntil(() -> marker.getIcon() != null);
        Polyline rota = map.polylines.get(0);
        // The route drawn before the provider moves must end within tolerance of -23.565, -46.652.
        assertTrue(perto(rota.getPoints().get(rota.getPoints().size() - 1), -23.565, -46.652));

        // The provider drives on: the marker follows his reported position.
        corrida.avancar((Long) s.get("SolicitacaoID"));
        // The prestador map is read again on each poll, so after avancar the check follows the
        // Latitude and Longitude it now holds.
        host.waitUntil(() -> {
            Viagem.passar(host, 1);
            return perto(marker.getPosition(), prestador.get("Latitude"), prestador.get("Longitude"));
        });

        ImageButton refresh = activity.findViewById(R.id.maps_acompanhar_btn_viagem_refresh);
        refresh.performClick();
        // The progress indicator must show right after the click; once the refresh ends the button
        // is shown again but disabled, and the backend must have counted exactly one route update.
        assertTrue(activity.findViewById(R.id.maps_acompanhar_progress_viagem_refresh).isShown());
        host.waitUntil(() -> refresh.isShown() && !refresh.isEnabled());
        assertEquals(1, s.get("ContadorAtualizarRota"));

        activity.findViewById(R.id.maps_acompanhar_btn_share).performClick();
        host.step();
        // The first intent sent outside the app wraps the text to share in EXTRA_INTENT; the part
        // after ViagemCompartilhada/ is URL-decoded and then decrypted, and must equal the request
        // ID.
        String texto = ((Intent) host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String token = texto.substring(texto.indexOf("ViagemCompartilhada/") + "ViagemCompartilhada/".length());
        assertEquals(String.valueOf(s.get("SolicitacaoID")), CryptoSecurity.decrypt(Uri.decode(token)));

        activity.findViewById(R.id.maps_acompanhar_btn_chat).performClick();
        // The chat screen is checked through the next started activity's class name and extra,
        // without waiting for it to open.
        Intent chat = shadowOf(host.application()).getNextStartedActivity();
        assertEquals("br.com.wellaren.cluberlibrary.ui.ChatActivity", chat.getComponent().getClassName());
        assertEquals(s.get("SolicitacaoID"), chat.getLongExtra("EXTRA_SOLICITACAO_ID", 0));
    }

    @Test
    public void refreshBeforeTheProvidersDataHasComeLeavesTheScreenUp() throws Exception {
        Map<String, Object> s = Viagem.aceita(backend, clienteId, Viagem.DINHEIRO, "Estação da Luz");
        Map<String, Object> prestador = corrida.prestador(501);
        // The provider's data does not come the first time it is asked for; the screen asks again later.
        synchronized (backend.store) {
            corrida.prestadores.remove(prestador);
        }
        MapsAcompanharActivity activity = (MapsAcompanharActivity) host.start(new Intent(host.application(), MapsAcompanharActivity.class)
                .putExtra("EXTRA_SOLICITACAO_ID", (Long) s.get("SolicitacaoID")));
        ImageButton refresh = activity.findViewById(R.id.maps_acompanhar_btn_viagem_refresh);
        host.waitUntil(refresh::isShown);
        // Lets the first load, made without the provider, finish before the provider is put back,
        // so only the later refresh can bring his name.
        host.settle(500);
        synchronized (backend.store) {
            corrida.prestadores.add(prestador);
        }
        refresh.performClick();
        host.settle(500);
        host.waitUntil(() -> {
            Viagem.passar(host, 1);
            return host.visibleTexts().contains("João Motorista");
        });
        // The refresh button must still be shown, because the earlier missing data did not close
        // the screen.
        assertTrue(refresh.isShown());
    }

    @Test
    public void stopAddedToATripWithoutStopsDrawsItsRoute() throws Exception {
        // Unlike the other tests, no destination is given here, so the trip starts with no stop.
        Map<String, Object> s = Viagem.aceita(backend, clienteId, Viagem.DINHEIRO);
        long id = (Long) s.get("SolicitacaoID");
        MapsAcompanharActivity activity = Viagem.mapa(host, s);
        GoogleMap map = mapa(activity);
        // The trip starts with no stop: the route to the pickup point goes away.
        while (corrida.avancar(id) != 3) {
            continue;
        }
        host.waitUntil(() -> {
            Viagem.passar(host, 1);
            return map.polylines.isEmpty();
        });
        Map<String, Object> luz = corrida.enderecos.stream().filter(e -> e.get("Endereco").toString().startsWith("Estação da Luz")).findFirst().get();
        // The stop is added with DestinoID 0 and Seq 1, with its coordinates sent as strings; the
        // route must then come back and end at that address.
        Viagem.post(backend, "Solicitacao/AlterarTrajeto", Map.of("solicitacaoID", String.valueOf(id), "lstDestino", Backend.GSON.toJson(List.of(
                Backend.obj("DestinoID", 0, "Seq", 1, "DestinoEndereco", luz.get("Endereco"), "Lat", String.valueOf(luz.get("Lat")), "Lon", String.valueOf(luz.get("Lon")))))));
        host.waitUntil(() -> {
            Viagem.passar(host, 1);
            return !map.polylines.isEmpty();
        });
        Polyline rota = map.polylines.get(0);
        assertTrue(perto(rota.getPoints().get(rota.getPoints().size() - 1), luz.get("Lat"), luz.get("Lon")));
    }

    @Test
    public void requestNotTakenYetClosesTheMap() throws Exception {
        Map<String, Object> s = Viagem.aceita(backend, clienteId, Viagem.DINHEIRO, "Estação da Luz");
        // The status is set back to 1 before the screen opens, so the screen shows the searching
        // message instead of the ride.
        s.put("StatusSolicitacaoID", 1L);
        MapsAcompanharActivity activity = (MapsAcompanharActivity) host.start(new Intent(host.application(), MapsAcompanharActivity.class)
                .putExtra("EXTRA_SOLICITACAO_ID", (Long) s.get("SolicitacaoID")));
        host.waitUntil(() -> host.visibleTexts().contains("Estamos procurando um motorista para a sua viagem."));
        // Confirming the message must finish the activity and leave the trip panel hidden.
        Viagem.confirmar();
        assertTrue(activity.isFinishing());
        assertFalse(activity.findViewById(R.id.maps_acompanhar_view_viagem).isShown());
    }
}
