/*
 * Lets the user pick a birth date with a spinner-style date picker. It returns the field's text
 * under the extra "EXTRA_DATA_NASCIMENTO" with RESULT_OK, or closes without a result on cancel.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.AppUtil;

public class DataNascimentoActivity extends BaseActivity {
    private static final String TAG = DataNascimentoActivity.class.getSimpleName();

    private Activity activity;
    private EditText editDataNascimento;
    private Button btnOK;
    private Button btnCancelar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_data_nascimento);
        activity = this;
        editDataNascimento = findViewById(R.id.data_nascimento_edit);
        btnOK = findViewById(R.id.cartao_token_btn_ok);
        btnCancelar = findViewById(R.id.cartao_token_btn_cancelar);
        editDataNascimento.setOnClickListener(editDataNascimentoClickListener);
        btnOK.setOnClickListener(btnOKClickListener);
        btnCancelar.setOnClickListener(btnCancelarClickListener);
    }

    private View.OnClickListener editDataNascimentoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picker writes the chosen date straight into the field, which OK later reads.
            AppUtil.showDatePickerSpinner(activity, editDataNascimento);
        }
    };

    private View.OnClickListener btnOKClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // OK is ignored while nothing has been picked. The value returned is the formatted
            // text, not a Date.
            if (!editDataNascimento.getText().toString().isEmpty()) {
                Intent data = new Intent();
                data.putExtra("EXTRA_DATA_NASCIMENTO", editDataNascimento.getText().toString());
                setResult(RESULT_OK, data);
                finish();
            }

        }
    };

    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

}
