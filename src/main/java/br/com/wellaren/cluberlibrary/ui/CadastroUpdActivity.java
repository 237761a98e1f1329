/*
 * Lets the signed-in client edit their profile, address and photo against a web service, with data
 * loaded by a chain of requests that each start the next: carregarDados calls listarGeneros, its
 * callback calls listarEstados, that callback calls consultarUsuario, and the client callback
 * fills the form and calls listarCidades when a state is set. One progress dialog stays open
 * across the chain and is dismissed by whichever step ends it. Saving runs validar and then a PUT
 * whose reply is written to the shared preferences. Photo changes go through the camera or the
 * cropper, optionally a face check, then an upload. The CEP watcher is detached while code fills
 * the form, so a CEP lookup only runs on user typing.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cidade;
import br.com.wellaren.cluberlibrary.classe.Cliente;
import br.com.wellaren.cluberlibrary.classe.Endereco;
import br.com.wellaren.cluberlibrary.classe.Estado;
import br.com.wellaren.cluberlibrary.classe.GeneroUsuario;
import br.com.wellaren.cluberlibrary.interfaces.TextFinishCallback;
import br.com.wellaren.cluberlibrary.location.CepWebApi;
import br.com.wellaren.cluberlibrary.location.CepWebApiRequest;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.service.LogAppService;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.CpfCnpjMask;
import br.com.wellaren.cluberlibrary.util.FotoUtil;
import br.com.wellaren.cluberlibrary.util.JsonUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.MaskUtil;
import br.com.wellaren.cluberlibrary.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.util.ValidationUtil;
import br.com.wellaren.cluberlibrary.view.ClickToSelectEditText;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.canhub.cropper.CropImage;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * Uses BaseActivity for the progress dialog, the error view with retry, and the onPause_onDestroy
 * hook, which this class overrides to cancel its tagged requests.
 */
public class CadastroUpdActivity extends BaseActivity {
    private static final String TAG = "CadastroUpdActivity";
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_IMAGE_URI = "STATE_IMAGE_URI";
    private static final String STATE_ENDERECO_ID = "STATE_ENDERECO_ID";

    /**
     * Set to this in onCreate and used as the context by every callback; cepWebApiCallback checks
     * it for null before touching any view.
     */
    private Activity activity;

    private SharedPreferences sharedPreferences;
    /**
     * Read from the "USUARIO_ID" preference with default 0 and used in the client, address and
     * photo URLs.
     */
    private long usuarioId;
    /**
     * Stays null until a loaded client has an address, and is then sent as EnderecoID on save; it
     * is kept across recreation through the saved state.
     */
    private Long enderecoId;
    /**
     * When true, photos are captured with the camera and must pass faceCheck before upload;
     * otherwise the cropper picks the source and the upload is direct.
     */
    private boolean flagExigeSelfie;
    /**
     * Chooses between the CPF-only and CPF-or-CNPJ empty message in validar and, in
     * editDocumentoSetText, forces the CNPJ-capable mask.
     */
    private boolean permiteCNPJ = true;

    private ImageView imgPerfil;
    private ImageView imgPerfilEdit;
    private TextView textPerfilNome;
    private TextView textPerfilEmail;
    private TextInputLayout textInputNome;
    private TextInputLayout textInputCelular;
    private TextInputLayout textInputEmail;
    private TextInputLayout textInputDocumento;
    private TextInputLayout textInputGenero;
    private TextInputLayout textInputLogradouro;
    private TextInputLayout textInputNumero;
    private TextInputLayout textInputBairro;
    private TextInputLayout textInputCep;
    private TextInputLayout textInputCidade;
    private TextInputLayout textInputEstado;
    private EditText editNome;
    private EditText editEmail;
    private EditText editDocumento;
    private EditText editCelular;
    private ClickToSelectEditText<GeneroUsuario> editGenero;
    private EditText editLogradouro;
    private EditText editNumero;
    private EditText editComplemento;
    private EditText editBairro;
    private EditText editCep;
    /**
     * Created only in prepararViewsPais for Brazil with AppConfig.Defaults.PAIS equal to 0; when
     * it stays null, the add and remove helpers do nothing and no CEP lookup ever runs.
     */
    private TextWatcher cepTextWatcher;
    private ClickToSelectEditText<Cidade> editCidade;
    private ClickToSelectEditText<Estado> editEstado;
    private Button btnCadastro;
    private View viewSeparador;

    private ScrollView layoutScroll;

    // Imagem
    private Uri imageUri;
    /**
     * Holds the picture shown before a new crop, so a failed face check or upload can put it back.
     */
    private Drawable oldImage;
    /**
     * Tells the camera result apart from the cropper's request code in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 1;

    /**
     * Country string from the "PAIS" preference, possibly null; AppUtil.isBrasil on it picks the
     * masks, the document hint, the messages and the validation rules.
     */
    private String strPais;

    /**
     * Photo selection starts only when PermissionUtil.validateCameraAndImageCropper returns true;
     * after a permission request, onRequestPermissionsResult calls selectImagem again once access
     * is granted.
     */
    private View.OnClickListener imgPerfilClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (PermissionUtil.validateCameraAndImageCropper(activity)) {
                selectImagem();
            }
        }
    };

    /**
     * On a valid form, collects all fields and sends one PUT holding the client data plus the
     * address as a nested JSON string; the reply is handled by cadastroUpdVolleyCallback.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validar()) {
                String msg = getString(R.string.msg_cadastro_upd_processando);
                showProgressDialog(activity, "", msg, true);

                String nome = editNome.getText().toString().trim();
                String email = editEmail.getText().toString().trim();
                // Masked fields go through MaskUtil.unmask before sending, while validar checks
                // the document in its masked, trimmed form.
                String cpfCnpj = MaskUtil.unmask(editDocumento.getText().toString());
                String celular = MaskUtil.unmask(editCelular.getText().toString());
                // A null selection is sent as a nullable value. When
                // AppConfig.Defaults.GENERO_ID_FIXO is above 0, that fixed ID replaces the
                // selection, and prepararViews hides the gender field in that case.
                Long generoUsuarioID = (editGenero.getSelectedItem() == null ? null : editGenero.getSelectedItem().getId());


                // WorkAround especial
                Long generoUsuarioIDReal = (AppConfig.Defaults.GENERO_ID_FIXO > 0 ? Long.valueOf(AppConfig.Defaults.GENERO_ID_FIXO) : generoUsuarioID);


                String logradouro = editLogradouro.getText().toString().trim();
                String numero = editNumero.getText().toString().trim();
                String complemento = editComplemento.getText().toString().trim();
                String bairro = editBairro.getText().toString().trim();
                String cep = MaskUtil.unmask(editCep.getText().toString());
                Long cidadeID = (editCidade.getSelectedItem() == null ? null : editCidade.getSelectedItem().getId());
                Long estadoID = (editEstado.getSelectedItem() == null ? null : editEstado.getSelectedItem().getId());

                // A JSONException is only printed, so the request still goes out with whatever
                // fields were put before the failure.
                JSONObject endereco = new JSONObject();
                try {
                    endereco.put("ClienteID", String.valueOf(usuarioId));
                    // Null IDs are passed through JsonUtil.getObjectFromNullable so a client
                    // without an address, city or state can still be serialized.
                    endereco.put("EnderecoID", JsonUtil.getObjectFromNullable(enderecoId));
                    endereco.put("Logradouro", logradouro);
                    endereco.put("Numero", numero);
                    endereco.put("Complemento", complemento);
                    endereco.put("Bairro", bairro);
                    endereco.put("CEP", cep);
                    endereco.put("CidadeID", JsonUtil.getObjectFromNullable(cidadeID));
                    endereco.put("EstadoID", JsonUtil.getObjectFromNullable(estadoID));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Reads the same "USUARIO_ID" preference as onCreate rather than the usuarioId
                // field; both feed the URL id and ClienteID.
                long usuarioID = sharedPreferences.getLong("USUARIO_ID", 0L);

                // Tagged "USUARIO_ALTERAR" so onPause_onDestroy can cancel the save while it is
                // still pending.
                String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/PutClienteEndereco?id=" + usuarioID;
                Map<String, String> params = new HashMap<>();
                params.put("ClienteID", String.valueOf(usuarioID));
                params.put("ClienteNome", nome);
                params.put("Email", email);
                params.put("CPFouCNPJ", cpfCnpj);
                params.put("Celular", celular);
                params.put("GeneroUsuarioID", JsonUtil.getStringFromNullable(generoUsuarioIDReal));
                params.put("Endereco", endereco.toString());
                VolleyController.getInstance(activity).makeRequest(Request.Method.PUT, url, params, cadastroUpdVolleyCallback, TAG, "USUARIO_ALTERAR");
            }
        }
    };

    /**
     * Run by the CEP mask watcher built in prepararViewsPais. It clears old field errors, shows a
     * cancelable progress dialog, and looks up the unmasked CEP; cepWebApiCallback fills the
     * address from the result.
     */
    private TextFinishCallback cepWatcherCallback = new TextFinishCallback() {
        @Override
        public void onFinish(EditText noUse) {
            limparErros();

            String msg = getString(R.string.msg_cadastro_upd_cep);
            showProgressDialog(activity, "", msg, true, true, null);

            CepWebApiRequest.getInstance(activity).requestEndereco(TAG, MaskUtil.unmask(editCep.getText().toString()), cepWebApiCallback, null);
        }
    };

    /**
     * A new state makes the previous city list invalid, so it is emptied first; the new list is
     * then loaded with no city ID or name to preselect.
     */
    private ClickToSelectEditText.OnItemSelectedListener<Estado> estadoItemSelectedListener = new ClickToSelectEditText.OnItemSelectedListener<Estado>() {
        @Override
        public void onItemSelectedListener(Estado item, int selectedIndex) {
            editCidade.setItems(null);
            editCidade.setSelectedItem(null);

            if(item != null) {
                listarCidades(item.getEstadoID(), 0, null);
            }
        }
    };

    /**
     * Stores the saved client's name, email, phone, phone flag and rating in the preferences, then
     * picks one follow-up: phone validation, email validation, or closing with a success toast.
     */
    private VolleyCallback cadastroUpdVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            dismissProgressDialog();

            Cliente cliente = new Gson().fromJson(result.getString("Cliente"), Cliente.class);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("NOME", cliente.getClienteNome());
            editor.putString("EMAIL", cliente.getEmail());
            editor.putString("TELEFONE", cliente.getCelular());
            editor.putBoolean("TELEFONE_VALIDO", cliente.isTelefoneValido());
            editor.putFloat("NOTA_MEDIA", (float)cliente.getNotaMedia());
            // commit writes synchronously, so the validation screens started below already read
            // the updated values.
            editor.commit();

            // The phone flag is checked first, so an invalid email is only handled once the phone
            // is valid; for example, a reply with both flags false opens only ValidarActivity.
            if(!cliente.isTelefoneValido()) {
                new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_usuario_alterou_telefone)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(activity, ValidarActivity.class);
                            // NEW_TASK with CLEAR_TASK makes the validation screen the only
                            // activity in the task, so back does not return to this form.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        }
                    }).show();
            }
            else if(!cliente.isEmailValido()) {
                // EMAIL_VALIDO is written only in this branch, reusing the editor after its first
                // commit.
                editor.putBoolean("EMAIL_VALIDO", false);
                editor.commit();

                new AlertDialog.Builder(activity)
                        .setMessage(R.string.msg_usuario_alterou_email)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(activity, ValidarEmailActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            }
                        }).show();
            }
            else {
                Toast.makeText(getApplicationContext(), R.string.msg_cadastro_upd_ok, Toast.LENGTH_LONG).show();
                // Broadcasts that the user data changed before finishing, so screens listening for
                // the action can refresh from the preferences.
                atualizarNavigationMenu();

                finish();
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "cadastroUpdVolleyCallback: onError: " + error);
            dismissProgressDialog();
            showErrorToast(getApplicationContext(), error, getString(R.string.msg_cadastro_upd_erro_default));
        }
    };

    /**
     * First step of the load chain: fills the gender choices and then requests the states; the
     * progress dialog opened by carregarDados stays up.
     */
    private VolleyCallback generosVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            Type listType = new TypeToken<ArrayList<GeneroUsuario>>(){}.getType();
            List<GeneroUsuario> generos = new Gson().fromJson(result.getJSONArray("GeneroUsuario").toString(), listType);
            editGenero.setItems(generos);

            // States are requested only after genders succeed, so a failure at any step stops the
            // chain there.
            listarEstados();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "generosVolleyCallback: onError: " + error);
            dismissProgressDialog();
            // Any load failure shows the full error view, and retry restarts the chain from
            // carregarDados.
            showErrorView(error, getString(R.string.msg_cadastro_upd_itens_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    /**
     * Second step: the state list must be set before consultarUsuario, so the client's state ID
     * can be matched to an item when the form is filled.
     */
    private VolleyCallback estadosVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            Type listType = new TypeToken<ArrayList<Estado>>(){}.getType();
            List<Estado> estados = new Gson().fromJson(result.getJSONArray("Estado").toString(), listType);
            editEstado.setItems(estados);

            // The dialog remains open; usuarioVolleyCallback or the cities callback dismisses it.
            consultarUsuario();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "estadosVolleyCallback: onError: " + error);
            dismissProgressDialog();
            showErrorView(error, getString(R.string.msg_cadastro_upd_itens_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    /**
     * Receives the cidadeID and cidadeDesc extras given to listarCidades and uses them to
     * preselect a city once the list arrives.
     */
    private VolleyCallbackParams cidadesVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject result, Map<String, Object> params) throws JSONException {
            dismissProgressDialog();

            Type listType = new TypeToken<ArrayList<Cidade>>(){}.getType();
            List<Cidade> cidades = new Gson().fromJson(result.getJSONArray("Cidade").toString(), listType);
            editCidade.setItems(cidades);

            // listarCidades always puts a long, so the unboxing cast holds; 0 means no city ID is
            // known.
            long cidadeID = (long)params.get("cidadeID");
            String cidadeDesc = (String)params.get("cidadeDesc");

            // A positive ID, as when loading a saved address, selects by ID. After a CEP lookup
            // the ID is 0 and the name is set, so the first city whose name matches under
            // AppUtil.equalsIgnoreCaseAndSpecial is selected; if none match, no city is selected.
            if(cidadeID > 0) {
                editCidade.setSelectedItem(cidadeID);
            }
            else if(!TextUtils.isEmpty(cidadeDesc)) {
                for(Cidade cidade : editCidade.getItems()) {
                    if(cidade != null && AppUtil.equalsIgnoreCaseAndSpecial(cidade.getCidadeDesc(), cidadeDesc)) {
                        editCidade.setSelectedItem(cidade);
                        break;
                    }
                }
            }
        }
        @Override
        public void onError(ErrorMessage error, Map<String, Object> params) {
            LogUtil.d(TAG, "cidadesVolleyCallback: onError: " + error);
            dismissProgressDialog();

            // A positive city ID means the call came from the initial load, so the error is passed
            // to estadosVolleyCallback.onError for the full error view with retry; a state change
            // or CEP lookup gets only a toast and keeps the form usable.
            long cidadeID = (long)params.get("cidadeID");
            if(cidadeID > 0) {
                estadosVolleyCallback.onError(error);
            }
            else {
                showErrorToast(activity, error, getString(R.string.msg_cadastro_upd_cidade_erro_default));
            }
        }
    };

    /**
     * Third step: fills the header and form from the client, then hands off to listarCidades when
     * a state is selected.
     */
    private VolleyCallback usuarioVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            Cliente cliente = new Gson().fromJson(result.getString("Cliente"), Cliente.class);

            // The photo is loaded only when the client has one; otherwise imgPerfil keeps its
            // layout image.
            if(!TextUtils.isEmpty(cliente.getFoto())) {
                Glide
                    .with(activity)
                    .load(cliente.getFoto())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgPerfil);
            }

            textPerfilNome.setText(cliente.getClienteNome());
            textPerfilEmail.setText(cliente.getEmail());

            editNome.setText(cliente.getClienteNome());
            editEmail.setText(cliente.getEmail());
            editDocumentoSetText(cliente.getCPFouCNPJ());
            // The phone mask is applied only for Brazil, matching the watcher added in
            // prepararViewsPais.
            editCelular.setText(AppUtil.isBrasil(strPais) ? MaskUtil.mask(MaskUtil.MaskType.TEL, cliente.getCelular()) : cliente.getCelular());
            editGenero.setSelectedItem(cliente.getGeneroUsuarioID());

            // Detached so that setting the CEP text below does not start a lookup, which would
            // clear the address just loaded; it is attached again at the end of this method.
            editCepRemoveTextChangedListener();
            Endereco endereco = cliente.getEndereco();

            if (endereco != null) {
                enderecoId = endereco.getEnderecoID();
                editLogradouro.setText(endereco.getLogradouro());
                editNumero.setText(endereco.getNumero());
                editComplemento.setText(endereco.getComplemento());
                editBairro.setText(endereco.getBairro());

                // CEP is masked under the same condition that creates the CEP watcher in
                // prepararViewsPais, so both always agree.
                if (AppConfig.Defaults.PAIS == 0 && AppUtil.isBrasil(strPais)) {
                    editCep.setText(MaskUtil.mask(MaskUtil.MaskType.CEP, endereco.getCEP()));
                } else {
                    editCep.setText(endereco.getCEP());
                }

                editEstado.setSelectedItem(endereco.getEstadoID());
            }

            // With no state selected, the load ends here and the dialog is closed; otherwise
            // listarCidades keeps a dialog up until cidadesVolleyCallback closes it.
            if(editEstado.getSelectedItem() == null) {
                dismissProgressDialog();
            } else {
                listarCidades(endereco.getEstadoID(), endereco.getCidadeID(), null);
            }

            editCepAddTextChangedListener();
        }
        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "usuarioVolleyCallback: onError: " + error);
            dismissProgressDialog();
            showErrorView(error, getString(R.string.msg_cadastro_upd_usuario_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    /**
     * On success, stores the returned photo reference and broadcasts the change; on failure, shows
     * a toast and puts back the picture shown before the crop.
     */
    private VolleyCallback updateImagemVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            dismissProgressDialog();

            // Atualiza nas preferences...
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // onCreate reloads the preview from this "FOTO" preference when the screen is
            // recreated.
            editor.putString("FOTO", result.getString("Foto"));
            editor.commit();

            Toast.makeText(getApplicationContext(), R.string.msg_cadastro_upd_foto_processando_ok, Toast.LENGTH_LONG).show();
            atualizarNavigationMenu();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "updateImagemVolleyCallback: onError: " + error);
            dismissProgressDialog();

            showErrorToast(getApplicationContext(), error, getString(R.string.msg_cadastro_upd_foto_processando_erro_default));
            imgPerfil.setImageDrawable(oldImage);
        }
    };

    /**
     * Fills the address from a CEP lookup. The number and complement are cleared because they
     * belong to the old address, and the state and city are matched against the lists already
     * loaded.
     */
    private CepWebApiRequest.CepWebApiCallback cepWebApiCallback = new CepWebApiRequest.CepWebApiCallback() {
        @Override
        public void onSuccess(CepWebApi cepWebApi, Map<String, Object> params) {
            LogUtil.d(TAG, "cepWebApiCallback: onSuccess: " + cepWebApi);

            // The lookup can answer after the screen has gone, so the views are touched only while
            // activity is set.
            if (activity != null) {
                String logradouro = cepWebApi.getLogradouro();
                String bairro = cepWebApi.getBairro();
                String nomeCidade = cepWebApi.getCidade();
                String sigla = cepWebApi.getEstado();

                editLogradouro.setText(logradouro);
                editNumero.setText(null);
                editComplemento.setText(null);
                editBairro.setText(bairro);
                editCidade.setSelectedItem(null);
                editEstado.setSelectedItem(null);
                editCidade.setItems(null);

                if(editEstado.getItems() != null) {
                    for (Estado estado : editEstado.getItems()) {
                        // The service's state value is compared, ignoring case, with both the
                        // sigla and the full name. The first match requests its cities with ID 0
                        // and the service's city name, so the city is chosen by name in
                        // cidadesVolleyCallback.
                        if(estado != null && (estado.getSigla().equalsIgnoreCase(sigla) || estado.getEstadoDesc().equalsIgnoreCase(sigla))) {
                            editEstado.setSelectedItem(estado);
                            listarCidades(estado.getId(), 0, nomeCidade);
                            break;
                        }
                    }
                }

                // When a state matched, the dialog stays open for listarCidades; otherwise it is
                // closed here.
                if(editEstado.getSelectedItem() == null) {
                    dismissProgressDialog();
                }
                // Focus goes to the street when the service returned none, else to the number, the
                // next field the user has to type.
                if(logradouro.isEmpty()) {
                    editLogradouro.requestFocus();
                }
                else {
                    editNumero.requestFocus();
                }
            }
        }
        @Override
        public void notFound() {
            LogUtil.d(TAG, "cepWebApiCallback: notFound");

            if (activity != null) {
                dismissProgressDialog();
                Toast.makeText(activity, R.string.msg_cadastro_upd_cep_erro_default, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro_upd);

        // Error view and data view IDs are registered before carregarDados can call hideErrorView
        // or showErrorView.
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Both flags fall back to defaults when the preference has never been written:
        // AppConfig.Defaults.EXIGE_SELFIE for the selfie flag and true for CNPJ.
        flagExigeSelfie = sharedPreferences.getBoolean("EXIGE_SELFIE", AppConfig.Defaults.EXIGE_SELFIE);

        permiteCNPJ = sharedPreferences.getBoolean("PERMITE_CNPJ_CLIENTES", true);

        strPais = sharedPreferences.getString("PAIS", null);

        layoutScroll = (ScrollView) findViewById(R.id.solicitacao_confirma_pagamento_scroll);
        imgPerfil = (ImageView) findViewById(R.id.perfil_img);
        imgPerfilEdit = (ImageView) findViewById(R.id.perfil_img_edit);
        textPerfilNome = (TextView) findViewById(R.id.perfil_text_nome);
        textPerfilEmail = (TextView) findViewById(R.id.perfil_text_email);
        textInputNome = (TextInputLayout) findViewById(R.id.cadastro_upd_textInput_nome);
        textInputCelular = (TextInputLayout) findViewById(R.id.cadastro_upd_textInput_celular);
        textInputEmail = (TextInputLayout) findViewById(R.id.cadastro_upd_textInput_email);
        textInputDocumento = (TextInputLayout) findViewById(R.id.cadastro_upd_textInput_documento);
        textInputGenero = (TextInputLayout) findViewById(R.id.cadastro_upd_textInput_genero);
        textInputLogradouro = (TextInputLayout) findViewById(R.id.cadastro_upd_textInput_logradouro);
        textInputNumero = (TextInputLayout) findViewById(R.id.cadastro_upd_textInput_numero);
        textInputBairro = (TextInputLayout) findViewById(R.id.cadastro_upd_textInput_bairro);
        textInputCep = (TextInputLayout) findViewById(R.id.cadastro_upd_textInput_cep);
        textInputCidade = (TextInputLayout) findViewById(R.id.cadastro_upd_textInput_cidade);
        textInputEstado = (TextInputLayout) findViewById(R.id.cadastro_upd_textInput_estado);
        editNome = (EditText) findViewById(R.id.cadastro_upd_edit_nome);
        editEmail = (EditText) findViewById(R.id.cadastro_upd_edit_email);
        editDocumento = (EditText) findViewById(R.id.cadastro_upd_edit_documento);
        editCelular = (EditText) findViewById(R.id.cadastro_upd_edit_celular);
        editGenero = (ClickToSelectEditText<GeneroUsuario>) findViewById(R.id.cadastro_upd_edit_genero);
        editLogradouro = (EditText) findViewById(R.id.cadastro_upd_edit_logradouro);
        editNumero = (EditText) findViewById(R.id.cadastro_upd_edit_numero);
        editComplemento = (EditText) findViewById(R.id.cadastro_upd_edit_complemento);
        editBairro = (EditText) findViewById(R.id.cadastro_upd_edit_bairro);
        editCep = (EditText) findViewById(R.id.cadastro_upd_edit_cep);
        editCidade = (ClickToSelectEditText<Cidade>) findViewById(R.id.cadastro_upd_edit_cidade);
        editEstado = (ClickToSelectEditText<Estado>) findViewById(R.id.cadastro_upd_edit_estado);
        btnCadastro = (Button) findViewById(R.id.cadastro_upd_btn);
        viewSeparador = findViewById(R.id.cadastro_upd_view_separador);

        // The photo and its edit icon share one listener, so both start the same selection flow.
        imgPerfil.setOnClickListener(imgPerfilClickListener);
        imgPerfilEdit.setOnClickListener(imgPerfilClickListener);

        editEstado.setOnItemSelectedListener(estadoItemSelectedListener);

        btnCadastro.setOnClickListener(btnClickListener);

        // Restores the pending camera output URI, which would otherwise be lost when the camera
        // activity returns to a recreated screen, and the loaded address ID. The photo preview is
        // loaded again from the stored photo, since a bitmap is too large for the saved state.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable(STATE_IMAGE_URI);
            enderecoId = (Long)savedInstanceState.getSerializable(STATE_ENDERECO_ID);
            String foto = sharedPreferences.getString("FOTO", null);
            if(!TextUtils.isEmpty(foto)) {
                Glide.with(activity).load(foto).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imgPerfil);
            }
        }

        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // prepararViewsPais creates cepTextWatcher, which the add and remove helpers in
        // usuarioVolleyCallback and onRestoreInstanceState rely on.
        prepararViews();
        prepararViewsPais();

        // A recreated screen reloads only when it was showing the error view; otherwise the form
        // relies on its restored view state and the server is not queried again.
        if (savedInstanceState == null || isStateErrorVisible()) {
            carregarDados();
        }
    }

    /**
     * Hides the gender field when a fixed gender ID is configured, since the save then sends that
     * ID instead of the selection.
     */
    private void prepararViews() {
        // "Genero"

        if(AppConfig.Defaults.GENERO_ID_FIXO > 0) {
            textInputGenero.setVisibility(View.GONE);
        }
    }

    /**
     * Sets masks and hints by country. Brazil with PAIS equal to 0 gets the CEP mask that triggers
     * lookups, other Brazil setups get uppercase document input, both Brazil cases get the phone
     * mask, and any other country gets uppercase document input with a foreign document hint.
     */
    private void prepararViewsPais() {
        if(AppUtil.isBrasil(strPais)) {
            if(AppConfig.Defaults.PAIS == 0) {
                // The watcher is only stored here, not attached; it is attached after the form is
                // filled, so loaded data never starts a lookup.
                cepTextWatcher = MaskUtil.insert(MaskUtil.MaskType.CEP, editCep, cepWatcherCallback);
            } else {
                editDocumento.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            }

            editCelular.addTextChangedListener(MaskUtil.insert(MaskUtil.MaskType.TEL, editCelular));
        } else {
            editDocumento.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

            // Personaliza o hint do documento
            textInputDocumento.setHint(R.string.cadastro_documento_estrangeiro_hint);
        }
    }

    /**
     * Runs every check instead of stopping at the first, so all invalid fields show their errors
     * at once; returns false if any failed.
     */
    private boolean validar() {
        limparErros();

        boolean sucesso = true;

        String nome = editNome.getText().toString().trim();
        String celular = editCelular.getText().toString().trim();
        String email = editEmail.getText().toString().trim();
        String cpfCnpj = editDocumento.getText().toString().trim();
        String logradouro = editLogradouro.getText().toString().trim();
        String numero = editNumero.getText().toString().trim();
        String complemento = editComplemento.getText().toString().trim();
        String bairro = editBairro.getText().toString().trim();
        String cep = MaskUtil.unmask(editCep.getText().toString());
        Long cidadeID = (editCidade.getSelectedItem() == null ? null : editCidade.getSelectedItem().getId());
        Long estadoID = (editEstado.getSelectedItem() == null ? null : editEstado.getSelectedItem().getId());

        if (nome.isEmpty()) {
            textInputNome.setError(getString(R.string.msg_cadastro_nome_vazio));
            sucesso = false;
        }

        if (celular.isEmpty()) {
            textInputCelular.setError(getString(R.string.msg_cadastro_celular_vazio));
            sucesso = false;
        }

        if (email.isEmpty()) {
            textInputEmail.setError(getString(R.string.msg_cadastro_email_vazio));
            sucesso = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            textInputEmail.setError(getString(R.string.msg_cadastro_email_invalido));
            sucesso = false;
        }

        // The empty-document message depends on country and on permiteCNPJ; a filled document is
        // checked by ValidationUtil.isValidDocument with the country string.
        if(cpfCnpj.isEmpty()) {
            String msg;
            if(AppUtil.isBrasil(strPais)) {
                msg = permiteCNPJ ? getString(R.string.msg_cadastro_documento_vazio) : getString(R.string.msg_cadastro_documento_vazio_cpf);
            } else {
                msg = getString(R.string.msg_cadastro_documento_vazio_estrangeiro);
            }
            textInputDocumento.setError(msg);
            sucesso = false;
        } else if (!ValidationUtil.isValidDocument(cpfCnpj, strPais)) {
            String msg = getString(R.string.msg_cadastro_documento_invalido);
            textInputDocumento.setError(msg);
            sucesso = false;
        }

        // Endereço opcional no cadastro do usuario
        if(!logradouro.isEmpty() || !numero.isEmpty() || !complemento.isEmpty() || !bairro.isEmpty() || !cep.isEmpty() || cidadeID != null || estadoID != null) {
            // The address is all or nothing: any filled field or selection, even just a CEP, makes
            // street, number, district, CEP, city and state required. Complement is never
            // required, and a fully empty address passes.
            if (logradouro.isEmpty()) {
                textInputLogradouro.setError(getString(R.string.msg_cadastro_upd_logradouro_vazio));
                sucesso = false;
            }
            if (numero.isEmpty()) {
                textInputNumero.setError(getString(R.string.msg_cadastro_upd_numero_vazio));
                sucesso = false;
            }
            if (bairro.isEmpty()) {
                textInputBairro.setError(getString(R.string.msg_cadastro_upd_bairro_vazio));
                sucesso = false;
            }
            if (cep.isEmpty()) {
                textInputCep.setError(getString(R.string.msg_cadastro_upd_cep_vazio));
                sucesso = false;
            }
            if (cidadeID == null) {
                textInputCidade.setError(getString(R.string.msg_cadastro_upd_cidade_vazio));
                sucesso = false;
            }
            if (estadoID == null) {
                textInputEstado.setError(getString(R.string.msg_cadastro_upd_estado_vazio));
                sucesso = false;
            }
        }

        return sucesso;
    }

    /**
     * Clears the error text and error state on every layout that validar can mark, so old messages
     * do not linger after a new attempt or a CEP lookup.
     */
    private void limparErros() {
        textInputNome.setError(null);
        textInputNome.setErrorEnabled(false);
        textInputCelular.setError(null);
        textInputCelular.setErrorEnabled(false);
        textInputEmail.setError(null);
        textInputEmail.setErrorEnabled(false);
        textInputDocumento.setError(null);
        textInputDocumento.setErrorEnabled(false);
        textInputLogradouro.setError(null);
        textInputLogradouro.setErrorEnabled(false);
        textInputNumero.setError(null);
        textInputNumero.setErrorEnabled(false);
        textInputBairro.setError(null);
        textInputBairro.setErrorEnabled(false);
        textInputCep.setError(null);
        textInputCep.setErrorEnabled(false);
        textInputCidade.setError(null);
        textInputCidade.setErrorEnabled(false);
        textInputEstado.setError(null);
        textInputEstado.setErrorEnabled(false);
    }

    /**
     * Entry point of the load chain, used on first creation and by every retry. Canceling its
     * progress dialog finishes the activity, since the form cannot work without the loaded lists.
     */
    private void carregarDados() {
        hideErrorView();
        textPerfilNome.setText("");
        textPerfilEmail.setText("");

        String msg = getString(R.string.msg_cadastro_upd_usuario);
        showProgressDialog(activity, "", msg, true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        listarGeneros();
    }

    /**
     * GET with no parameters; each request here carries the TAG and a name that onPause_onDestroy
     * lists for cancellation.
     */
    private void listarGeneros() {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "GeneroUsuario";
        Map<String, String> params = new HashMap<>();
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, generosVolleyCallback, TAG, "GENERO_LISTAR");
    }

    private void listarEstados() {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Estado";
        Map<String, String> params = new HashMap<>();
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, estadosVolleyCallback, TAG, "ESTADO_LISTAR");
    }

    /**
     * Opens its own progress dialog, since it runs both inside the load chain and on its own after
     * a state change or CEP lookup. The extras are given to VolleyController and come back to
     * cidadesVolleyCallback to pick a city by ID or by name.
     */
    private void listarCidades(long estadoID, long cidadeID, String cidadeDesc) {
        String msg = getString(R.string.msg_cadastro_upd_cidade_processando);
        showProgressDialog(activity, "", msg, true);

        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cidade/CidadePorEstado";
        Map<String, String> params = new HashMap<>();
        params.put("estadoID", String.valueOf(estadoID));

        Map<String, Object> extras = new HashMap<>();
        extras.put("cidadeID", cidadeID);
        extras.put("cidadeDesc", cidadeDesc);

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, cidadesVolleyCallback, extras, TAG, "CIDADE_LISTAR");
    }

    /**
     * Uses the usuarioId field read in onCreate; the reply fills the form in
     * usuarioVolleyCallback.
     */
    private void consultarUsuario() {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/" + usuarioId;
        Map<String, String> params = new HashMap<>();
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, usuarioVolleyCallback, TAG, "USUARIO_CONSULTAR");
    }

    /**
     * With the selfie flag, the camera writes to a prepared URI and onActivityResult sends it to
     * the cropper. If preparing the camera throws, the cropper is opened without a source instead,
     * and the error is logged. Without the flag, the cropper is opened directly.
     */
    private void selectImagem() {
        if (flagExigeSelfie) {
            try {
                // Captura a imagem na camera do device
                imageUri = FotoUtil.getCaptureImageOutputUri(activity);
                // imageUri must survive recreation, since startCropImage reads it after the camera
                // returns; onSaveInstanceState keeps it for that reason.
                startActivityForResult(FotoUtil.getCameraIntent(activity, imageUri), REQUEST_CAMERA);
            } catch (Exception e) {
                e.printStackTrace();
                startCropImage(false);
                LogAppService.insertLogApp(getApplicationContext(), usuarioId, "Cliente", "CadastroUpdActivity", "selectImagem", null, null, e);
            }
        } else {
            startCropImage(false);
        }
    }

    private void startCropImage(boolean isCamera) {
        // With isCamera true the cropper opens the captured file; with false it gets no image, so
        // the user picks one in the cropper. The result is a fixed-ratio crop requested at 640 by
        // 640.
        CropImage.ActivityBuilder activityBuilder = (isCamera ? CropImage.activity(imageUri) : CropImage.activity());
        activityBuilder
            .setRequestedSize(640, 640)
            .setFixAspectRatio(true)
            .start(activity);
    }

    /**
     * With the selfie flag and needCheck false, the photo goes to faceCheck, which calls this
     * again with true once a face is found. Otherwise the file is sent as Base64 in a POST. For
     * example, a cropped selfie goes updateImagem(uri, false), then faceCheck, then
     * updateImagem(uri, true), then the upload.
     */
    private void updateImagem(Uri imageUri, boolean needCheck) {
        String msg = getString(R.string.msg_cadastro_upd_foto_processando);
        showProgressDialog(activity, "", msg, true);

        if (flagExigeSelfie && !needCheck) {
            faceCheck(imageUri);
        } else {
            String foto = FotoUtil.getBase64StringFromUriFile(activity, imageUri);
            String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/GravarAlterarFoto?clienteID=" + usuarioId;
            Map<String, String> params = new HashMap<>();
            params.put("Arquivo", foto);
            params.put("NomeArquivo", ".jpg");
            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, updateImagemVolleyCallback, TAG, "USUARIO_ALTERAR_FOTO");
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered for this action inside the
     * app process get it.
     */
    private void atualizarNavigationMenu() {
        Intent i = new Intent("ACTION_ATUALIZAR_USUARIO");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Detects faces on the bitmap now shown in imgPerfil, which onActivityResult has just set from
     * the crop, using rotation 0. The URI is only passed on for the upload. One or more faces is
     * enough to continue. The detector is closed in both listeners, and any failure is treated
     * like no face: toast and old picture restored.
     */
    private void faceCheck(Uri imageUri) {
        Bitmap bitmap = ((BitmapDrawable) imgPerfil.getDrawable()).getBitmap();
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        FaceDetector detector = FaceDetection.getClient();
        detector.process(image)
            .addOnSuccessListener(
                new OnSuccessListener<List<Face>>() {
                    @Override
                    public void onSuccess(@NonNull List<Face> faces) {
                        detector.close();
                        // Verifica se a lista esta vazia e algum rosto foi detectado
                        if (faces.isEmpty()) {
                            dismissProgressDialog();
                            Toast.makeText(activity, R.string.msg_cadastro_foto_rosto_invalido, Toast.LENGTH_LONG).show();
                            imgPerfil.setImageDrawable(oldImage);
                        } else {
                            updateImagem(imageUri, true);
                        }
                }
            })
            .addOnFailureListener(
                new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        detector.close();
                        LogUtil.e(TAG, e.getMessage());
                        dismissProgressDialog();
                        Toast.makeText(activity, R.string.msg_cadastro_foto_rosto_invalido, Toast.LENGTH_LONG).show();
                        imgPerfil.setImageDrawable(oldImage);
                    }
            });
    }

    /**
     * Attaches the CEP lookup watcher only if prepararViewsPais created one.
     */
    private void editCepAddTextChangedListener() {
        if(cepTextWatcher != null) {
            editCep.addTextChangedListener(cepTextWatcher);
        }
    }

    /**
     * Counterpart of editCepAddTextChangedListener, used so that setting CEP text from code starts
     * no lookup.
     */
    private void editCepRemoveTextChangedListener() {
        if(cepTextWatcher != null) {
            editCep.removeTextChangedListener(cepTextWatcher);
        }
    }

    /**
     * For Brazil with PAIS equal to 0, installs the document mask and numeric input. The mask
     * allows CNPJ when permiteCNPJ is true or the stored document is longer than 11 characters;
     * for example, with permiteCNPJ false, a 14-character document still gets the CNPJ-capable
     * mask and hint. Other countries get the raw text.
     */
    private void editDocumentoSetText(String cnpjCpf) {
        if(AppUtil.isBrasil(strPais)) {
            if (AppConfig.Defaults.PAIS == 0) {
                boolean isCNPJ = (permiteCNPJ || (!TextUtils.isEmpty(cnpjCpf) && cnpjCpf.length() > 11));
                editDocumento.addTextChangedListener(CpfCnpjMask.insert(editDocumento, isCNPJ));
                editDocumento.setInputType(InputType.TYPE_CLASS_NUMBER);
                textInputDocumento.setHint(isCNPJ ? getString(R.string.cadastro_documento_hint) : getString(R.string.cadastro_documento_CPF_hint));
            }
            // NOTE: Masking CPF/CNPJ from the backend if it has no mask...
            editDocumento.setText(MaskUtil.maskDocument(cnpjCpf));
        } else {
            editDocumento.setText(cnpjCpf);
        }
    }

    /**
     * Cancels every request name this screen tags with TAG, so no callback runs against a screen
     * that is pausing or being destroyed.
     */
    @Override
    protected void onPause_onDestroy() {
        VolleyController
            .getInstance(getApplicationContext())
            .cancelRequest(TAG,
                "GENERO_LISTAR",
                "ESTADO_LISTAR",
                "CIDADE_LISTAR",
                "USUARIO_CONSULTAR",
                "CEP_CONSULTAR",
                "USUARIO_ALTERAR",
                "USUARIO_ALTERAR_FOTO");
    }

    /**
     * A camera success opens the cropper on the captured file, while a canceled camera is ignored.
     * A crop success shows the new picture and starts the upload, and a crop error is shown and
     * logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CropImage.ActivityResult result;
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    startCropImage(true);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.msg_cadastro_upd_erro_selecionar_foto, Toast.LENGTH_LONG).show();
                    LogAppService.insertLogApp(getApplicationContext(), usuarioId, "Cliente", "CadastroUpdActivity", "onActivityResult", null, null, e);
                }
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // NOTE: Foto muda imediamente... ;-)
                oldImage = imgPerfil.getDrawable();
                imgPerfil.setImageURI(result.getUri());
                updateImagem(result.getUri(), false);
            }
            else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                String msg = "Cropping failed: " + result.getError();
                LogUtil.e(TAG, msg);
                Toast.makeText(activity, R.string.msg_cadastro_upd_erro_selecionar_foto, Toast.LENGTH_LONG).show();
                LogAppService.insertLogApp(getApplicationContext(), usuarioId, "Cliente", "CadastroUpdActivity", "onActivityResult", null, null, result.getError());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only PermissionUtil.REQUEST_CODE is handled. Granting retries the photo selection; denying
            // explains why the permission is needed.
            case PermissionUtil.REQUEST_CODE:
                if (PermissionUtil.checkRequestPermissionsResult(permissions, grantResults)) {
                    selectImagem();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_permissao_cadastro_foto_aceitar), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the pending camera URI and the loaded address ID; the form fields themselves are
        // left to the view state.
        outState.putParcelable(STATE_IMAGE_URI, imageUri);
        outState.putSerializable(STATE_ENDERECO_ID, enderecoId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(!isStateErrorVisible()) {
            editCepAddTextChangedListener();
        }
    }
}
