/*
 * Shows the price breakdown of one service quote, a CalculoServicoItem passed serialized in the
 * launching Intent, along with a flag for whether a destination was given. onCreate reads both
 * extras, binds every row and calls carregarDados once. carregarDados first decides which rows are
 * visible from the values in the object, then fills in every text, including those of hidden rows.
 * Apart from the service icon loaded with Glide, nothing is fetched or updated later; the screen
 * reflects the object as received.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.CalculoServicoItem;
import br.com.wellaren.cluberlibrary.util.AppUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class ServicoItemDetalheActivity extends BaseActivity {

    public static final String TAG = ServicoItemDetalheActivity.class.getSimpleName();

    /**
     * Intent key for a boolean; when absent the quote is treated as having a destination (default
     * true).
     */
    public static final String EXTRA_FLAG_DESTINO = "EXTRA_FLAG_DESTINO";

    private Activity activity;

    /**
     * Read from the Intent extra under CalculoServicoItem.EXTRA_KEY; carregarDados dereferences it
     * without a check, so the launching code has to supply it.
     */
    private CalculoServicoItem objCalculoServicoItem;
    /**
     * False switches the charge message to the no-destination text and the total to the
     * R.string.valor_maior format.
     */
    private boolean flagDestino;

    private ImageView imgServico;
    private TextView textServicoNome;
    private TextView textServicoMensagem;
    private TextView textCobranca;
    private ViewGroup layoutValorTarifaMinima;
    private TextView textValorTarifaMinima;
    private ViewGroup layoutValorPrecoBase;
    private TextView textValorPrecoBase;
    private ViewGroup layoutValorTempo;
    private TextView textValorTempo;
    private ViewGroup layoutValorDistancia;
    private TextView textValorDistancia;
    private ViewGroup layoutValorRetiradaPassageiro;
    private TextView textValorRetiradaPassageiro;
    private ViewGroup layoutValorRetornoPrestador;
    private TextView textValorRetornoPrestador;
    private ViewGroup layoutValorCustoFixo;
    private TextView textValorCustoFixo;
    private ViewGroup layoutValorParadaAdicional;
    private TextView textValorParadaAdicional;
    private ViewGroup layoutValorTotalFaixaCidade;
    private TextView textValorTotalFaixaCidade;
    private ViewGroup layoutValorRetornoPagamento;
    private TextView textValorRetornoPagamento;
    private TextView textValorTotal;
    private TextView textValorSubtotal;
    private TextView textTarifaDinamica;
    private TextView textValorSaldoPendente;
    private TextView textValorCashBack;
    private TextView textMensagemCashBack;
    private TextView textDistanciaTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_servico_item_detalhe);

        setDisplayHomeAsUpEnabled(true, true);

        activity = this;

        objCalculoServicoItem = (CalculoServicoItem) getIntent().getSerializableExtra(CalculoServicoItem.EXTRA_KEY);
        flagDestino = getIntent().getBooleanExtra(EXTRA_FLAG_DESTINO, true);

        layoutValorTarifaMinima = (ViewGroup) findViewById(R.id.servico_item_detalhe_layout_valor_tarifa_minima);
        layoutValorPrecoBase = (ViewGroup) findViewById(R.id.servico_item_detalhe_layout_valor_preco_base);
        layoutValorTempo = (ViewGroup) findViewById(R.id.servico_item_detalhe_layout_valor_tempo);
        layoutValorDistancia = (ViewGroup) findViewById(R.id.servico_item_detalhe_layout_valor_distancia);
        layoutValorRetiradaPassageiro = (ViewGroup) findViewById(R.id.servico_item_detalhe_layout_valor_retirada_passageiro);
        layoutValorRetornoPrestador = (ViewGroup) findViewById(R.id.servico_item_detalhe_layout_valor_retorno_prestador);
        layoutValorCustoFixo = (ViewGroup) findViewById(R.id.servico_item_detalhe_layout_valor_custo_fixo);
        layoutValorParadaAdicional = (ViewGroup) findViewById(R.id.servico_item_detalhe_layout_valor_parada_adicional);
        layoutValorTotalFaixaCidade = (ViewGroup) findViewById(R.id.servico_item_detalhe_layout_valor_total_faixa_cidade);
        layoutValorRetornoPagamento = (ViewGroup) findViewById(R.id.servico_item_detalhe_layout_valor_retorno_pagamento);
        imgServico = (ImageView) findViewById(R.id.servico_item_detalhe_img);
        textServicoNome = (TextView) findViewById(R.id.servico_item_detalhe_text_nome);
        textServicoMensagem = (TextView) findViewById(R.id.servico_item_detalhe_text_mensagem);
        textCobranca = (TextView) findViewById(R.id.servico_item_detalhe_text_msg_cobranca);
        textValorTarifaMinima = (TextView) findViewById(R.id.servico_item_detalhe_text_valor_tarifa_minima);
        textValorPrecoBase = (TextView) findViewById(R.id.servico_item_detalhe_text_valor_preco_base);
        textValorTempo = (TextView) findViewById(R.id.servico_item_detalhe_text_valor_tempo);
        textValorDistancia = (TextView) findViewById(R.id.servico_item_detalhe_text_valor_distancia);
        textValorRetiradaPassageiro = (TextView) findViewById(R.id.servico_item_detalhe_text_valor_retirada_passageiro);
        textValorRetornoPrestador = (TextView) findViewById(R.id.servico_item_detalhe_text_valor_retorno_prestador);
        textValorCustoFixo = (TextView) findViewById(R.id.servico_item_detalhe_text_valor_custo_fixo);
        textValorParadaAdicional = (TextView) findViewById(R.id.servico_item_detalhe_text_valor_parada_adicional);
        textValorTotalFaixaCidade = (TextView) findViewById(R.id.servico_item_detalhe_text_valor_total_faixa_cidade);
        textValorRetornoPagamento = (TextView) findViewById(R.id.servico_item_detalhe_text_valor_retorno_pagamento);
        textValorTotal = (TextView) findViewById(R.id.servico_item_detalhe_text_valor_total);
        textValorSubtotal = (TextView) findViewById(R.id.servico_item_detalhe_text_valor_subtotal);
        textTarifaDinamica = (TextView) findViewById(R.id.servico_item_detalhe_text_tarifa_dinamica);
        textValorSaldoPendente = (TextView) findViewById(R.id.servico_item_detalhe_text_valor_saldo_pendente);
        textValorCashBack = (TextView) findViewById(R.id.servico_item_detalhe_text_valor_cashback);
        textMensagemCashBack = (TextView) findViewById(R.id.servico_item_detalhe_text_mensagem_cashback);
        textDistanciaTotal = (TextView) findViewById(R.id.servico_item_detalhe_text_distancia_total);

        // Needs every view above bound first, since it writes to all of them.
        carregarDados();
    }

    /**
     * Visibility and text are handled separately: visibility depends on the amounts, but every
     * row's text is set whether it is shown or not.
     */
    @SuppressWarnings("ConstantConditions")
    private void carregarDados() {

        // When the final value equals the minimum fare exactly, only the minimum-fare row shows
        // and all component rows are hidden; e.g. minimum 10.00 and value 10.00 shows just that
        // row.
        if (objCalculoServicoItem.getValorMinimo() == objCalculoServicoItem.getValor()) {
            layoutValorTarifaMinima.setVisibility(View.VISIBLE);
            layoutValorPrecoBase.setVisibility(View.GONE);
            layoutValorTempo.setVisibility(View.GONE);
            layoutValorDistancia.setVisibility(View.GONE);
            layoutValorRetiradaPassageiro.setVisibility(View.GONE);
            layoutValorRetornoPrestador.setVisibility(View.GONE);
            layoutValorCustoFixo.setVisibility(View.GONE);
            layoutValorParadaAdicional.setVisibility(View.GONE);
            layoutValorTotalFaixaCidade.setVisibility(View.GONE);

        } else {
            // Otherwise each component row shows only when its amount is positive, e.g. base 5.00
            // and time 0 shows the base row and hides the time row.
            layoutValorTarifaMinima.setVisibility(View.GONE);
            layoutValorPrecoBase.setVisibility(objCalculoServicoItem.getValorBase() > 0 ? View.VISIBLE : View.GONE);
            layoutValorTempo.setVisibility(objCalculoServicoItem.getValorTempo() > 0 ? View.VISIBLE : View.GONE);
            layoutValorDistancia.setVisibility(objCalculoServicoItem.getValorDistancia() > 0 ? View.VISIBLE : View.GONE);
            layoutValorRetiradaPassageiro.setVisibility(objCalculoServicoItem.getValorRetiradaPassageiro() > 0 ? View.VISIBLE : View.GONE);
            layoutValorRetornoPrestador.setVisibility(objCalculoServicoItem.getValorRetornoPrestador() > 0 ? View.VISIBLE : View.GONE);
            layoutValorCustoFixo.setVisibility(objCalculoServicoItem.getCustoFixo() > 0 ? View.VISIBLE : View.GONE);
            layoutValorParadaAdicional.setVisibility(objCalculoServicoItem.getValorParadaAdicional() > 0 ? View.VISIBLE : View.GONE);
            layoutValorTotalFaixaCidade.setVisibility(objCalculoServicoItem.getValorTotalFaixaPrecoCidade() > 0 ? View.VISIBLE : View.GONE);
        }
        // Decided outside both branches, so this row can appear next to the minimum-fare row.
        layoutValorRetornoPagamento.setVisibility(objCalculoServicoItem.getValorRetornoPagamentoAux() > 0 ? View.VISIBLE : View.GONE);
        // All four start hidden and are reopened below only when they apply.
        textValorSubtotal.setVisibility(View.GONE);
        textTarifaDinamica.setVisibility(View.GONE);
        textValorSaldoPendente.setVisibility(View.GONE);
        textValorCashBack.setVisibility(View.GONE);

        // The subtotal shows when the dynamic factor is not 1 or a pending balance is nonzero
        // (negative included); e.g. factor 1.5 with pending 0 shows the subtotal and
        // dynamic-tariff lines but not the pending line.
        if (objCalculoServicoItem.getFatorTabelaDinamicaAux() != 1 || objCalculoServicoItem.getSaldoPendente() != 0) {
            textValorSubtotal.setVisibility(View.VISIBLE);
            if (objCalculoServicoItem.getFatorTabelaDinamicaAux() != 1) {
                textTarifaDinamica.setVisibility(View.VISIBLE);
            }
            if (objCalculoServicoItem.getSaldoPendente() != 0) {
                textValorSaldoPendente.setVisibility(View.VISIBLE);
            }
        }

        // The icon loads only when a non-empty source is present; otherwise nothing is loaded into
        // the image view. RESOURCE keeps the decoded, transformed image in Glide's disk cache.
        if (!TextUtils.isEmpty(objCalculoServicoItem.getIcone())) {
            Glide.with(activity).load(objCalculoServicoItem.getIcone())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgServico);
        }
        textServicoNome.setText(objCalculoServicoItem.getServicoNome());
        textServicoMensagem.setText(objCalculoServicoItem.getMensagem());
        // Chosen in order: no destination gives the no-destination text, a pre-calculated price
        // gives null and leaves the line empty, otherwise the text depends on whether pickup is
        // both recalculated and charged.
        textCobranca.setText(!flagDestino ?
                getString(R.string.servico_item_detalhe_msg_sem_destino) :
                objCalculoServicoItem.isPrecoPreCalculado() ?
                        null :
                        objCalculoServicoItem.isRecalcularRetiradaPassageiro()
                                && objCalculoServicoItem.isCobrarRetiradaPassageiro() ?
                                getString(R.string.servico_item_detalhe_msg_pre_calculado_false_recalcular_retirada) :
                                getString(R.string.servico_item_detalhe_msg_pre_calculado_false)
        );
        // Every amount uses R.string.valor with the currency symbol as first argument and the
        // amount as second.
        textValorTarifaMinima.setText(getString(R.string.valor, getString(R.string.moeda), objCalculoServicoItem.getValorMinimo()));
        textValorPrecoBase.setText(getString(R.string.valor, getString(R.string.moeda), objCalculoServicoItem.getValorBase()));
        textValorTempo.setText(getString(R.string.valor, getString(R.string.moeda), objCalculoServicoItem.getValorTempo()));
        textValorDistancia.setText(getString(R.string.valor, getString(R.string.moeda), objCalculoServicoItem.getValorDistancia()));
        textValorRetiradaPassageiro.setText(getString(R.string.valor, getString(R.string.moeda), objCalculoServicoItem.getValorRetiradaPassageiro()));
        textValorRetornoPrestador.setText(getString(R.string.valor, getString(R.string.moeda), objCalculoServicoItem.getValorRetornoPrestador()));
        textValorCustoFixo.setText(getString(R.string.valor, getString(R.string.moeda), objCalculoServicoItem.getCustoFixo()));
        textValorParadaAdicional.setText(getString(R.string.valor, getString(R.string.moeda), objCalculoServicoItem.getValorParadaAdicional()));
        textValorTotalFaixaCidade.setText(getString(R.string.valor, getString(R.string.moeda), objCalculoServicoItem.getValorTotalFaixaPrecoCidade()));
        textValorRetornoPagamento.setText(getString(R.string.valor, getString(R.string.moeda), objCalculoServicoItem.getValorRetornoPagamentoAux()));
        // Without a destination the total uses R.string.valor_maior instead of R.string.valor.
        textValorTotal.setText(getString(flagDestino ? R.string.valor : R.string.valor_maior, getString(R.string.moeda), objCalculoServicoItem.getValorTotal()));
        // Subtotal and pending balance nest an already formatted amount inside their own label
        // string.
        textValorSubtotal.setText(getString(R.string.servico_item_detalhe_valor_subtotal, getString(R.string.valor, getString(R.string.moeda), objCalculoServicoItem.getValorSubtotal())));
        // The text shows getFatorTabelaDinamica, while the visibility test above uses
        // getFatorTabelaDinamicaAux.
        textTarifaDinamica.setText(getString(R.string.servico_item_detalhe_tarifa_dinamica, AppUtil.formatDecimal(objCalculoServicoItem.getFatorTabelaDinamica(), 0, 2)));
        textValorSaldoPendente.setText(getString(R.string.servico_item_detalhe_valor_saldo_pendente, getString(R.string.valor, getString(R.string.moeda), objCalculoServicoItem.getSaldoPendente())));

        // Any nonzero cashback makes the line visible; only type IDs 2 and 1 set its text here, so
        // any other ID leaves the text untouched by this method.
        if (objCalculoServicoItem.getValorCashBack() != 0) {
            textValorCashBack.setVisibility(View.VISIBLE);
            // Type 2 shows the cashback as a fixed amount.
            if (objCalculoServicoItem.getTipoCashBackID() == 2L) {
                textValorCashBack.setText(getString(R.string.servico_item_detalhe_valor_cashback, getString(R.string.valor, getString(R.string.moeda), objCalculoServicoItem.getValorCashBack())));

            } else if (objCalculoServicoItem.getTipoCashBackID() == 1L) {
                // Type 1 treats the cashback as a percentage of getValor: value 40.00 and cashback
                // 5 give 40 / 100 * 5 = 2.00, shown next to the percentage itself.
                double valorCashBack = objCalculoServicoItem.getValor() / 100d * objCalculoServicoItem.getValorCashBack();
                textValorCashBack.setText(getString(R.string.servico_item_detalhe_valor_cashback_percentual, String.valueOf(objCalculoServicoItem.getValorCashBack()), getString(R.string.valor, getString(R.string.moeda), valorCashBack)));
            }
            // The extra cashback message only accompanies the percentage type.
            if (objCalculoServicoItem.getTipoCashBackID() == 1L) {
                textMensagemCashBack.setVisibility(View.VISIBLE);
            }
        }

        // The distance is multiplied by 1000 and truncated to int before formatting, e.g. 2.3456
        // becomes 2345.
        textDistanciaTotal.setText(AppUtil.getDistanceText(getResources(), (int) (objCalculoServicoItem.getDistancia() * 1000)));

    }
}
