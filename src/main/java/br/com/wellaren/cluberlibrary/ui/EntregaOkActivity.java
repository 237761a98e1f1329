/*
 * Shows the confirmed delivery read from the intent: its number, status, service and total value
 * formatted with the currency symbol. A button only closes the screen.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoClienteEntrega;

/**
 * Tells that the delivery was asked for: its number, status, service and value. OK closes.<br>
 * Extras: SolicitacaoClienteEntrega.EXTRA_KEY (the delivery as confirmed).
 */
public class EntregaOkActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrega_ok);

        // The extra must be present, since every text below reads from it.
        SolicitacaoClienteEntrega obj = (SolicitacaoClienteEntrega) getIntent().getSerializableExtra(SolicitacaoClienteEntrega.EXTRA_KEY);

        ((TextView) findViewById(R.id.entrega_ok_text_numero)).setText(getString(R.string.entrega_numero, obj.getObjSolicitacao().getSolicitacaoID()));
        ((TextView) findViewById(R.id.entrega_ok_text_status)).setText(obj.getStatusSolicitacaoDesc());
        ((TextView) findViewById(R.id.entrega_ok_text_valor)).setText(getString(R.string.entrega_ok_valor, obj.getServicoNome(),
                getString(R.string.valor, getString(R.string.moeda), obj.getValorTotal())));
        // Closes without setting a result.
        findViewById(R.id.entrega_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
