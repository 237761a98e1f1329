/*
 * Builds image URLs for static maps of a SolicitacaoCliente, a SolicitacaoLista or a Parceiro,
 * using one of three map providers chosen by an integer setting. The public getStaticMap overloads
 * load the app's SharedPreferences and pass control to a getStaticMapInner dispatcher. The
 * dispatcher resolves the provider number, reads that provider's stored credentials and calls the
 * matching builder. Each builder joins a provider base URL from string resources with markers for
 * the origin and every destination (or the single Parceiro point), the image size and a credential
 * run through CryptoSecurity.decrypt. The builders are public and can also be called directly with
 * credentials the caller already holds.
 */
package br.com.wellaren.cluberlibrary.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.classe.DestinoLista;
import br.com.wellaren.cluberlibrary.classe.Parceiro;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoLista;
import br.com.wellaren.cluberlibrary.util.CryptoSecurity;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StaticMapUrl {

    private static final String TAG = StaticMapUrl.class.getSimpleName();

    /**
     * Obtém a URL da imagem estática do mapa de uma solicitação conforme configuração da API de mapa estático
     *
     * @param context          contexto
     * @param solicitacaoAtual solicitação atual
     * @param width            largura da imagem
     * @param heigth           altura da imagem
     * @return URL da imagem estática
     */
    public static String getStaticMap(Context context, SolicitacaoCliente solicitacaoAtual, int width, int heigth) {
        SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext());
        // Both the provider number and the pin image base URL come from preferences. A missing
        // base URL becomes an empty string, so the marker icon paths are then just the bare file
        // names.
        return getStaticMapInner(context, sharedPreferences, solicitacaoAtual, width, heigth, sharedPreferences.getInt("STATIC_MAPS_MAPS_API", AppConfig.Defaults.STATIC_MAPS_MAPS_API), sharedPreferences.getString("SA_IMAGENS_URL", ""));
    }

    /**
     * Obtém a URL da imagem estática do mapa de uma solicitação conforme a API de mapa especificada
     *
     * @param context          contexto
     * @param solicitacaoAtual solicitação atual
     * @param width            largura da imagem
     * @param heigth           altura da imagem
     * @param mapsApi          API de mapas a ser utilizada
     * @return URL da imagem estática
     */
    public static String getStaticMap(Context context, SolicitacaoCliente solicitacaoAtual, int width, int heigth, int mapsApi, String saImagensUrl) {
        // The given mapsApi is passed through unchanged, and a value of zero or less makes the
        // dispatcher fall back to the stored setting. saImagensUrl is never read from preferences
        // on this path.
        SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext());
        return getStaticMapInner(context, sharedPreferences, solicitacaoAtual, width, heigth, mapsApi, saImagensUrl);
    }

    /**
     * Obtém a URL da imagem estática de um parceiro conforme configuração da API de mapa estático
     *
     * @param context  contexto
     * @param parceiro parceiro
     * @param width    largura da imagem
     * @param heigth   altura da imagem
     * @return URL da imagem estática
     */
    public static String getStaticMap(Context context, Parceiro parceiro, int width, int heigth) {
        SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext());
        // Parceiro maps need no pin image base URL, so only the provider number is read from
        // preferences.
        return getStaticMapInner(context, sharedPreferences, parceiro, width, heigth, sharedPreferences.getInt("STATIC_MAPS_MAPS_API", AppConfig.Defaults.STATIC_MAPS_MAPS_API));
    }

    /**
     * Obtém a URL da imagem estática de um parceiro conforme a API de mapa especificada
     *
     * @param context  contexto
     * @param parceiro parceiro
     * @param width    largura da imagem
     * @param heigth   altura da imagem
     * @param mapsApi  API de mapas a ser utilizada
     * @return URL da imagem estática
     */
    public static String getStaticMap(Context context, Parceiro parceiro, int width, int heigth, int mapsApi) {
        SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext());
        return getStaticMapInner(context, sharedPreferences, parceiro, width, heigth, mapsApi);
    }

    /**
     * Dispatches on the provider number: 1 goes to the Google builder, 2 to the Mapbox builder and
     * 3 to the Here builder. Each builder receives its own key read from the shared preferences,
     * and the builders decrypt the keys themselves.
     */
    private static String getStaticMapInner(Context context, SharedPreferences sharedPreferences, SolicitacaoCliente solicitacaoAtual, int width, int heigth, int mapsApi, String saImagensUrl) {
        // A non-positive number means the configured provider is used. For example, mapsApi 0 with
        // STATIC_MAPS_MAPS_API stored as 2 ends in getStaticMapMapbox.
        if (mapsApi <= 0) {
            mapsApi = sharedPreferences.getInt("STATIC_MAPS_MAPS_API", AppConfig.Defaults.STATIC_MAPS_MAPS_API);
        }

        switch (mapsApi) {
            case 1:
                return getStaticMapGoogle(context, solicitacaoAtual, width, heigth, sharedPreferences.getString("GOOGLE_WEBSERVICES_API_KEY", ""), saImagensUrl);
            case 2:
                return getStaticMapMapbox(context, solicitacaoAtual, width, heigth, sharedPreferences.getString("MAPBOX_WEBSERVICES_API_KEY", ""), saImagensUrl);
            case 3:
                // Here is the only provider given three credentials, an API key plus an app id and
                // an app code, and its builder chooses which of them to use.
                return getStaticMapHere(context, solicitacaoAtual, width, heigth, sharedPreferences.getString("HERE_WEBSERVICES_API_KEY", ""), sharedPreferences.getString("HERE_APP_ID", ""), sharedPreferences.getString("HERE_APP_CODE", ""));
            // Any other number, including a stored setting outside 1 to 3, yields null, so callers
            // must handle a missing URL.
            default:
                return null;
        }
    }

    /**
     * Same dispatch for a Parceiro, without the pin image base URL, because the Parceiro builders
     * use default markers.
     */
    private static String getStaticMapInner(Context context, SharedPreferences sharedPreferences, Parceiro parceiro, int width, int heigth, int mapsApi) {
        if (mapsApi <= 0) {
            mapsApi = sharedPreferences.getInt("STATIC_MAPS_MAPS_API", AppConfig.Defaults.STATIC_MAPS_MAPS_API);
        }

        switch (mapsApi) {
            case 1:
                return getStaticMapGoogle(context, parceiro, width, heigth, sharedPreferences.getString("GOOGLE_WEBSERVICES_API_KEY", ""));
            case 2:
                return getStaticMapMapbox(context, parceiro, width, heigth, sharedPreferences.getString("MAPBOX_WEBSERVICES_API_KEY", ""));
            case 3:
                return getStaticMapHere(context, parceiro, width, heigth, sharedPreferences.getString("HERE_WEBSERVICES_API_KEY", ""), sharedPreferences.getString("HERE_APP_ID", ""), sharedPreferences.getString("HERE_APP_CODE", ""));
            default:
                return null;
        }
    }

    public static String getStaticMapGoogle(Context context, SolicitacaoCliente solicitacao, int width, int heigth, String googleApiKey, String saImagensUrl) {
        // The origin is read from the wrapped Solicitacao, while the destinations come from the
        // SolicitacaoCliente itself.
        final Solicitacao objSolicitacao = solicitacao.getObjSolicitacao();

        // The origin marker uses a custom icon, and %7C is the URL-encoded pipe that separates the
        // icon option from the coordinates. With base B and origin -23.5,-46.6 this yields
        // ?markers=icon:BPinOrigem.png%7C-23.5,-46.6; here saImagensUrl is appended as is.
        StringBuilder url = new StringBuilder(context.getString(R.string.google_api_static_maps_url)).append("?markers=")
                .append("icon:").append(saImagensUrl).append("PinOrigem.png%7C")
                .append(objSolicitacao.getOrigemLat()).append(",").append(objSolicitacao.getOrigemLon());

        // Each destination adds its own markers parameter in list order. An empty list leaves only
        // the origin pin, and a null list throws in the for-each.
        for (final Destino objDestino : solicitacao.getLstDestino()) {
            url.append("&markers=")
                    .append("icon:").append(saImagensUrl).append("PinDestino.png%7C")
                    .append(objDestino.getLat()).append(",").append(objDestino.getLon());
        }

        // Points of interest are hidden, the size is written as WIDTHxHEIGHT (for example
        // 600x300), and the stored key is decrypted at this point.
        url.append("&style=feature:poi%7Cvisibility:off").append("&size=").append(width).append("x").append(heigth).append("&key=").append(CryptoSecurity.decrypt(googleApiKey));

        return url.toString();
    }

    /**
     * Same URL layout as the SolicitacaoCliente variant, but the origin and the DestinoLista
     * entries are read directly from the list item. No dispatcher in this class takes a
     * SolicitacaoLista, so callers pass the key and base URL themselves.
     */
    public static String getStaticMapGoogle(Context context, SolicitacaoLista solicitacao, int width, int heigth, String googleApiKey, String saImagensUrl) {
        StringBuilder url = new StringBuilder(context.getString(R.string.google_api_static_maps_url)).append("?markers=")
                .append("icon:").append(saImagensUrl).append("PinOrigem.png%7C")
                .append(solicitacao.getOrigemLat()).append(",").append(solicitacao.getOrigemLon());

        for (final DestinoLista objDestino : solicitacao.getLstDestino()) {
            url.append("&markers=")
                    .append("icon:").append(saImagensUrl).append("PinDestino.png%7C")
                    .append(objDestino.getLat()).append(",").append(objDestino.getLon());
        }

        url.append("&style=feature:poi%7Cvisibility:off").append("&size=").append(width).append("x").append(heigth).append("&key=").append(CryptoSecurity.decrypt(googleApiKey));

        return url.toString();
    }

    /**
     * A Parceiro gets a single default marker with no custom icon, built by plain concatenation
     * since there is no list to loop over.
     */
    public static String getStaticMapGoogle(Context context, Parceiro parceiro, int width, int heigth, String googleApiKey) {
        return context.getString(R.string.google_api_static_maps_url) + "?markers=" + parceiro.getLatitude() + "," + parceiro.getLongitude()
                + "&style=feature:poi%7Cvisibility:off&size=" + width + "x" + heigth + "&key=" + CryptoSecurity.decrypt(googleApiKey);
    }

    /**
     * The pin image base URL is percent-encoded because it sits inside the URL path as
     * url-<encoded base> before the file name. If encoding throws, the raw base is kept.
     */
    public static String getStaticMapMapbox(Context context, SolicitacaoCliente solicitacao, int width, int height, String mapboxApiKey, String saImagensUrl) {
        String encodedSAImageUrl = saImagensUrl;
        try {
            encodedSAImageUrl = URLEncoder.encode(saImagensUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final Solicitacao objSolicitacao = solicitacao.getObjSolicitacao();

        // Markers here take longitude first, so origin -23.5,-46.6 becomes
        // url-<base>PinOrigem.png(-46.6,-23.5).
        StringBuilder url = new StringBuilder(context.getString(R.string.mapbox_api_static_maps_url)).append("url-").append(encodedSAImageUrl).append("PinOrigem.png(")
                .append(objSolicitacao.getOrigemLon()).append(",")
                .append(objSolicitacao.getOrigemLat()).append(")");

        // Destination overlays are appended comma-separated in the same path segment, each again
        // in lon,lat order.
        for (final Destino objDestino : solicitacao.getLstDestino()) {
            url.append(",url-").append(encodedSAImageUrl).append("PinDestino.png(")
                    .append(objDestino.getLon()).append(",")
                    .append(objDestino.getLat()).append(")");
        }

        // After the overlays come the auto segment, the WIDTHxHEIGHT size (for example 600x300)
        // and the decrypted token as access_token.
        url.append("/auto/").append(width).append("x").append(height).append("?access_token=").append(CryptoSecurity.decrypt(mapboxApiKey));

        return url.toString();
    }

    /**
     * List-item variant of the Mapbox builder with the identical layout; the origin is read from
     * the SolicitacaoLista and the destinations from its DestinoLista entries.
     */
    public static String getStaticMapMapbox(Context context, SolicitacaoLista solicitacao, int width, int height, String mapboxApiKey, String saImagensUrl) {
        String encodedSAImageUrl = saImagensUrl;
        try {
            encodedSAImageUrl = URLEncoder.encode(saImagensUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuilder url = new StringBuilder(context.getString(R.string.mapbox_api_static_maps_url)).append("url-").append(encodedSAImageUrl).append("PinOrigem.png(")
                .append(solicitacao.getOrigemLon()).append(",")
                .append(solicitacao.getOrigemLat()).append(")");

        for (final DestinoLista objDestino : solicitacao.getLstDestino()) {
            url.append(",url-").append(encodedSAImageUrl).append("PinDestino.png(")
                    .append(objDestino.getLon()).append(",")
                    .append(objDestino.getLat()).append(")");
        }

        url.append("/auto/").append(width).append("x").append(height).append("?access_token=").append(CryptoSecurity.decrypt(mapboxApiKey));

        return url.toString();
    }

    /**
     * A Parceiro uses the built-in small pin overlay pin-s(lon,lat) instead of a custom image, so
     * no base URL is needed.
     */
    public static String getStaticMapMapbox(Context context, Parceiro parceiro, int width, int heigth, String mapboxApiKey) {
        return context.getString(R.string.mapbox_api_static_maps_url)
                + "pin-s(" + parceiro.getLongitude() + "," + parceiro.getLatitude() + ")/auto/" + width + "x" + heigth + "?access_token=" + CryptoSecurity.decrypt(mapboxApiKey);
    }

    /**
     * The credential choice drives both the base URL resource and the auth parameters. An empty
     * hereApiKey selects the app id/app code URL resource; otherwise the API-key resource is used.
     */
    public static String getStaticMapHere(Context context, SolicitacaoCliente solicitacao, int width, int heigth, String hereApiKey, String hereAppId, String hereAppCode) {
        Solicitacao objSolicitacao = solicitacao.getObjSolicitacao();

        // poi takes one flat lat,lon list separated by %2C, the encoded comma, with the origin
        // first.
        StringBuilder url = new StringBuilder(context.getString(TextUtils.isEmpty(hereApiKey) ? R.string.here_api_static_maps_url_code : R.string.here_api_static_maps_url)).append("?poi=")
                .append(objSolicitacao.getOrigemLat()).append("%2C").append(objSolicitacao.getOrigemLon());

        // Each destination extends the same poi value. Origin A and one destination B give
        // poi=A.lat%2CA.lon%2CB.lat%2CB.lon.
        for (final Destino objDestino : solicitacao.getLstDestino()) {
            url.append("%2C")
                    .append(objDestino.getLat()).append("%2C").append(objDestino.getLon());
        }

        // Fixed marker text styling is followed by the width and height as separate w and h
        // parameters.
        url.append("&poitxs=20&poitxc=white&poifc=black").append("&w=").append(width).append("&h=").append(heigth)
                .append("&ml=por");

        // Uses the same empty-key test as the base URL choice, which keeps the endpoint and the
        // auth parameters paired. Only one of the two credential sets is decrypted and appended.
        if (TextUtils.isEmpty(hereApiKey)) {
            url.append("&app_id=").append(CryptoSecurity.decrypt(hereAppId)).append("&app_code=").append(CryptoSecurity.decrypt(hereAppCode));
        } else {
            url.append("&apikey=").append(CryptoSecurity.decrypt(hereApiKey));
        }

        return url.toString();
    }

    /**
     * List-item variant of the Here builder, with the same layout and the same credential rule.
     */
    public static String getStaticMapHere(Context context, SolicitacaoLista solicitacao, int width, int heigth, String hereApiKey, String hereAppId, String hereAppCode) {
        StringBuilder url = new StringBuilder(context.getString(TextUtils.isEmpty(hereApiKey) ? R.string.here_api_static_maps_url_code : R.string.here_api_static_maps_url)).append("?poi=")
                .append(solicitacao.getOrigemLat()).append("%2C").append(solicitacao.getOrigemLon());

        for (final DestinoLista objDestino : solicitacao.getLstDestino()) {
            url.append("%2C")
                    .append(objDestino.getLat()).append("%2C").append(objDestino.getLon());
        }

        url.append("&poitxs=20&poitxc=white&poifc=black").append("&w=").append(width).append("&h=").append(heigth)
                .append("&ml=por");

        if (TextUtils.isEmpty(hereApiKey)) {
            url.append("&app_id=").append(CryptoSecurity.decrypt(hereAppId)).append("&app_code=").append(CryptoSecurity.decrypt(hereAppCode));
        } else {
            url.append("&apikey=").append(CryptoSecurity.decrypt(hereApiKey));
        }

        return url.toString();
    }

    /**
     * Parceiro variant: a single poi holds the Parceiro position, built by string concatenation.
     */
    public static String getStaticMapHere(Context context, Parceiro parceiro, int width, int heigth, String hereApiKey, String hereAppId, String hereAppCode) {
        String url = context.getString(TextUtils.isEmpty(hereApiKey) ? R.string.here_api_static_maps_url_code : R.string.here_api_static_maps_url) + "?poi=" + parceiro.getLatitude() + "%2C" + parceiro.getLongitude()
                + "&poitxs=20&poitxc=white&poifc=black" + "&w=" + width + "&h=" + heigth + "&ml=por";
        // Same credential rule as the request builders: an empty API key means the app id and app
        // code are used.
        if (TextUtils.isEmpty(hereApiKey)) {
            url += "&app_id=" + CryptoSecurity.decrypt(hereAppId) + "&app_code=" + CryptoSecurity.decrypt(hereAppCode);
        } else {
            url += "&apikey=" + CryptoSecurity.decrypt(hereApiKey);
        }
        return url;
    }
}
