package backend;

import java.util.LinkedHashMap;
import java.util.Map;

import static backend.Backend.obj;

/**
 * Start of the app: version check, system config, push token, app log.
 */
public class InicioApi {
    /** The lowest app build the server accepts; above the app's, the app must be updated. */
    public int versaoMinima = 0;
    /** The system config, under the names the app stores it. */
    public final Map<String, Object> config = new LinkedHashMap<>();

    InicioApi(Backend b) {
        config.put("URL_ADMIN", b.url().replace(Backend.API, "/admin/"));
        config.put("UTILIZA_LOGIN_FACEBOOK", true);
        config.put("UTILIZA_LOGIN_GOOGLE", true);
        config.put("PERMITE_CNPJ_CLIENTES", true);
        config.put("PAIS", "BR");

        b.get("VersaoApp", req -> obj("VersaoApp", obj(
                "VersaoMinima", versaoMinima,
                "StoreAppUrl", "https://play.google.com/store/apps/details?id=" + req.opt("nomeConstante", ""),
                "WebApiUrl", b.url())));

        b.get("ConfigSistema", req -> obj("ConfigSistema", config));

        b.post("LogApp", req -> {
            Backend.log("LogApp " + req.params);
            return obj();
        });

        b.post("Cliente/AtualizarFcm", req -> {
            long clienteId = req.getLong("clienteID");
            b.store.cliente(clienteId);
            b.store.setFcmToken(clienteId, req.get("fcmId"));
            return obj("AtualizarFcm", true);
        });
    }
}
