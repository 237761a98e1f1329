package br.com.wellaren.cluberlibrary.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;

import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;

import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.CorridaApi;
import host.Host;

/**
 * What the ride-following tests share: a ride of the logged user asked as the booking screen asks
 * for it, that the backend's provider then moves along, and the map that follows it.
 */
class Viagem {
    static final long DINHEIRO = 2, PIX = 40;

    /**
     * A ride from Avenida Paulista to the given addresses of the backend's table, paid as given
     * and taken by the provider (status 2); its record.
     */
    static Map<String, Object> aceita(Backend backend, long clienteId, long tipoPagamento, String... paradas) throws Exception {
        Map<String, Object> s = pedida(backend, clienteId, tipoPagamento, null, paradas);
        backend.area(CorridaApi.class).avancar((Long) s.get("SolicitacaoID"));
        return s;
    }

    /**
     * A ride from Avenida Paulista to the given addresses, paid as given, for the given date (null:
     * now), as the booking screen asks for it; its record, waiting for a provider (status 1).
     */
    static Map<String, Object> pedida(Backend backend, long clienteId, long tipoPagamento, Date agendamento, String... paradas) throws Exception {
        CorridaApi corrida = backend.area(CorridaApi.class);
        List<Map<String, Object>> destinos = new ArrayList<>();
        for (String parada : paradas) {
            Map<String, Object> e = corrida.enderecos.stream().filter(a -> a.get("Endereco").toString().startsWith(parada)).findFirst().get();
            destinos.add(Backend.obj("Seq", destinos.size() + 1, "DestinoEndereco", e.get("Endereco"), "Lat", String.valueOf(e.get("Lat")),
                    "Lon", String.valueOf(e.get("Lon")), "MapsApiID", 1, "PlaceID", e.get("PlaceID")));
        }
        Map<String, Object> item = Backend.obj("ServicoItemID", 1L, "ServicoNome", "Carro", "Valor", 20.0, "ValorTotal", 20.0,
                "ValorBase", 5.0, "ValorDistancia", 10.0, "ValorTempo", 5.0, "FatorTabelaDinamica", 1.0);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("ClienteID", String.valueOf(clienteId));
        params.put("TipoSolicitacao", "1");
        params.put("TipoPagamentoID", String.valueOf(tipoPagamento));
        params.put("CartaoID", "0");
        params.put("Valor", "20.0");
        params.put("objCalculoServicoItem", Backend.GSON.toJson(item));
        params.put("lstDestino", Backend.GSON.toJson(destinos));
        params.put("OrigemEndereco", "Avenida Paulista, 1000 - Bela Vista");
        params.put("OrigemLat", "-23.565");
        params.put("OrigemLon", "-46.652");
        params.put("Observacao", "Portão azul");
        params.put("NomeContato", "Carlos Souza");
        if (agendamento != null) {
            params.put("DataHoraAgendamento", new SimpleDateFormat(Backend.DATE_FORMAT).format(agendamento));
        }
        post(backend, "Solicitacao/CriarSolicitacao", params);
        return backend.store.solicitacoes.values().stream().reduce((a, b) -> b).get();
    }

    /** The logged user follows the ride on the map, as its id brings it there. */
    static MapsAcompanharActivity mapa(Host host, Map<String, Object> s) {
        MapsAcompanharActivity mapa = (MapsAcompanharActivity) host.start(new Intent(host.application(), MapsAcompanharActivity.class)
                .putExtra("EXTRA_SOLICITACAO_ID", (Long) s.get("SolicitacaoID")));
        TextView previsao = mapa.findViewById(R.id.maps_acompanhar_text_viagem_previsao);
        host.waitUntil(() -> previsao.getText().length() > 0);
        return mapa;
    }

    /** The request as the app reads it. */
    static SolicitacaoCliente objeto(Backend backend, Map<String, Object> s) {
        return SolicitacaoCliente.decodeJson(Backend.GSON.toJson(backend.store.solicitacaoClienteJson(s)));
    }

    /** The provider drives the ride to its end. */
    static void finalizar(Backend backend, Map<String, Object> s) {
        while (backend.area(CorridaApi.class).avancar((Long) s.get("SolicitacaoID")) != 4) {
            continue;
        }
    }

    /** Android's clock moves on by the given seconds (the screens' polls come due), then the app works. */
    static void passar(Host host, int segundos) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
        host.step();
    }

    /** The user confirms the dialog on screen (a framework or an AppCompat one). */
    static void confirmar() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void config(Host host, String chave, boolean valor) {
        SharedPreferencesUtil.getAppSharedPreferences(host.application()).edit().putBoolean(chave, valor).commit();
    }

    static void post(Backend backend, String path, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        String user = System.getProperty("cluber.server.username", "") + ":" + System.getProperty("cluber.server.password", "");
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            throw new AssertionError(path + ": " + connection.getResponseCode());
        }
    }
}
