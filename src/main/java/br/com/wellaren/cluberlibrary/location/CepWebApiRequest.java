/*
 * Resolves a postal code to street, neighbourhood, city and state through a singleton that keeps
 * only an application context. One public call starts a worker thread that runs three lookups one
 * after another. Each lookup turns any failure into null, which is what moves the chain on to the
 * next one. The first non-null result, or none, is then handed to the caller's callback on the
 * main thread.
 */
package br.com.wellaren.cluberlibrary.location;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import br.com.wellaren.cluberlibrary.network.VolleyController;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Looks up an address for a CEP by trying several public web services in turn and reporting back
 * on the UI thread.
 */
public class CepWebApiRequest {

    private static final String TAG = "CepWebApiRequest";
    private static CepWebApiRequest mInstance;

    // CONSTRUTORS
    private CepWebApiRequest(Activity activity) {
        mContext = activity.getApplicationContext();
    }

    /**
     * Only the application context of the first Activity passed is kept, for every later call, so
     * no Activity is held after it ends; the Activity given on later calls is ignored.
     */
    public static synchronized CepWebApiRequest getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new CepWebApiRequest(activity);
        }
        return mInstance;
    }

    // CALLBACK INTERFACE

    public interface CepWebApiCallback {
        public void onSuccess(CepWebApi cepWebApi,
                              Map<String, Object> callbackParams);

        public void notFound();
    }

    // REQUEST DATA

    private Context mContext;

    /**
     * Returns at once and starts a new thread on every call, so several lookups can run at the
     * same time; only onSuccess receives callbackParams, and notFound gets nothing.
     */
    public void requestEndereco(final String tagPrefix, final String cep,
                                final CepWebApiCallback callback,
                                Map<String, Object> callbackParams) {
        // A null map is replaced by an empty one, so onSuccess never receives null.
        final Map<String, Object> callbackParamsFinal = callbackParams == null ? new HashMap<String, Object>() : callbackParams;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Order matters: the next service is asked only when the one before it yielded
                // null, so at most three blocking requests run here, one at a time.
                CepWebApi cepWebApi = getViaCep(tagPrefix, cep);

                if (cepWebApi == null) {
                    cepWebApi = getPostmon(tagPrefix, cep);

                    if (cepWebApi == null) {
                        cepWebApi = getRepublicaVirtual(tagPrefix, cep);
                    }
                }

                final CepWebApi finalCepWebApi = cepWebApi;

                // The main looper is used instead of an Activity, so results reach UI code even
                // though no Activity is referenced.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalCepWebApi != null) {
                            callback.onSuccess(finalCepWebApi, callbackParamsFinal);
                        } else {
                            callback.notFound();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The code is placed unchanged into the URL path; a network error, bad JSON or any missing
     * field is caught and becomes null, which triggers the next fallback.
     */
    private CepWebApi getViaCep(String tagPrefix, String cep) {
        try {
            String urlBase = "https://viacep.com.br/ws/";
            String url = urlBase + cep + "/json/";

            Map<String, String> postParams = new HashMap<>();

            JSONObject jsObject = VolleyController.getInstance(mContext)
                    .synchronousRequest(Request.Method.GET, url, postParams,
                            tagPrefix, "CEP_CONSULTAR", false);

            // getString throws when a key is absent, so all four fields must be present for this
            // service to count as a hit.
            String endereco = jsObject.getString("logradouro").trim();
            String bairro = jsObject.getString("bairro").trim();
            String cidade = jsObject.getString("localidade").trim();
            String uf = jsObject.getString("uf").trim();

            return new CepWebApi(endereco, bairro, cidade, uf, cep);

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private CepWebApi getPostmon(String tagPrefix, String cep) {
        try {
            String urlBase = "http://api.postmon.com.br/v1/cep/";
            String url = urlBase + cep;

            Map<String, String> postParams = new HashMap<>();

            JSONObject jsObject = VolleyController.getInstance(mContext)
                    .synchronousRequest(Request.Method.GET, url, postParams,
                            tagPrefix, "CEP_CONSULTAR", false);

            // optString gives "" for absent keys, so street and neighbourhood may come back empty,
            // while city and state are still required.
            String endereco = jsObject.optString("logradouro").trim();
            String bairro = jsObject.optString("bairro").trim();
            String cidade = jsObject.getString("cidade").trim();
            String uf = jsObject.getString("estado").trim();

            return new CepWebApi(endereco, bairro, cidade, uf, cep);

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private CepWebApi getRepublicaVirtual(String tagPrefix, String cep) {
        try {
            String url = "http://cep.republicavirtual.com.br/web_cep.php";

            Map<String, String> postParams = new HashMap<>();
            // Unlike the other two services, the code and the wanted format go as request
            // parameters instead of in the URL.
            postParams.put("cep", cep);
            postParams.put("formato", "json");

            JSONObject jsObject = VolleyController.getInstance(mContext).synchronousRequest(Request.Method.GET,
                            url, postParams, tagPrefix, "CEP_CONSULTAR", false);

            // Joins the street type and the street name; for example "Rua" and "" give "Rua ", and
            // the trim below turns that into "Rua", while two empty values end as "".
            String endereco = jsObject.getString("tipo_logradouro").trim() + " "
                    + jsObject.getString("logradouro").trim();
            endereco = endereco.trim();
            String bairro = jsObject.getString("bairro").trim();
            String cidade = jsObject.getString("cidade").trim();
            String uf = jsObject.getString("uf").trim();

            return new CepWebApi(endereco, bairro, cidade, uf, cep);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }



}
