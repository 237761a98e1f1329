/*
 * Shows the dynamic fare multiplier of a CalculoServicoItem received through an intent extra and
 * asks the user to confirm it. OK returns the same item to the caller with RESULT_OK. Cancel
 * finishes without setting a result, so the caller gets Android's default RESULT_CANCELED.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.CalculoServicoItem;
import br.com.wellaren.cluberlibrary.util.AppUtil;

public class TarifaDinamicaConfirmaActivity extends BaseActivity {

    private final static String TAG = TarifaDinamicaConfirmaActivity.class.getSimpleName();

    private Activity activity;
    private CalculoServicoItem objCalculoServicoItem;

    private TextView textFatorTabelaDinamica;
    private Button btnOK, btnCancelar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tarifa_dinamica_confirma);

        activity = this;
        // The extra must be present, because carregarDados dereferences the item without a null
        // check.
        objCalculoServicoItem = (CalculoServicoItem) getIntent().getSerializableExtra(CalculoServicoItem.EXTRA_KEY);

        textFatorTabelaDinamica = findViewById(R.id.tarifa_dinamica_confirma_text_fator);
        btnOK = findViewById(R.id.tarifa_dinamica_confirma_btn_ok);
        btnCancelar = findViewById(R.id.tarifa_dinamica_confirma_btn_cancelar);

        btnOK.setOnClickListener(btnOKClickListener);
        btnCancelar.setOnClickListener(btnCancelarClickListener);

        carregarDados();
    }

    private void carregarDados() {
        // The factor is formatted by AppUtil.formatDecimal with the arguments 0 and 2, and "x" is
        // appended so it reads as a multiplier.
        String fatorTabelaDinamica = AppUtil.formatDecimal(objCalculoServicoItem.getFatorTabelaDinamica(), 0, 2) + "x";
        textFatorTabelaDinamica.setText(fatorTabelaDinamica);
    }

    private View.OnClickListener btnOKClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends back the item it received under the same key, so the caller reads it the same
            // way it passed it in.
            setResult(RESULT_OK, new Intent().putExtra(CalculoServicoItem.EXTRA_KEY, objCalculoServicoItem));
            finish();
        }
    };

    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No setResult call, so the caller sees RESULT_CANCELED and no item.
            finish();
        }
    };
}
