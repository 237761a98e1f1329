/*
 * Extends the map address picker. Once an address is confirmed, a dialog asks for a note and
 * contact, and the address is then posted to one of two endpoints chosen by tipo. The server's
 * answer goes back to the caller. onCreate reads tipo, the delivery and the origin from the intent
 * after super.onCreate, and btnOkNextStep, salvar and the callback all share them. The callback
 * must read the same tipo that salvar used, because each endpoint answers under a different JSON
 * key. For the origin the answer becomes a whole SolicitacaoEntrega; for a destination only the
 * new DestinoMercadoria is returned.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoClienteEntrega;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoEntrega;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.MaskUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The address of a delivery's origin (EXTRA_TIPO 1) or of a new destination (EXTRA_TIPO 2), picked
 * on the map as in EnderecoActivity, then its note and contact, saved in the draft the server keeps.
 * <br>
 * Extras: those of EnderecoActivity, EXTRA_TIPO, SolicitacaoEntrega.EXTRA_KEY (the delivery; for
 * the origin it may have no id yet, and its vehicle group is the one chosen), Destino.EXTRA_KEY
 * (the origin already set, to fill the contact in).<br>
 * Result: RESULT_OK with the whole delivery (origin) under SolicitacaoEntrega.EXTRA_KEY, or the new
 * destination under DestinoMercadoria.EXTRA_KEY.
 */
public class EntregaEnderecoActivity extends EnderecoActivity {

    private static final String TAG = EntregaEnderecoActivity.class.getSimpleName();

    /**
     * Only this value is tested, so any other EXTRA_TIPO, such as 2, takes the destination path.
     */
    private static final int TIPO_ORIGEM = 1;

    private int tipo;
    private SolicitacaoEntrega objSolicitacaoEntrega;
    private Destino objOrigem;

    /**
     * Reads the answer by tipo: the whole delivery for the origin, or the single saved destination
     * otherwise.
     */
    private VolleyCallback salvarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();

            Intent it = new Intent();
            if (tipo == TIPO_ORIGEM) {
                // The server returns the delivery as the client sees it, and it is converted to
                // the draft type that the caller expects under SolicitacaoEntrega.EXTRA_KEY.
                SolicitacaoClienteEntrega objSolicitacaoCliente = SolicitacaoClienteEntrega.decodeJson(jsonObject.getString("SolicitacaoClienteEntrega"));
                it.putExtra(SolicitacaoEntrega.EXTRA_KEY, SolicitacaoEntrega.fromSolicitacaoCliente(objSolicitacaoCliente));
            } else {
                // Gson maps the "DestinoMercadoria" JSON string straight onto the class fields.
                it.putExtra(DestinoMercadoria.EXTRA_KEY, new Gson().fromJson(jsonObject.getString("DestinoMercadoria"), DestinoMercadoria.class));
            }
            setResult(RESULT_OK, it);
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "salvarVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();
            // The contact dialog is already gone, so after an error the user must press OK on the
            // map again to reopen it and retry.
            showErrorToast(activity, errorMessage, getString(R.string.msg_entrega_endereco_salvar_erro_default));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing EXTRA_TIPO falls back to the origin.
        tipo = getIntent().getIntExtra("EXTRA_TIPO", TIPO_ORIGEM);
        objSolicitacaoEntrega = (SolicitacaoEntrega) getIntent().getSerializableExtra(SolicitacaoEntrega.EXTRA_KEY);
        // May be null, for example on the first origin, which is why btnOkNextStep checks it
        // before filling fields.
        objOrigem = (Destino) getIntent().getSerializableExtra(Destino.EXTRA_KEY);
    }

    /**
     * The address is chosen: the note and contact are asked for (those of the origin already set
     * come filled in), then the address is saved.
     */
    @Override
    protected void btnOkNextStep() {
        // This view is passed to salvar after confirmation, and the contact values are read from
        // it through EntregaDestinoActivity.getContato.
        final View view = getLayoutInflater().inflate(R.layout.layout_entrega_contato, null);
        final EditText editCelular = view.findViewById(R.id.entrega_contato_edit_celular);
        // The mask watcher is added before the phone is filled in, so a prefilled number also
        // passes through it.
        editCelular.addTextChangedListener(MaskUtil.insert(MaskUtil.MaskType.TEL, editCelular));
        // Prefilling happens only when editing an origin that already exists; a destination always
        // starts empty.
        if (tipo == TIPO_ORIGEM && objOrigem != null) {
            ((EditText) view.findViewById(R.id.entrega_contato_edit_obs)).setText(objOrigem.getObservacao());
            ((EditText) view.findViewById(R.id.entrega_contato_edit_nome)).setText(objOrigem.getNomeContato());
            ((EditText) view.findViewById(R.id.entrega_contato_edit_email)).setText(objOrigem.getEmailContato());
            editCelular.setText(objOrigem.getCelularContato());
        }

        // The dialog title is the address chosen on the map. Cancel only closes the dialog and
        // leaves the map open.
        new AlertDialog.Builder(activity)
                .setTitle(objGeocode.getAddressDescription())
                .setView(view)
                .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        salvar(view);
                    }
                })
                .setNegativeButton(R.string.dialog_cancelar, null)
                .show();
    }

    private void salvar(View view) {
        // Sequence number: the origin is 0, and a destination goes after the current ones, so with
        // two destinations already in the list the new one gets 3.
        int seq = tipo == TIPO_ORIGEM ? 0 : objSolicitacaoEntrega.getListDestinoMercadorias().size() + 1;
        Map<String, String> params = new HashMap<>();
        params.put("SolicitacaoID", String.valueOf(objSolicitacaoEntrega.getSolicitacaoId()));
        params.put("objDestino", new Gson().toJson(Destino.fromGeocode(objGeocode, 0, seq)));
        // The contact fields are added to the same form map as the address.
        params.putAll(EntregaDestinoActivity.getContato(view));

        String url;
        if (tipo == TIPO_ORIGEM) {
            url = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/OrigemEntrega";
            // The client id comes from the app preferences, falling back to 0 when no user id is
            // stored.
            params.put("ClienteID", String.valueOf(SharedPreferencesUtil.getAppSharedPreferences(activity).getLong("USUARIO_ID", 0)));
            // For the origin, the delivery must already carry the chosen vehicle group, or this
            // line has nothing to read.
            params.put("AgrupamentoVeiculoID", String.valueOf(objSolicitacaoEntrega.getObjAgrupamentoVeiculo().getAgrupamentoVeiculoID()));
        } else {
            url = AppConfig.Defaults.getServerUrlWebservices() + "Destino/Entrega";
            params.put("DestinoID", "0");
        }

        showProgressDialog(activity, "", getString(R.string.msg_entrega_endereco_salvar_processando), true);
        // The name "ENTREGA_ENDERECO_SALVAR" matches the one cancelled in onPause_onDestroy.
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, salvarVolleyCallback, TAG, "ENTREGA_ENDERECO_SALVAR");
    }

    @Override
    protected void onPause_onDestroy() {
        // The parent cleanup runs first, then the save request is dropped.
        super.onPause_onDestroy();
        VolleyController.getInstance(activity).cancelRequest(TAG, "ENTREGA_ENDERECO_SALVAR");
    }
}
