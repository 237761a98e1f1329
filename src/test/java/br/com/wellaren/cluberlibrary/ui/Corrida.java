package br.com.wellaren.cluberlibrary.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.google.android.gms.maps.model.LatLng;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;
import host.Host;

/** What the ride tests share: a logged user at Avenida Paulista, and picking an address. */
class Corrida {
    static final LatLng PAULISTA = new LatLng(-23.5651, -46.6521);

    /** A logged user whose device is at Avenida Paulista, with the location permission; its id. */
    static long cliente(Host host, Backend backend) {
        Map<String, Object> cliente = backend.store.novoCliente("Ana Souza", "ana@exemplo.com", "segredo1", "11999990000");
        long id = (Long) cliente.get("ClienteID");
        SharedPreferencesUtil.getAppSharedPreferences(host.application()).edit().putLong("USUARIO_ID", id).commit();
        naPaulista(host);
        return id;
    }

    /** The device is at Avenida Paulista, with the location permission; addresses from the backend's table. */
    static void naPaulista(Host host) {
        SharedPreferencesUtil.getAppSharedPreferences(host.application()).edit()
                .putBoolean("GEOCODE_MAPA_NATIVO", false).putFloat("TS_PLACES", 0).commit();
        shadowOf(host.application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(PAULISTA.latitude);
        location.setLongitude(PAULISTA.longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.application().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** A finished ride of the logged user (the store's last client) between two of the backend's addresses. */
    static void viagemAnterior(Backend backend, Map<String, Object> origem, Map<String, Object> destino) {
        long id = backend.store.nextId();
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("SolicitacaoID", id);
        s.put("TipoSolicitacao", 1);
        s.put("StatusSolicitacaoID", 4L);
        s.put("ClienteID", backend.store.clientes.keySet().stream().reduce((a, b) -> b).get());
        s.put("OrigemEndereco", origem.get("Endereco"));
        s.put("OrigemLat", String.valueOf(origem.get("Lat")));
        s.put("OrigemLon", String.valueOf(origem.get("Lon")));
        s.put("lstDestino", List.of(new LinkedHashMap<>(Map.of("DestinoEndereco", destino.get("Endereco"), "Lat", String.valueOf(destino.get("Lat")),
                "Lon", String.valueOf(destino.get("Lon")), "CidadeDesc", "São Paulo", "EstadoSigla", "SP"))));
        backend.store.solicitacoes.put(id, s);
    }

    /** Types into the field, waits for the list and taps the row whose text starts as given. */
    static void escolher(Host host, Activity activity, int editId, String texto, String linha) {
        EditText edit = activity.findViewById(editId);
        edit.requestFocus();
        edit.setText(texto);
        RecyclerView list = activity.findViewById(R.id.endereco_recyclerView);
        host.waitUntil(() -> linha(list, linha) != null);
        linha(list, linha).performClick();
        host.waitUntil(() -> edit.getText().toString().startsWith(linha));
    }

    static View linha(RecyclerView list, String texto) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.item_endereco_text);
            if (text.getText().toString().startsWith(texto)) {
                return row;
            }
        }
        return null;
    }
}
