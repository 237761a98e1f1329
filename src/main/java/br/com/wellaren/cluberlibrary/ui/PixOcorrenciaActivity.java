/*
 * Lets the user attach a cropped photo and an optional note to a Pix record passed in through the
 * intent, and posts them to the server as an occurrence. Tapping the photo checks the cropper
 * permission and opens the cropper. The result comes back in onActivityResult, where it is shown
 * and kept as a Base64 string in imageEncoded. That string is the state the screen shares: validar
 * requires it, the send button posts it, and onSaveInstanceState keeps it across recreation. A
 * successful reply closes the screen once the user confirms.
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

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Pix;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.FotoUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.canhub.cropper.CropImage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PixOcorrenciaActivity extends BaseActivity {

    private static final String TAG = "PixOcorrenciaActivity";
    private static final String STATE_IMAGE_ENCODED = "STATE_IMAGE_ENCODED";

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private Pix objPix;
    private ImageView imgFoto;
    private EditText editObs;
    private Button btnEnviar;
    private ViewGroup layoutFoto;
    /**
     * Base64 text of the last cropped image. It is null or empty until a crop succeeds, and a
     * failed or cancelled crop leaves the previous value in place.
     */
    private String imageEncoded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pix_ocorrencia);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // The Pix is expected in the intent under Pix.EXTRA_KEY; only its ID is used, and only
        // when the form is sent.
        objPix = (Pix) getIntent().getSerializableExtra(Pix.EXTRA_KEY);

        imgFoto = findViewById(R.id.pix_ocorrencia_img_foto);
        editObs = findViewById(R.id.pix_ocorrencia_edit_observacao);
        btnEnviar = findViewById(R.id.pix_ocorrencia_btn);
        layoutFoto = findViewById(R.id.pix_ocorrencia_layout_foto);

        imgFoto.setOnClickListener(imgFotoClickListener);
        btnEnviar.setOnClickListener(btnClickListener);

        // On recreation the saved Base64 string is decoded back into a bitmap, so the preview
        // shows the same image that will be sent.
        if (savedInstanceState != null) {
            imageEncoded = savedInstanceState.getString(STATE_IMAGE_ENCODED);
            if (!TextUtils.isEmpty(imageEncoded)) {
                imgFoto.setImageBitmap(FotoUtil.getBitmapFromBase64String(imageEncoded));
            }
        }
    }

    /* ------------------------------------ Listeners ------------------------------------ */

    private View.OnClickListener imgFotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When the permission is not yet granted, the cropper is opened later from
            // onRequestPermissionsResult instead of here.
            if (PermissionUtil.validateImageCropper(activity)) {
                selectImagem();
            }
        }
    };

    private View.OnClickListener btnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only the image is required; an empty note is sent as an empty string.
            if (validar()) {
                String observacao = editObs.getText().toString();

                showProgressDialog(activity, "", getString(R.string.msg_pix_ocorrencia_enviar_processando), true);

                String url = AppConfig.Defaults.getServerUrlWebservices() + "Ocorrencia/CriarOcorrenciaPix";
                Map<String, String> params = new HashMap<>();
                params.put("PixID", String.valueOf(objPix.getPixID()));
                params.put("Observacao", String.valueOf(observacao));

                // Once validar has passed, imageEncoded is non-empty, so Arquivo and NomeArquivo
                // are always added together here.
                if (!TextUtils.isEmpty(imageEncoded)) {
                    params.put("Arquivo", imageEncoded);
                    params.put("NomeArquivo", ".jpg");
                }

                // The tag pair TAG and "OCORRENCIA_INSERIR" must match the one in
                // onPause_onDestroy for that cancel to find this request.
                VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params,
                        ocorrenciaVolleyCallback, TAG, "OCORRENCIA_INSERIR");
            }
        }
    };

    /* ------------------------------------ Volley ------------------------------------ */

    private VolleyCallback ocorrenciaVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            dismissProgressDialog();

            // The dialog cannot be cancelled, so the only way out is the OK button, which finishes
            // the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_pix_ocorrencia_enviar_ok)
                    .setCancelable(false)
                    .setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            }
                    );

            AlertDialog alert = builder.create();
            alert.show();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "ocorrenciaVolleyCallback: onError: " + error);

            dismissProgressDialog();
            // The progress dialog is dismissed first so the form can be sent again. The generic
            // failure text is passed as the default for the toast.
            showErrorToast(getApplicationContext(), error, getString(R.string.msg_pix_ocorrencia_enviar_erro_default));
        }
    };

    /* ------------------------------------- Others ------------------------------------- */

    private boolean validar() {
        // Shows a toast and returns false when no image has been cropped yet; in that case the
        // send button does nothing further.
        boolean isValid = true;

        if (TextUtils.isEmpty(imageEncoded)) {
            Toast.makeText(activity, R.string.msg_pix_ocorrencia_imagem_vazio, Toast.LENGTH_LONG).show();
            isValid = false;
        }

        return isValid;
    }

    private void selectImagem() {
        // A padding ratio of 0 starts the crop window at the image edges, and the output is
        // requested at 1024 by 1024. The result returns through onActivityResult with
        // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity()
                .setInitialCropWindowPaddingRatio(0)
                .setRequestedSize(1024, 1024)
                .start(activity);
    }


    @Override
    protected void onPause_onDestroy() {
        // Drops the pending occurrence POST, found by the same tag pair used in btnClickListener.
        VolleyController.getInstance(getApplicationContext()).cancelRequest(TAG, "OCORRENCIA_INSERIR");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            // The preview is set from the crop URI and the same file is encoded. Any result code
            // other than OK or the error code, such as a cancel, changes nothing.
            if (resultCode == RESULT_OK) {
                imgFoto.setImageURI(result.getUri());
                imageEncoded = FotoUtil.getBase64StringFromUriFile(activity, result.getUri());
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                LogUtil.e(TAG, "Cropping failed: " + result.getError());
                Toast.makeText(activity, R.string.msg_pix_ocorrencia_imagem_erro_selecionar, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // PermissionUtil.REQUEST_CODE is the code that PermissionUtil.validateImageCropper uses
            // when it asks for the permission.
            case PermissionUtil.REQUEST_CODE:
                if (PermissionUtil.checkRequestPermissionsResult(permissions, grantResults)) {
                    selectImagem();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_pix_ocorrencia_imagem_permissao_aceitar), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the encoded image so onCreate can restore both imageEncoded and the preview; null
        // is stored when no crop has been made.
        outState.putString(STATE_IMAGE_ENCODED, imageEncoded);
        super.onSaveInstanceState(outState);
    }
}
