/*
 * Lets the user enter or edit one cargo item for a destination and posts it to the server.
 * onCreate reads the destination id, an optional existing item, the vehicle grouping and a list
 * position from the Intent. It then hides the fields the grouping does not ask for and requests
 * the category list. The category callback fills the picker and only after that copies an existing
 * item into the form. OK validates, POSTs to the Mercadoria endpoint and returns the position plus
 * the server's MercadoriaPesos to the caller with RESULT_OK; both requests carry tags so
 * onPause_onDestroy can cancel them.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.AgrupamentoVeiculo;
import br.com.wellaren.cluberlibrary.classe.CategoriaMercadoria;
import br.com.wellaren.cluberlibrary.classe.MercadoriaCategoria;
import br.com.wellaren.cluberlibrary.classe.MercadoriaPesos;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.KeyboardUtils;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.view.ClickToSelectEditText;
import br.com.wellaren.cluberlibrary.view.NumericEditText;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MercadoriaItemActivity extends BaseActivity {
    private static final String TAG = MercadoriaItemActivity.class.getSimpleName();

    public static final int REQUEST_VOLUME = 1001;
    /**
     * Key used twice: to read the caller's list position and to send that same position back in
     * the result Intent.
     */
    public static final String EXTRA_POSITION = "EXTRA_POSITION";

    private Activity activity;
    /**
     * Is -1 when the caller passed no position; it is echoed unchanged in the result so the caller
     * can match the reply to its row.
     */
    private int position;

    /**
     * Is 0 when the extra is missing; it is always sent as DestinoID.
     */
    private long destinoId;
    /**
     * Null means a new item; when set, its MercadoriaID goes into the POST and its values prefill
     * the form once categories load.
     */
    private MercadoriaCategoria objMercadoria;
    /**
     * Its three flags drive field visibility, focus order, validation and which values are parsed
     * on OK; prepararViews dereferences it, so the extra must be present.
     */
    private AgrupamentoVeiculo objAgrupamentoVeiculo;

    private TextInputLayout textInputDesc;
    private TextInputLayout textInputAltura;
    private TextInputLayout textInputComprimento;
    private TextInputLayout textInputLargura;
    private TextInputLayout textInputQtde;
    private TextInputLayout textInputPeso;
    private TextInputLayout textInputValor;
    private TextInputLayout textInputCategoria;
    private TextInputLayout textInputNf;

    private EditText editDesc;
    private EditText editAltura;
    private EditText editComprimento;
    private EditText editLargura;
    private EditText editQtde;
    private NumericEditText editPeso;
    private NumericEditText editValor;
    private ClickToSelectEditText<CategoriaMercadoria> editCategoria;
    private EditText editNf;

    private Button btnOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mercadoria_item);

        activity = this;
        position = getIntent().getIntExtra(EXTRA_POSITION, -1);
        destinoId = getIntent().getLongExtra("EXTRA_DESTINO_ID", 0L);
        objMercadoria = (MercadoriaCategoria) getIntent().getSerializableExtra(MercadoriaCategoria.EXTRA_KEY);
        objAgrupamentoVeiculo = (AgrupamentoVeiculo) getIntent().getSerializableExtra(AgrupamentoVeiculo.EXTRA_KEY);

        textInputDesc = (TextInputLayout) findViewById(R.id.mercadoria_item_textInput_desc);
        textInputAltura = (TextInputLayout) findViewById(R.id.mercadoria_item_textInput_altura);
        textInputComprimento = (TextInputLayout) findViewById(R.id.mercadoria_item_textInput_comprimento);
        textInputLargura = (TextInputLayout) findViewById(R.id.mercadoria_item_textInput_largura);
        textInputQtde = (TextInputLayout) findViewById(R.id.mercadoria_item_textInput_qtde);
        textInputPeso = (TextInputLayout) findViewById(R.id.mercadoria_item_textInput_peso);
        textInputValor = (TextInputLayout) findViewById(R.id.mercadoria_item_textInput_valor);
        textInputCategoria = (TextInputLayout) findViewById(R.id.mercadoria_item_textInput_categoria);
        textInputNf = (TextInputLayout) findViewById(R.id.mercadoria_item_textInput_nf);

        editDesc = (EditText) findViewById(R.id.mercadoria_item_edit_desc);
        editAltura = (EditText) findViewById(R.id.mercadoria_item_edit_altura);
        editComprimento = (EditText) findViewById(R.id.mercadoria_item_edit_comprimento);
        editLargura = (EditText) findViewById(R.id.mercadoria_item_edit_largura);
        editQtde = (EditText) findViewById(R.id.mercadoria_item_edit_qtde);
        editPeso = (NumericEditText) findViewById(R.id.mercadoria_item_edit_peso);
        editValor = (NumericEditText) findViewById(R.id.mercadoria_item_edit_valor);
        editCategoria = (ClickToSelectEditText<CategoriaMercadoria>) findViewById(R.id.mercadoria_item_edit_categoria);
        editNf = (EditText) findViewById(R.id.mercadoria_item_edit_nf);

        btnOk = (Button) findViewById(R.id.mercadoria_item_btn);

        btnOk.setOnClickListener(btnOkClickListener);

        // Views are configured before the request starts, so the form is already shaped when the
        // category callback fills or focuses it.
        prepararViews(objAgrupamentoVeiculo);
        listarCategorias();
    }

    /**
     * Hides the measurement, weight and fiscal-document inputs the grouping does not require and
     * chains keyboard focus past hidden ones. Example: measures off, weight on gives description
     * to weight; measures on, weight off gives description to height and length to quantity.
     */
    private void prepararViews(AgrupamentoVeiculo objAgrupamentoVeiculo) {
        // Dimensões
        textInputAltura.setVisibility(objAgrupamentoVeiculo.isInformaMedidas() ? View.VISIBLE : View.GONE);
        textInputComprimento.setVisibility(objAgrupamentoVeiculo.isInformaMedidas() ? View.VISIBLE : View.GONE);
        textInputLargura.setVisibility(objAgrupamentoVeiculo.isInformaMedidas() ? View.VISIBLE : View.GONE);

        // Peso
        textInputPeso.setVisibility(objAgrupamentoVeiculo.isInformaPeso() ? View.VISIBLE : View.GONE);

        // Documento fiscal
        textInputNf.setVisibility(objAgrupamentoVeiculo.isInformaDocumentoFiscal() ? View.VISIBLE : View.GONE);

        if (objAgrupamentoVeiculo.isInformaMedidas()) {
            editDesc.setNextFocusForwardId(R.id.mercadoria_item_edit_altura);
            editComprimento.setNextFocusForwardId(objAgrupamentoVeiculo.isInformaPeso() ? R.id.mercadoria_item_edit_peso : R.id.mercadoria_item_edit_qtde);
        } else {
            editDesc.setNextFocusForwardId(objAgrupamentoVeiculo.isInformaPeso() ? R.id.mercadoria_item_edit_peso : R.id.mercadoria_item_edit_qtde);
        }
    }

    /**
     * Called only from the category callback after setItems, so the category can be picked by its
     * stored ID among loaded items.
     */
    private void carregarDados(MercadoriaCategoria mercadoria) {
        editDesc.setText(mercadoria.getDescricao());
        editAltura.setText(String.valueOf(mercadoria.getAltura()));
        editComprimento.setText(String.valueOf(mercadoria.getComprimento()));
        editLargura.setText(String.valueOf(mercadoria.getLargura()));
        editQtde.setText(String.valueOf(mercadoria.getQuantidade()));
        editPeso.setNumericValue(mercadoria.getPeso());
        editCategoria.setSelectedItem(mercadoria.getCategoriaMercadoriaID());
        editValor.setNumericValue(mercadoria.getValor());
        editNf.setText(mercadoria.getDocumentoFiscal());
    }

    /**
     * Clears old errors, then checks every required field for empty text; the measurement, weight
     * and fiscal fields are required only when the grouping's matching flag is set. A failing
     * field gets a blank error (" ") that marks the input without text, and one Toast sums up all
     * failures. Returns true only when every check passes; it checks emptiness only, not number
     * format.
     */
    private boolean validar() {
        limparErros();

        final String msgs = getString(R.string.mercadoria_item_vazio);

        String desc = editDesc.getText().toString().trim();
        String altura = editAltura.getText().toString().trim();
        String comprimento = editComprimento.getText().toString().trim();
        String largura = editLargura.getText().toString().trim();
        String qtde = editQtde.getText().toString().trim();
        String valorStr = editValor.getText().toString();
        String peso = editPeso.getText().toString().trim();
        String nf = editNf.getText().toString().trim();

        CategoriaMercadoria objCategoria = editCategoria.getSelectedItem();

        boolean valido = true;

        if (desc.isEmpty()) {
            textInputDesc.setError(" ");
            valido = false;
        }

        if (objCategoria == null) {
            textInputCategoria.setError(" ");
            valido = false;
        }

        if (qtde.isEmpty()) {
            textInputQtde.setError(" ");
            valido = false;
        }

        if (valorStr.isEmpty()) {
            textInputValor.setError(" ");
            valido = false;
        }

        if (objAgrupamentoVeiculo.isInformaMedidas()) {
            if (altura.isEmpty()) {
                textInputAltura.setError(" ");
                valido = false;
            }

            if (comprimento.isEmpty()) {
                textInputComprimento.setError(" ");
                valido = false;
            }

            if (largura.isEmpty()) {
                textInputLargura.setError(" ");
                valido = false;
            }
        }

        if (objAgrupamentoVeiculo.isInformaPeso()) {
            if (peso.isEmpty()) {
                textInputPeso.setError(" ");
                valido = false;
            }
        }

        if (objAgrupamentoVeiculo.isInformaDocumentoFiscal()) {
            if (nf.isEmpty()) {
                textInputNf.setError(" ");
                valido = false;
            }
        }

        if (!valido) {
            Toast.makeText(activity, msgs, Toast.LENGTH_LONG).show();
        }

        return valido;
    }

    /**
     * Turning error display off removes the previous marks, so each validation run shows only the
     * current failures.
     */
    private void limparErros() {
        textInputDesc.setErrorEnabled(false);
        textInputAltura.setErrorEnabled(false);
        textInputComprimento.setErrorEnabled(false);
        textInputLargura.setErrorEnabled(false);
        textInputQtde.setErrorEnabled(false);
        textInputPeso.setErrorEnabled(false);
        textInputValor.setErrorEnabled(false);
        textInputCategoria.setErrorEnabled(false);
        textInputNf.setErrorEnabled(false);
    }

    /**
     * CALLBACKS
     **/

    private View.OnClickListener btnOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Everything below runs only after validar passed, which ensures a category is
            // selected and required texts are non-empty.
            boolean hasValido = validar();

            if (hasValido) {
                KeyboardUtils.hideKeyboard(activity);

                String desc = editDesc.getText().toString().trim();
                long categoriaID = editCategoria.getSelectedItem().getId();
                int qtde = Integer.parseInt(editQtde.getText().toString().trim());
                double valor = editValor.getNumericValue(0.0);

                // Values for hidden inputs are not read: measurements and weight are sent as 0 and
                // the fiscal document as null.
                int altura = 0, comprimento = 0, largura = 0;
                if (objAgrupamentoVeiculo.isInformaMedidas()) {
                    altura = Integer.parseInt(editAltura.getText().toString().trim());
                    comprimento = Integer.parseInt(editComprimento.getText().toString().trim());
                    largura = Integer.parseInt(editLargura.getText().toString().trim());
                }

                double peso = objAgrupamentoVeiculo.isInformaPeso() ? editPeso.getNumericValue() : 0;

                // Fiscal document text is trimmed and upper-cased before sending.
                String nf = objAgrupamentoVeiculo.isInformaDocumentoFiscal() ? editNf.getText().toString().trim().toUpperCase() : null;

                String url = AppConfig.Defaults.getServerUrlWebservices() + "Mercadoria/";
                Map<String, String> params = new HashMap<>();
                // New and edited items use the same endpoint; the only difference in the request
                // is whether MercadoriaID is included.
                if (objMercadoria != null) {
                    params.put("MercadoriaID", String.valueOf(objMercadoria.getMercadoriaID()));
                }
                params.put("DestinoID", String.valueOf(destinoId));
                params.put("CategoriaMercadoriaID", String.valueOf(categoriaID));
                params.put("Descricao", desc);
                params.put("Altura", String.valueOf(altura));
                params.put("Comprimento", String.valueOf(comprimento));
                params.put("Largura", String.valueOf(largura));
                params.put("Quantidade", String.valueOf(qtde));
                params.put("Peso", String.valueOf(peso));
                params.put("Valor", String.valueOf(valor));
                params.put("DocumentoFiscal", nf);

                // The progress dialog is dismissed in both the success and error paths of
                // inserirMercadoriaVolleyCallback.
                showProgressDialog(activity, "", getString(R.string.msg_mercadoria_item_ins_processando), true);
                VolleyController.getInstance(activity).makeRequest(
                        Request.Method.POST, url, params,
                        inserirMercadoriaVolleyCallback,
                        TAG, "MERCADORIA_INSERIR");
            }
        }
    };

    /**
     * Handles the category list reply: fills the picker, then either prefills an existing item or
     * focuses the description for a new one.
     */
    private VolleyCallback categoriasVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            dismissProgressDialog();

            JSONArray categoriasJson = result.getJSONArray("CategoriaMercadoria");
            // A TypeToken keeps the generic element type so Gson builds CategoriaMercadoria
            // objects instead of untyped maps.
            Type listType = new TypeToken<ArrayList<CategoriaMercadoria>>() {}.getType();
            List<CategoriaMercadoria> categorias = new Gson().fromJson(categoriasJson.toString(), listType);
            editCategoria.setItems(categorias);

            // Prefill must follow setItems; a new item instead gets focus on the description with
            // the keyboard shown.
            if (objMercadoria != null) {
                carregarDados(objMercadoria);
            } else {
                editDesc.requestFocus();
                KeyboardUtils.showKeyboard(activity);
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "categoriasVolleyCallback: onError: " + error);
            dismissProgressDialog();
            showErrorToast(activity, error, getString(R.string.msg_mercadorias_categoria_erro_default));
        }
    };

    /**
     * On success the server returns the resulting MercadoriaPesos, which is handed back to the
     * calling screen.
     */
    private VolleyCallback inserirMercadoriaVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            dismissProgressDialog();

            // The value is read as a string holding JSON and parsed by Gson into MercadoriaPesos.
            String mercadoriaPesosJson = result.getString("MercadoriaPesos");
            MercadoriaPesos mercadoriaPesos = new Gson().fromJson(mercadoriaPesosJson, MercadoriaPesos.class);

            Intent intent = new Intent();
            intent.putExtra(EXTRA_POSITION, position);
            intent.putExtra(MercadoriaPesos.EXTRA_KEY, mercadoriaPesos);
            // The result must be set before finish so the caller receives RESULT_OK with the
            // position and weights.
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "inserirMercadoriaVolleyCallback: onError: " + error);
            dismissProgressDialog();
            // Prefers the server's message and falls back to the local default text.
            String msgDefault = error.getMessageOrDefault(getString(R.string.msg_mercadoria_item_ins_erro_default));
            AppUtil.showAlertDialogOK(activity, msgDefault);
        }
    };

    /**
     * Cancels both tagged requests so their callbacks do not touch this screen after it pauses or
     * is destroyed.
     */
    @Override
    protected void onPause_onDestroy() {
        VolleyController.getInstance(activity).cancelRequest(
                TAG,
                "CATEGORIA_MERCADORIA_LISTAR",
                "MERCADORIA_INSERIR");
    }

    /**
     * Shows a progress dialog and GETs the categories with no parameters; categoriasVolleyCallback
     * dismisses the dialog.
     */
    private void listarCategorias() {
        showProgressDialog(activity, "", getString(R.string.msg_mercadorias_categoria_processando), true);

        String url = AppConfig.Defaults.getServerUrlWebservices() + "CategoriaMercadoria";
        Map<String, String> params = new HashMap<>();
        VolleyController.getInstance(activity).makeRequest(
                Request.Method.GET, url, params,
                categoriasVolleyCallback,
                TAG, "CATEGORIA_MERCADORIA_LISTAR");
    }
}
