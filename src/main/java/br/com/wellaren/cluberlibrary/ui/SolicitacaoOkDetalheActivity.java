/*
 * Shows the price breakdown of one request, using a SolicitacaoCliente that arrives as a
 * serializable intent extra. onCreate inflates the layout, reads that object and binds every row
 * container and text view into fields. It then calls carregarDados, which decides from the
 * object's flags and amounts which rows are shown and fills every text. carregarDados reads only
 * fields set in onCreate, so it must run after all of them are bound.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.util.AppUtil;

/**
 * The launching intent must carry a SolicitacaoCliente under SolicitacaoCliente.EXTRA_KEY. Without
 * it the field stays null, and the first check in carregarDados throws a NullPointerException.
 */
public class SolicitacaoOkDetalheActivity extends BaseActivity {
	public static final String TAG = "SolicitacaoOkDetalheActivity";
	
	private Activity activity;
	/**
	 * The one source for every amount, flag and visibility choice on this screen; it is assigned
	 * once in onCreate and never replaced.
	 */
	private SolicitacaoCliente objSolicitacaoCliente;
	
	/**
	 * Each of these containers wraps a whole label-and-value row, so setting its visibility hides
	 * or shows the label together with its amount.
	 */
	private ViewGroup layoutValorCombinado;
	private ViewGroup layoutValorTarifaMinima;
	private ViewGroup layoutValorPrecoBase;
	private ViewGroup layoutValorTempo;
	private ViewGroup layoutValorDistancia;
	private ViewGroup layoutValorRetiradaPassageiro;
	private ViewGroup layoutValorRetornoPrestador;
	private ViewGroup layoutValorCustoFixo;
	private ViewGroup layoutValorParadaAdicional;
	private ViewGroup layoutValorTotalFaixaCidade;
	private ViewGroup layoutValorRetornoPagamento;
	private ViewGroup layoutValorEspera;
	private ViewGroup layoutValorSubtotal;
	private ViewGroup layoutTarifaDinamica;
	private ViewGroup layoutValorSaldoPendente;
	private ViewGroup layoutValorDesconto;
	private ViewGroup layoutValorCashBack;
	private ViewGroup layoutValorGorjeta;
	private ViewGroup layoutValorPagamento;
	private ViewGroup layoutSaldoParcial;
	
	/**
	 * Value views. Most get their text in carregarDados whether or not their row is visible, so
	 * visibility alone decides what the user sees.
	 */
	private TextView textTempo;
	private TextView textDistancia;
	private TextView textValorViagem;
	private TextView textFormaPagamento;
	private TextView textNumeroViagem;
	
	private TextView textValorCombinado;
	private TextView textValorTarifaMinima;
	private TextView textValorPrecoBase;
	private TextView textValorTempo;
	private TextView textValorDistancia;
	private TextView textValorRetiradaPassageiro;
	private TextView textValorRetornoPrestador;
	private TextView textValorCustoFixo;
	private TextView textValorParadaAdicional;
	private TextView textValorTotalFaixaCidade;
	private TextView textValorRetornoPagamento;
	private TextView textValorTotal;
	
	private TextView textValorEspera;
	private TextView textValorSubtotal;
	private TextView textTarifaDinamica;
	private TextView textValorSaldoPendente;
	private TextView textValorDesconto;
	private TextView textValorCashBack;
	private TextView textValorGorjeta;
	
	/**
	 * Unlike the other rows, these two rows also get their label text at runtime, because the
	 * label names the payment method or the partial balance.
	 */
	private TextView textSaldoParcial;
	private TextView labelSaldoParcial;
	private TextView textValorPagamento;
	private TextView labelValorPagamento;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they would find no views.
		setContentView(R.layout.activity_solicitacao_ok_detalhe);
		setDisplayHomeAsUpEnabled(true, true);
		
		activity = this;
		// The object is deserialized from the extra, so this screen works on its own copy and
		// nothing written back here would reach the caller.
		objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
		
		// The casts require each id to be a ViewGroup in activity_solicitacao_ok_detalhe; a
		// different view type there throws ClassCastException at startup.
		layoutValorCombinado = (ViewGroup) findViewById(R.id.solicitacao_ok_layout_valor_combinado);
		layoutValorTarifaMinima = (ViewGroup) findViewById(R.id.solicitacao_ok_layout_valor_tarifa_minima);
		layoutValorPrecoBase = (ViewGroup) findViewById(R.id.solicitacao_ok_layout_valor_preco_base);
		layoutValorTempo = (ViewGroup) findViewById(R.id.solicitacao_ok_layout_valor_tempo);
		layoutValorDistancia = (ViewGroup) findViewById(R.id.solicitacao_ok_layout_valor_distancia);
		layoutValorRetiradaPassageiro = (ViewGroup) findViewById(R.id.solicitacao_ok_layout_valor_retirada_passageiro);
		layoutValorRetornoPrestador = (ViewGroup) findViewById(R.id.solicitacao_ok_layout_valor_retorno_prestador);
		layoutValorCustoFixo = (ViewGroup) findViewById(R.id.solicitacao_ok_layout_valor_custo_fixo);
		layoutValorParadaAdicional = (ViewGroup) findViewById(R.id.solicitacao_ok_layout_valor_parada_adicional);
		layoutValorTotalFaixaCidade = (ViewGroup) findViewById(R.id.solicitacao_ok_layout_valor_total_faixa_cidade);
		layoutValorRetornoPagamento = (ViewGroup) findViewById(R.id.solicitacao_ok_layout_valor_retorno_pagamento);
		layoutValorEspera = (ViewGroup) findViewById(R.id.solicitacao_ok_layout_valor_espera);
		
		layoutValorSubtotal = (ViewGroup) findViewById(R.id.solicitacao_ok_layout_valor_subtotal);
		layoutTarifaDinamica = (ViewGroup) findViewById(R.id.solicitacao_ok_layout_tarifa_dinamica);
		layoutValorSaldoPendente = (ViewGroup) findViewById(R.id.solicitacao_ok_layout_valor_saldo_pendente);
		layoutValorDesconto = (ViewGroup) findViewById(R.id.solicitacao_ok_layout_valor_desconto);
		layoutValorCashBack = (ViewGroup) findViewById(R.id.solicitacao_ok_layout_valor_cashback);
		layoutValorGorjeta = (ViewGroup) findViewById(R.id.solicitacao_ok_layout_valor_gorjeta);
		layoutValorPagamento = (ViewGroup) findViewById(R.id.solicitacao_ok_layout_valor_pagamento);
		layoutSaldoParcial = (ViewGroup) findViewById(R.id.solicitacao_ok_layout_saldo_parcial);
		
		textTempo = (TextView) findViewById(R.id.solicitacao_ok_text_tempo);
		textDistancia = (TextView) findViewById(R.id.solicitacao_ok_text_distancia);
		textValorViagem = (TextView) findViewById(R.id.solicitacao_ok_text_valor_viagem);
		textFormaPagamento = (TextView) findViewById(R.id.solicitacao_ok_text_forma_pagamento);
		textNumeroViagem = (TextView) findViewById(R.id.solicitacao_ok_text_numero_viagem);
		textValorCombinado = (TextView) findViewById(R.id.solicitacao_ok_text_valor_combinado);
		textValorTarifaMinima = (TextView) findViewById(R.id.solicitacao_ok_text_valor_tarifa_minima);
		textValorPrecoBase = (TextView) findViewById(R.id.solicitacao_ok_text_valor_preco_base);
		textValorTempo = (TextView) findViewById(R.id.solicitacao_ok_text_valor_tempo);
		textValorDistancia = (TextView) findViewById(R.id.solicitacao_ok_text_valor_distancia);
		textValorRetiradaPassageiro = (TextView) findViewById(R.id.solicitacao_ok_text_valor_retirada_passageiro);
		textValorRetornoPrestador = (TextView) findViewById(R.id.solicitacao_ok_text_valor_retorno_prestador);
		textValorCustoFixo = (TextView) findViewById(R.id.solicitacao_ok_text_valor_custo_fixo);
		textValorParadaAdicional = (TextView) findViewById(R.id.solicitacao_ok_text_valor_parada_adicional);
		textValorTotalFaixaCidade = (TextView) findViewById(R.id.solicitacao_ok_text_valor_total_faixa_cidade);
		textValorRetornoPagamento = (TextView) findViewById(R.id.solicitacao_ok_text_valor_retorno_pagamento);
		textValorTotal = (TextView) findViewById(R.id.solicitacao_ok_text_valor_total);
		textValorEspera = (TextView) findViewById(R.id.solicitacao_ok_text_valor_espera);
		
		textValorSubtotal = (TextView) findViewById(R.id.solicitacao_ok_text_valor_subtotal);
		textTarifaDinamica = (TextView) findViewById(R.id.solicitacao_ok_text_tarifa_dinamica);
		textValorSaldoPendente = (TextView) findViewById(R.id.solicitacao_ok_text_valor_saldo_pendente);
		textValorDesconto = (TextView) findViewById(R.id.solicitacao_ok_text_valor_desconto);
		textValorCashBack = (TextView) findViewById(R.id.solicitacao_ok_text_valor_cashback);
		textValorGorjeta = (TextView) findViewById(R.id.solicitacao_ok_text_valor_gorjeta);
		
		textSaldoParcial = (TextView) findViewById(R.id.solicitacao_ok_text_saldo_parcial);
		labelSaldoParcial = (TextView) findViewById(R.id.solicitacao_ok_label_saldo_parcial);
		textValorPagamento = (TextView) findViewById(R.id.solicitacao_ok_text_valor_pagamento);
		labelValorPagamento = (TextView) findViewById(R.id.solicitacao_ok_label_valor_pagamento);
		
		// Called last, after every field above is bound, because it dereferences all of them.
		carregarDados();
	}
	
	/**
	 * Works in four steps: choose the component rows, choose the adjustment rows, fill all the
	 * texts including the split-payment rows, then handle the cashback and tip rows. Later
	 * visibility calls override earlier ones for the same row.
	 */
	private void carregarDados() {
		// An agreed price or an applied minimum fare replaces the itemized components, so all nine
		// component rows are hidden and one summary row is shown instead.
		if (objSolicitacaoCliente.isValorCombinado() || objSolicitacaoCliente.isTarifaMinimaAplicada()) {
			layoutValorPrecoBase.setVisibility(View.GONE);
			layoutValorTempo.setVisibility(View.GONE);
			layoutValorDistancia.setVisibility(View.GONE);
			layoutValorRetiradaPassageiro.setVisibility(View.GONE);
			layoutValorRetornoPrestador.setVisibility(View.GONE);
			layoutValorCustoFixo.setVisibility(View.GONE);
			layoutValorParadaAdicional.setVisibility(View.GONE);
			layoutValorTotalFaixaCidade.setVisibility(View.GONE);
			layoutValorEspera.setVisibility(View.GONE);
			
			// If both flags are true, the agreed-price row wins and the minimum-fare row stays
			// hidden.
			if (objSolicitacaoCliente.isValorCombinado()) {
				layoutValorCombinado.setVisibility(View.VISIBLE);
				layoutValorTarifaMinima.setVisibility(View.GONE);
			} else {
				layoutValorCombinado.setVisibility(View.GONE);
				layoutValorTarifaMinima.setVisibility(View.VISIBLE);
			}
		} else {
			// Itemized case: each component row appears only when its amount is strictly positive.
			// For example, getValorTempo 0 and getValorDistancia 8.40 hide the time row and show
			// the distance row. Negative amounts are also hidden.
			layoutValorCombinado.setVisibility(View.GONE);
			layoutValorTarifaMinima.setVisibility(View.GONE);
			layoutValorPrecoBase.setVisibility(objSolicitacaoCliente.getValorBase() > 0 ? View.VISIBLE: View.GONE);
			layoutValorTempo.setVisibility(objSolicitacaoCliente.getValorTempo() > 0 ? View.VISIBLE: View.GONE);
			layoutValorDistancia.setVisibility(objSolicitacaoCliente.getValorDistancia() > 0 ? View.VISIBLE: View.GONE);
			layoutValorRetiradaPassageiro.setVisibility(objSolicitacaoCliente.getValorRetiradaPassageiro() > 0 ? View.VISIBLE: View.GONE);
			layoutValorRetornoPrestador.setVisibility(objSolicitacaoCliente.getValorRetornoPrestador() > 0 ? View.VISIBLE: View.GONE);
			layoutValorCustoFixo.setVisibility(objSolicitacaoCliente.getCustoFixo() > 0 ? View.VISIBLE: View.GONE);
			layoutValorParadaAdicional.setVisibility(objSolicitacaoCliente.getValorParadaAdicional() > 0 ? View.VISIBLE: View.GONE);
			layoutValorTotalFaixaCidade.setVisibility(objSolicitacaoCliente.getValorTotalFaixaPrecoCidade() > 0 ? View.VISIBLE: View.GONE);
			layoutValorEspera.setVisibility(objSolicitacaoCliente.getValorEspera() > 0 ? View.VISIBLE: View.GONE);
		}
		
		// This row is decided outside the branch above, so it can appear even with an agreed price
		// or a minimum fare.
		layoutValorRetornoPagamento.setVisibility(objSolicitacaoCliente.getValorRetornoPagamento() > 0 ? View.VISIBLE: View.GONE);
		
		// All four adjustment rows start hidden, so the block below only has to switch on the ones
		// that apply.
		layoutValorSubtotal.setVisibility(View.GONE);
		layoutTarifaDinamica.setVisibility(View.GONE);
		layoutValorSaldoPendente.setVisibility(View.GONE);
		layoutValorDesconto.setVisibility(View.GONE);
		
		// The subtotal row appears when the price is not agreed and at least one adjustment
		// exists: the dynamic factor is not exactly 1.0, the pending balance is non-zero, or the
		// discount is positive. Example: factor 1.5, balance 0 and discount 0 shows the subtotal
		// and dynamic-fare rows only.
		if (!objSolicitacaoCliente.isValorCombinado() && (objSolicitacaoCliente.getFatorTabelaDinamicaAux() != 1.0 ||
				objSolicitacaoCliente.getSaldoPendente() != 0 || objSolicitacaoCliente.getValorDesconto() > 0)) {
			layoutValorSubtotal.setVisibility(View.VISIBLE);
			
			// The comparison with 1.0 is exact, so any factor that differs from 1.0 even slightly
			// shows this row.
			if (objSolicitacaoCliente.getFatorTabelaDinamicaAux() != 1.0 && !objSolicitacaoCliente.isValorCombinado()) {
				layoutTarifaDinamica.setVisibility(View.VISIBLE);
			}
			
			// The test is non-zero rather than positive, so a negative pending balance is shown as
			// well.
			if (objSolicitacaoCliente.getSaldoPendente() != 0 && !objSolicitacaoCliente.isValorCombinado()) {
				layoutValorSaldoPendente.setVisibility(View.VISIBLE);
			}
			
			if (objSolicitacaoCliente.getValorDesconto() > 0) {
				layoutValorDesconto.setVisibility(View.VISIBLE);
			}
		}
		
		// The nested Solicitacao supplies the duration and distance as ready-made text and the
		// request number.
		final Solicitacao objSolicitacao = objSolicitacaoCliente.getObjSolicitacao();
		textTempo.setText(objSolicitacao.getTempoTotalText());
		textDistancia.setText(objSolicitacao.getDistanciaTotalText());
		// The valor string takes two arguments, the currency text from moeda and the amount, and
		// every amount on this screen uses it.
		textValorViagem.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValor()));
		textFormaPagamento.setText(objSolicitacaoCliente.getObjFormaPagamento().getDescricao());
		
		// Split payment: part of the fare is covered by a partial balance, so each part gets its
		// own row. Example: getValorTotal 30.00 with getSaldoParcial 12.50 shows 17.50 against the
		// payment method and 12.50 against the partial balance. When the partial balance is zero
		// or less, these two rows keep their visibility from the layout, because nothing here sets
		// them.
		if (objSolicitacaoCliente.getSaldoParcial() > 0) {
			textFormaPagamento.setText(objSolicitacaoCliente.getObjFormaPagamento().getDescricao() + " + " + objSolicitacaoCliente.getDescricaoSaldoParcial());
			
			layoutValorPagamento.setVisibility(View.VISIBLE);
			layoutSaldoParcial.setVisibility(View.VISIBLE);
			
			labelValorPagamento.setText(getString(R.string.solicitacao_ok_valor_forma_pagamento, objSolicitacaoCliente.getObjFormaPagamento().getDescricao()));
			labelSaldoParcial.setText(getString(R.string.solicitacao_ok_valor_forma_pagamento, objSolicitacaoCliente.getDescricaoSaldoParcial()));
			textValorPagamento.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorTotal() - objSolicitacaoCliente.getSaldoParcial()));
			textSaldoParcial.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getSaldoParcial()));
		}
		
		// Converted to String first, because setText with a plain int would be read as a string
		// resource id.
		textNumeroViagem.setText(String.valueOf(objSolicitacao.getSolicitacaoID()));
		// The agreed-price row shows getValor, the same amount as the main fare text above.
		textValorCombinado.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValor()));
		textValorTarifaMinima.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorTarifaMinima()));
		textValorPrecoBase.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorBase()));
		textValorTempo.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorTempo()));
		textValorDistancia.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorDistancia()));
		textValorRetiradaPassageiro.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorRetiradaPassageiro()));
		textValorRetornoPrestador.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorRetornoPrestador()));
		textValorCustoFixo.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getCustoFixo()));
		textValorParadaAdicional.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorParadaAdicional()));
		textValorTotalFaixaCidade.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorTotalFaixaPrecoCidade()));
		textValorRetornoPagamento.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorRetornoPagamento()));
		textValorEspera.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorEspera()));
		// The next assignment to this view below replaces this text, so the discount row ends up
		// showing getValorDescontoNegativo.
		textValorDesconto.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorDesconto()));
		textValorSaldoPendente.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getSaldoPendente()));
		textValorTotal.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorTotal()));
		textValorSubtotal.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorSubtotal()));
		// The dynamic factor is formatted by AppUtil.formatDecimal and inserted into the
		// fator_tarifa_dinamica string, not into the currency format.
		textTarifaDinamica.setText(getString(R.string.fator_tarifa_dinamica, AppUtil.formatDecimal(objSolicitacaoCliente.getFatorTabelaDinamicaAux(), 0, 2)));
		textValorSaldoPendente.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getSaldoPendente()));
		// This is the final text of the discount row. It uses the negated-discount getter, whereas
		// the visibility test above uses the positive getValorDesconto.
		textValorDesconto.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorDescontoNegativo()));
		
		// Cashback and tip set their text only when the row is shown, and they set their
		// visibility in both branches, so these two rows never depend on the layout's default.
		if (objSolicitacaoCliente.getValorCashBack() > 0) {
			layoutValorCashBack.setVisibility(View.VISIBLE);
			textValorCashBack.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorCashBack()));
		} else {
			layoutValorCashBack.setVisibility(View.GONE);
		}
		
		// A zero or negative tip hides the row and leaves its text as inflated.
		if (objSolicitacaoCliente.getValorGorjeta() > 0) {
			layoutValorGorjeta.setVisibility(View.VISIBLE);
			textValorGorjeta.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorGorjeta()));
		} else {
			layoutValorGorjeta.setVisibility(View.GONE);
		}
	}
}
