/*
 * Shows a form for reporting an occurrence against the client request passed in through the
 * intent, and sends it to the web service. On first creation it loads the list of motives from the
 * server and filters out the return motive (ID 1) when the return window has closed. Choosing
 * motive 1 swaps the photo area for an object text field, and submitting it hands off to
 * DevolucaoInsActivity instead of posting. Any other motive posts the motive, the observation and
 * an optional cropped photo as a Base64 string. The photo string is kept across recreation through
 * the saved instance state, and pending requests are cancelled by tag when the activity pauses or
 * is destroyed.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Motivo;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.service.LogAppService;
import br.com.wellaren.cluberlibrary.util.FotoUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.view.ClickToSelectEditText;

import com.android.volley.Request;
import com.canhub.cropper.CropImage;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * The ID value 1 is the special motive throughout: it changes the form layout, the submit path and
 * the filtering of the loaded list.
 */
public class OcorrenciaActivity extends BaseActivity {

    private static final String TAG = "OcorrenciaActivity";
    /**
     * Bundle key under which imageEncoded survives recreation, read back in onCreate.
     */
    private static final String STATE_IMAGE_ENCODED = "STATE_IMAGE_ENCODED";
    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Read from the intent extra in onCreate; its solicitation supplies the SolicitacaoID sent
     * with the post and the end time used to filter motives.
     */
    private SolicitacaoCliente objSolicitacaoCliente;

    private ClickToSelectEditText<Motivo> editMotivo;
    private EditText editObjeto;
    private EditText editObs;
    private ImageView imgFoto;
    private Button btnEnviar;
    /**
     * Base64 of the cropped photo, or null when none was picked or the return motive cleared it;
     * it is sent only when non-empty.
     */
    private String imageEncoded;

    // Layouts
    private TextInputLayout textInputMotivo;
    private TextInputLayout textInputObjeto;
    private ViewGroup layoutFoto;

    private ClickToSelectEditText.OnItemSelectedListener motivoItemSelectedListener = new ClickToSelectEditText.OnItemSelectedListener<Motivo>() {
        @Override
        public void onItemSelectedListener(Motivo motivoSelecionado, int position) {
            // Motive 1 needs an object description and no photo, so any photo already picked is
            // dropped and not posted; other motives clear the object text so stale text cannot be
            // carried over.
            if (motivoSelecionado != null && motivoSelecionado.getMotivoID() == 1) {
                textInputObjeto.setVisibility(View.VISIBLE);
                layoutFoto.setVisibility(View.GONE);
                imageEncoded = null;
            } else {
                textInputObjeto.setVisibility(View.GONE);
                editObjeto.setText(null);
                layoutFoto.setVisibility(View.VISIBLE);
            }
        }
    };

    private View.OnClickListener imgFotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When the permission is still missing, selectImagem is not called here and the
            // cropper is opened later from onRequestPermissionsResult.
            if (PermissionUtil.validateImageCropper(activity)) {
                selectImagem();
            }
        }
    };

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validar()) {
                // Motivo
                Long motivoID = null;
                if (editMotivo.getSelectedItem() != null) {
                    motivoID = editMotivo.getSelectedItem().getId();
                }

                // Objeto
                String objeto = editObjeto.getText().toString();

                // Observação
                String observacao = editObs.getText().toString();

                // motivoID cannot be null here because validar returns false when no motive is
                // selected, so the unboxing comparison is reached only with a value.
                if (motivoID == 1) {
                    Intent intent = new Intent(activity, DevolucaoInsActivity.class);
                    intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
                    intent.putExtra("DevolucaoObjeto", objeto);
                    intent.putExtra("Observacao", observacao);
                    // Request code 1000 is matched in onActivityResult, which closes this screen
                    // when the return screen reports RESULT_OK.
                    startActivityForResult(intent, 1000);
                } else {
                    // Mostra o dialog de progresso
                    showProgressDialog(activity, "", getString(R.string.msg_ocorrencia_enviar_processando), true);

                    String url = AppConfig.Defaults.getServerUrlWebservices() + "Ocorrencia/CriarOcorrencia";
                    Map<String, String> parametros = new HashMap<>();
                    parametros.put("SolicitacaoID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));
                    parametros.put("MotivoID", String.valueOf(motivoID));
                    parametros.put("Observacao", observacao);

                    // A post without a photo omits both keys entirely; only the extension is sent
                    // as the file name.
                    if (!TextUtils.isEmpty(imageEncoded)) {
                        parametros.put("Arquivo", imageEncoded);
                        parametros.put("NomeArquivo", ".jpg");
                    }

                    // The tag pair TAG and OCORRENCIA_INSERIR is what onPause_onDestroy uses to
                    // cancel this request.
                    VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, parametros, ocorrenciaVolleyCallback, TAG, "OCORRENCIA_INSERIR");
                }
            }
        }
    };

    private VolleyCallback ocorrenciaVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonResult) throws JSONException {
            dismissProgressDialog();

            // The dialog cannot be dismissed by back or by tapping outside, so the only way out is
            // OK, which closes the screen after a successful post.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_ocorrencia_enviar_ok)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }

        @Override
        public void onError(ErrorMessage erroMessage) {
            LogUtil.d(TAG, "ocorrenciaVolleyCallback: onError: " + erroMessage);
            dismissProgressDialog();
            // The string resource is the fallback text shown when the error carries no usable
            // message.
            showErrorToast(getApplicationContext(), erroMessage, getString(R.string.msg_ocorrencia_enviar_erro_default));
        }
    };

    private VolleyCallback motivosVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonResult) throws JSONException {
            dismissProgressDialog();

            // A response without a Motivos array throws JSONException out of onSuccess, and the
            // motive list is never filled.
            JSONArray jsonArrayMotivos = jsonResult.getJSONArray("Motivos");
            Type type = new TypeToken<ArrayList<Motivo>>() {
            }.getType();
            List<Motivo> listaDados = new Gson().fromJson(jsonArrayMotivos.toString(), type);

            if (listaDados != null && listaDados.size() > 0) {
                boolean utilizaMobilidade = sharedPreferences.getBoolean("UTILIZA_MOBILIDADE", false);
                boolean utilizaItensPerdidos = sharedPreferences.getBoolean("UTILIZA_ITENS_PERDIDOS", false);
                boolean removerItemDevolucao = false;

                // Verifica se utiliza Mobilidade e Itens Perdidos
                if(utilizaMobilidade && utilizaItensPerdidos && objSolicitacaoCliente.getObjSolicitacao().getDataHoraFim() != null) {
                    // Example: with an end time at day 10 the limit is day 15; on day 12 the
                    // current time is before the limit, so the return motive stays, while on day
                    // 16 it is removed.
                    Calendar c = Calendar.getInstance();
                    c.setTime(objSolicitacaoCliente.getObjSolicitacao().getDataHoraFim());
                    c.add(Calendar.DATE, 5);  // numero de dias para adicionar
                    Date dataLimite = c.getTime();
                    removerItemDevolucao = new Date().before(dataLimite) == false;
                } else {
                    // With either setting off or no end time recorded, returns are never offered.
                    removerItemDevolucao = true;
                }

                // Caso não seja possível realizar a devolução, remove o item "Devolução"
                if(removerItemDevolucao) {
                    // The loop stops right after the removal, so iteration does not go on over the
                    // list it just changed; only the first motive with ID 1 is removed.
                    for (Motivo motivo : listaDados) {
                        if (motivo.getId() == 1) {
                            listaDados.remove(motivo);
                            break;
                        }
                    }
                }
            }

            // Also reached with a null or empty list, which is passed to the selector unchanged.
            editMotivo.setItems(listaDados);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "motivosVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();

            // Retry goes through carregarDados, so the progress dialog is shown again and the
            // error view is hidden before the new request.
            showErrorView(errorMessage, getString(R.string.msg_ocorrencia_load_itens_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocorrencia);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        // Kept so the anonymous listeners and callbacks can reach this activity as a context.
        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        Intent intent = getIntent();
        objSolicitacaoCliente = (SolicitacaoCliente) intent.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);

        imgFoto = findViewById(R.id.ocorrencia_img_foto);
        textInputMotivo = findViewById(R.id.ocorrencia_textInput_motivo);
        textInputObjeto = findViewById(R.id.ocorrencia_textInput_objeto);
        editObs = findViewById(R.id.ocorrencia_edit_observacao);
        editObjeto = findViewById(R.id.ocorrencia_edit_objeto);
        editMotivo = findViewById(R.id.ocorrencia_edit_motivo);
        btnEnviar = findViewById(R.id.ocorrencia_btn);
        layoutFoto = findViewById(R.id.ocorrencia_layout_foto);

        editMotivo.setOnItemSelectedListener(motivoItemSelectedListener);
        imgFoto.setOnClickListener(imgFotoClickListener);
        btnEnviar.setOnClickListener(btnClickListener);

        // On recreation the motives are not requested again; only the photo preview is rebuilt
        // from the saved Base64 string.
        if (savedInstanceState != null) {
            imageEncoded = savedInstanceState.getString(STATE_IMAGE_ENCODED);

            if (!TextUtils.isEmpty(imageEncoded)) {
                imgFoto.setImageBitmap(FotoUtil.getBitmapFromBase64String(imageEncoded));
            }
        } else {
            carregarDados();
        }
    }

    /**
     * Checks that a motive is selected and, for motive 1, that the object text is not empty; only
     * the first failing rule gets its error shown.
     */
    private boolean validar() {
        boolean isValid = false;
        limparErros();

        // Motivo
        Long motivoID = null;
        if (editMotivo.getSelectedItem() != null) {
            motivoID = editMotivo.getSelectedItem().getId();
        }

        // Objeto
        String objeto = editObjeto.getText().toString();

        // When no motive is selected, the object rule is not checked at all, so at most one field
        // shows an error.
        if (motivoID == null) {
            textInputMotivo.setError(getString(R.string.msg_ocorrencia_motivo_vazio));
        } else if (motivoID == 1 && objeto.isEmpty()) {
            textInputObjeto.setError(getString(R.string.msg_devolucao_ins_objeto_vazio));
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Both the message and the error slot are cleared so old errors do not linger on a later
     * attempt.
     */
    private void limparErros() {
        textInputMotivo.setError(null);
        textInputMotivo.setErrorEnabled(false);
        textInputObjeto.setError(null);
        textInputObjeto.setErrorEnabled(false);
    }

    private void carregarDados() {
        hideErrorView();
        // The dialog is cancelable, and cancelling it closes the screen, because the form is
        // unusable without motives.
        showProgressDialog(activity, "", getString(R.string.msg_ocorrencia_load_itens), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });

        listarMotivos();
    }

    private void listarMotivos() {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Motivo/GetMotivos";
        Map<String, String> parametros = new HashMap<>();
        // The tipo parameter is fixed at 1 for this screen's motive list.
        parametros.put("tipo", String.valueOf(1));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, parametros, motivosVolleyCallback, TAG, "MOTIVO_LISTAR");
    }

    private void selectImagem() {
        // A padding ratio of 0 makes the first crop window cover the whole image; the result is
        // requested at 640 by 640 pixels.
        CropImage.activity()
                .setInitialCropWindowPaddingRatio(0)
                .setRequestedSize(640, 640)
                .start(activity);
    }

    @Override
    protected void onPause_onDestroy() {
        // The tags match the ones given to makeRequest in listarMotivos and in the submit handler,
        // so both pending requests are cancelled together.
        VolleyController.getInstance(getApplicationContext()).cancelRequest(TAG, "MOTIVO_LISTAR", "OCORRENCIA_INSERIR");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The cropper returns under its own request code; a result that is neither OK nor its
        // error code, such as a user cancel, changes nothing.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == Activity.RESULT_OK) {
                imgFoto.setImageURI(result.getUri());
                // The preview and the Base64 value come from the same cropped file URI, so what is
                // shown is what gets posted.
                imageEncoded = FotoUtil.getBase64StringFromUriFile(activity, result.getUri());
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                LogUtil.e(TAG, "Cropping failed: " + result.getError());
                Toast.makeText(activity, R.string.msg_cadastro_upd_erro_selecionar_foto, Toast.LENGTH_LONG).show();
                // Besides the toast, the crop error is recorded through LogAppService with its
                // context labels.
                LogAppService.insertLogApp(getApplicationContext(), 0, "Ocorrencia", "OcorrenciaActivity", "onActivityResult", null, null, result.getError());
            }
        } else if (requestCode == 1000 && resultCode == RESULT_OK) {
            // Reached when DevolucaoInsActivity, started with code 1000, finishes with RESULT_OK.
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // PermissionUtil.REQUEST_CODE is the code matched after PermissionUtil.validateImageCropper asks for
            // access. Granting it opens the cropper immediately, so the user does not tap again.
            case PermissionUtil.REQUEST_CODE:
                // Denial leaves the photo unset and only explains through a toast that the
                // permission must be accepted.
                if (PermissionUtil.checkRequestPermissionsResult(permissions, grantResults)) {
                    selectImagem();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_permissao_cadastro_foto_aceitar), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored before calling the base method; a null value is stored as null and read back as
        // null in onCreate.
        savedInstanceState.putString(STATE_IMAGE_ENCODED, imageEncoded);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after the base restore, so the selector reports the selection it restored and the
        // motive 1 layout is applied again, with the restored photo string dropped as in the
        // selection listener.
        Motivo motivoSelecionado = editMotivo.getSelectedItem();

        if (motivoSelecionado != null && motivoSelecionado.getMotivoID() == 1) {
            textInputObjeto.setVisibility(View.VISIBLE);
            layoutFoto.setVisibility(View.GONE);
            imageEncoded = null;
        }
    }
}
