/*
 * Asks for one name: it is read trimmed and refused with an error when empty. Otherwise it is
 * wrapped in a new ClienteTerceiro and returned with RESULT_OK. A ClienteTerceiro passed in under
 * the same key fills the field on first creation only.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.ClienteTerceiro;

/**
 * Asks the name of the person the trip is for and returns it as a ClienteTerceiro under
 * ClienteTerceiro.EXTRA_KEY with RESULT_OK; the passenger already chosen comes in the same extra.
 */
public class ClienteTerceiroActivity extends BaseActivity {

    private static final String TAG = ClienteTerceiroActivity.class.getSimpleName();

    private TextInputLayout textInputNome;
    private EditText editNome;

    private View.OnClickListener btnOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String nome = editNome.getText().toString().trim();
            // An empty or blank name keeps the screen open and sets no result.
            if (TextUtils.isEmpty(nome)) {
                textInputNome.setError(getString(R.string.msg_cliente_terceiro_nome_vazio));
                return;
            }
            // A new object is returned each time, not the one passed in, so it carries only the
            // name.
            setResult(RESULT_OK, new Intent().putExtra(ClienteTerceiro.EXTRA_KEY, new ClienteTerceiro(nome)));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cliente_terceiro);
        setDisplayHomeAsUpEnabled(true, true);

        textInputNome = findViewById(R.id.cliente_terceiro_textInput_nome);
        editNome = findViewById(R.id.cliente_terceiro_edit_nome);
        Button btnOk = findViewById(R.id.cliente_terceiro_btn_ok);
        btnOk.setOnClickListener(btnOkClickListener);

        ClienteTerceiro objClienteTerceiro = (ClienteTerceiro) getIntent().getSerializableExtra(ClienteTerceiro.EXTRA_KEY);
        // Skipped after recreation so the text the user had is kept.
        if (savedInstanceState == null && objClienteTerceiro != null)
            editNome.setText(objClienteTerceiro.getNome());
    }
}
