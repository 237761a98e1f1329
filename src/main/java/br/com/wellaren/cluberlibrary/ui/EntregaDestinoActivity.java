/*
 * Edits one destination of a delivery draft, kept in objDestinoMercadoria and handed back through
 * devolver after each server change. Goods are edited in MercadoriaItemActivity. When that returns
 * RESULT_OK, the destination is read again and exibirMercadorias swaps in the fresh copy. Save
 * posts the contact fields and closes with the server's copy. Delete asks for confirmation, posts
 * the deletion and closes with null. devolver sets the result without closing, so backing out
 * after a goods change still hands the refreshed destination back. The state survives recreation,
 * and the three tagged requests are cancelled in onPause_onDestroy.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.MercadoriaDetalheAdapter;
import br.com.wellaren.cluberlibrary.classe.AgrupamentoVeiculo;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.classe.MercadoriaCategoria;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoEntrega;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.MaskUtil;

import com.android.volley.Request;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A destination of the delivery being put together: its address, its note and contact (saved with
 * Save) and, when the vehicle group asks for them, its goods, added and edited in
 * MercadoriaItemActivity and kept on the server at once. Delete takes the destination and its
 * goods out of the draft.<br>
 * Extras: EXTRA_INDEX_DESTINO (int), DestinoMercadoria.EXTRA_KEY, SolicitacaoEntrega.EXTRA_KEY.<br>
 * Result: RESULT_OK with EXTRA_INDEX_DESTINO and the destination as it now is under
 * DestinoMercadoria.EXTRA_KEY (null once deleted).
 */
public class EntregaDestinoActivity extends BaseActivity {

    private static final String TAG = EntregaDestinoActivity.class.getSimpleName();

    /**
     * Matched in onActivityResult to tell MercadoriaItemActivity's answer apart.
     */
    private static final int REQUEST_MERCADORIA = 1001;

    private Activity activity;
    /**
     * This destination's position in the caller's list, echoed back so the caller replaces the
     * right entry; -1 if the extra is missing.
     */
    private int indexDestino;
    /**
     * Current copy of the destination and its goods. Each server response replaces it, and it is
     * saved across recreation.
     */
    private DestinoMercadoria objDestinoMercadoria;
    /**
     * Its isInformaProdutos decides whether the goods section is shown; its isProdutoUnico decides
     * whether more goods can be added.
     */
    private AgrupamentoVeiculo objAgrupamentoVeiculo;

    private View layoutContato;
    private Button btnMercadoriaIns;
    private MercadoriaDetalheAdapter adapter;

    private View.OnClickListener btnMercadoriaInsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null item at position -1 asks MercadoriaItemActivity for a new one.
            abrirMercadoria(null, -1);
        }
    };

    private View.OnClickListener btnSalvarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the note, the contact and the id are sent; the goods are already on the server.
            Map<String, String> params = getContato(layoutContato);
            params.put("DestinoID", String.valueOf(objDestinoMercadoria.getObjDestino().getDestinoID()));
            showProgressDialog(activity, "", getString(R.string.msg_entrega_endereco_salvar_processando), true);
            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, AppConfig.Defaults.getServerUrlWebservices() + "Destino/Entrega",
                    params, salvarVolleyCallback, TAG, "DESTINO_SALVAR");
        }
    };

    private View.OnClickListener btnExcluirClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Asks for confirmation first because deleting is a server call that also closes the
            // screen.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_entrega_destino_excluir)
                    .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            excluir();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, null)
                    .show();
        }
    };

    private RecyclerViewListenerHack.OnClickListener mercadoriaClickListener = new RecyclerViewListenerHack.OnClickListener<MercadoriaCategoria>() {
        @Override
        public void onClickListener(View view, int position, MercadoriaCategoria obj) {
            // The tapped item and its position go to MercadoriaItemActivity for editing.
            abrirMercadoria(obj, position);
        }
    };

    private VolleyCallback destinoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();
            // exibirMercadorias replaces objDestinoMercadoria, so devolver on the next line
            // returns the fresh copy; the screen stays open.
            exibirMercadorias(new Gson().fromJson(jsonObject.getString("DestinoMercadoria"), DestinoMercadoria.class));
            devolver(objDestinoMercadoria);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "destinoVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();
            showErrorToast(activity, errorMessage, getString(R.string.msg_entrega_destino_erro_default));
        }
    };

    private VolleyCallback salvarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();
            // The server's copy goes straight to the caller; it is not shown, since the screen
            // closes.
            devolver(new Gson().fromJson(jsonObject.getString("DestinoMercadoria"), DestinoMercadoria.class));
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "salvarVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();
            showErrorToast(activity, errorMessage, getString(R.string.msg_entrega_endereco_salvar_erro_default));
        }
    };

    private VolleyCallback excluirVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();
            // A null destination with the index tells the caller which entry was deleted.
            devolver(null);
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "excluirVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();
            showErrorToast(activity, errorMessage, getString(R.string.msg_entrega_destino_erro_default));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrega_destino);
        setDisplayHomeAsUpEnabled(true, true);

        activity = this;
        indexDestino = getIntent().getIntExtra("EXTRA_INDEX_DESTINO", -1);
        objDestinoMercadoria = (DestinoMercadoria) getIntent().getSerializableExtra(DestinoMercadoria.EXTRA_KEY);
        // The SolicitacaoEntrega extra is required, since getObjAgrupamentoVeiculo is called on it
        // directly. Only its vehicle group is kept.
        objAgrupamentoVeiculo = ((SolicitacaoEntrega) getIntent().getSerializableExtra(SolicitacaoEntrega.EXTRA_KEY)).getObjAgrupamentoVeiculo();
        // The saved copy wins over the intent's, since it may hold goods changed after the screen
        // opened.
        if (savedInstanceState != null) {
            objDestinoMercadoria = (DestinoMercadoria) savedInstanceState.getSerializable(DestinoMercadoria.EXTRA_KEY);
        }

        layoutContato = findViewById(R.id.entrega_destino_layout_contato);
        btnMercadoriaIns = findViewById(R.id.entrega_destino_btn_mercadoria_ins);
        RecyclerView recyclerView = findViewById(R.id.entrega_destino_recyclerView);

        btnMercadoriaIns.setOnClickListener(btnMercadoriaInsClickListener);
        findViewById(R.id.entrega_destino_btn_salvar).setOnClickListener(btnSalvarClickListener);
        findViewById(R.id.entrega_destino_btn_excluir).setOnClickListener(btnExcluirClickListener);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        // The adapter starts with the current list; exibirMercadorias below sets it again and
        // decides whether the add button shows.
        adapter = new MercadoriaDetalheAdapter(activity, objDestinoMercadoria.getLstMercadoria(), mercadoriaClickListener, null);
        recyclerView.setAdapter(adapter);

        Destino objDestino = objDestinoMercadoria.getObjDestino();
        ((TextView) findViewById(R.id.entrega_destino_text_endereco)).setText(objDestino.getDestinoEndereco());
        EditText editCelular = layoutContato.findViewById(R.id.entrega_contato_edit_celular);
        // The watcher is added before the saved phone is set below, so that text goes through the
        // mask too.
        editCelular.addTextChangedListener(MaskUtil.insert(MaskUtil.MaskType.TEL, editCelular));
        // After recreation the EditTexts keep what the user typed, so they are not filled again.
        if (savedInstanceState == null) {
            ((EditText) layoutContato.findViewById(R.id.entrega_contato_edit_obs)).setText(objDestino.getObservacao());
            ((EditText) layoutContato.findViewById(R.id.entrega_contato_edit_nome)).setText(objDestino.getNomeContato());
            ((EditText) layoutContato.findViewById(R.id.entrega_contato_edit_email)).setText(objDestino.getEmailContato());
            editCelular.setText(objDestino.getCelularContato());
        }

        // When the group does not take products the whole goods section is hidden, though the list
        // is still filled.
        findViewById(R.id.entrega_destino_layout_mercadorias).setVisibility(objAgrupamentoVeiculo.isInformaProdutos() ? View.VISIBLE : View.GONE);
        exibirMercadorias(objDestinoMercadoria);
    }

    /**
     * The note and contact typed in the contact form, as the server takes them.
     */
    static Map<String, String> getContato(View layoutContato) {
        // Keys are the server's field names. Text fields are trimmed, and the phone goes with its
        // mask removed by MaskUtil.unmask.
        Map<String, String> params = new HashMap<>();
        params.put("Observacao", ((EditText) layoutContato.findViewById(R.id.entrega_contato_edit_obs)).getText().toString().trim());
        params.put("NomeContato", ((EditText) layoutContato.findViewById(R.id.entrega_contato_edit_nome)).getText().toString().trim());
        params.put("EmailContato", ((EditText) layoutContato.findViewById(R.id.entrega_contato_edit_email)).getText().toString().trim());
        params.put("CelularContato", MaskUtil.unmask(((EditText) layoutContato.findViewById(R.id.entrega_contato_edit_celular)).getText().toString()));
        return params;
    }

    /**
     * A group that takes a single product offers no second one.
     */
    private void exibirMercadorias(DestinoMercadoria destinoMercadoria) {
        objDestinoMercadoria = destinoMercadoria;
        adapter.setList(objDestinoMercadoria.getLstMercadoria());
        // With isProdutoUnico and one item the add button hides. With no items, or for a group
        // without isProdutoUnico, it stays visible.
        btnMercadoriaIns.setVisibility(objAgrupamentoVeiculo.isProdutoUnico() && adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    private void abrirMercadoria(MercadoriaCategoria objMercadoria, int position) {
        Intent intent = new Intent(activity, MercadoriaItemActivity.class);
        intent.putExtra(MercadoriaItemActivity.EXTRA_POSITION, position);
        // The destination id lets MercadoriaItemActivity save the item on the server under this
        // destination.
        intent.putExtra("EXTRA_DESTINO_ID", objDestinoMercadoria.getObjDestino().getDestinoID());
        intent.putExtra(MercadoriaCategoria.EXTRA_KEY, objMercadoria);
        intent.putExtra(AgrupamentoVeiculo.EXTRA_KEY, objAgrupamentoVeiculo);
        startActivityForResult(intent, REQUEST_MERCADORIA);
    }

    /**
     * The goods were saved: the destination is read again with them.
     */
    private void consultarDestino() {
        showProgressDialog(activity, "", getString(R.string.msg_entrega_destino_processando), true);
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Destino/Mercadoria";
        Map<String, String> params = new HashMap<>();
        // This endpoint takes the id under the lowercase key "destinoID".
        params.put("destinoID", String.valueOf(objDestinoMercadoria.getObjDestino().getDestinoID()));
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, destinoVolleyCallback, TAG, "DESTINO_CONSULTAR");
    }

    private void excluir() {
        showProgressDialog(activity, "", getString(R.string.msg_entrega_destino_processando), true);
        // The id goes in the query string, and the form body is empty.
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Destino/Excluir?destinoID=" + objDestinoMercadoria.getObjDestino().getDestinoID();
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, new HashMap<String, String>(), excluirVolleyCallback, TAG, "DESTINO_EXCLUIR");
    }

    /**
     * The caller gets the destination as it is now, also when the user goes back.
     */
    private void devolver(DestinoMercadoria destinoMercadoria) {
        // Only sets the result and does not close; each call overrides the result set before.
        Intent it = new Intent();
        it.putExtra("EXTRA_INDEX_DESTINO", indexDestino);
        it.putExtra(DestinoMercadoria.EXTRA_KEY, destinoMercadoria);
        setResult(RESULT_OK, it);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK reloads the destination from the server; a cancelled edit keeps the list
        // as it is.
        if (requestCode == REQUEST_MERCADORIA && resultCode == RESULT_OK) {
            consultarDestino();
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels whichever of the read, save or delete requests is still pending.
        VolleyController.getInstance(activity).cancelRequest(TAG, "DESTINO_CONSULTAR", "DESTINO_SALVAR", "DESTINO_EXCLUIR");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the latest server copy, which onCreate reads back in place of the intent's.
        outState.putSerializable(DestinoMercadoria.EXTRA_KEY, objDestinoMercadoria);
        super.onSaveInstanceState(outState);
    }
}
