/*
 * Shows the screen for a finished request: it reads the request, provider vehicle and ad model
 * from the launching Intent, picks which payment layout to show, and shows cashback when there is
 * any. An ad is shown once in onCreate, and its activity opens only on the first creation; a flag
 * kept in the saved state stops recreations from opening it again. Later ads that arrive on the
 * local broadcast "ACTION_ANUNCIO_GET" are drawn into the same view. Back and the home button send
 * "ACTION_VERIFICAR_AVALIACAO", while the rating button opens the review screen and finishes this
 * one.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.ModelAnuncios;
import br.com.wellaren.cluberlibrary.classe.PrestadorVeiculo;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.view.AnuncioView;

import com.airbnb.lottie.LottieAnimationView;

public class SolicitacaoOkActivity extends BaseActivity
{
	public final static String TAG = SolicitacaoOkActivity.class.getSimpleName();

	private Activity activity;

	/**
	 * Starts true so the first ad display may open its activity; carregarAnuncio clears it, and
	 * onSaveInstanceState keeps the cleared value across recreation.
	 */
	private boolean showAnuncioActivity = true;

	private ViewGroup layoutCobrar;
	private ViewGroup layoutNaoCobrar;
	private ViewGroup layoutDetalhe;
	private ViewGroup layoutCashback;
	private ViewGroup layoutSaldoParcial;

	private TextView textValor;
	private TextView textFormaPagamento;
	private TextView textNaoCobrarValor;
	private TextView textCashback;
	private TextView textSaldoParcial;

	private Button btnAvaliacao;

	private AnuncioView anuncioView;

	private LottieAnimationView lavCashback;

	private SolicitacaoCliente objSolicitacaoCliente;
	private PrestadorVeiculo objPrestadorVeiculo;
	private ModelAnuncios objModelAnuncios;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_solicitacao_ok);

		activity = this;

		// The request extra must be present because carregarDados dereferences it unchecked; the
		// ad extra may be null, since carregarAnuncio tests it.
		objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
		objPrestadorVeiculo = (PrestadorVeiculo) getIntent().getSerializableExtra(PrestadorVeiculo.EXTRA_KEY);
		objModelAnuncios = (ModelAnuncios) getIntent().getSerializableExtra(ModelAnuncios.EXTRA_KEY);

		layoutCobrar = findViewById(R.id.solicitacao_ok_layout_cobrar);
		layoutNaoCobrar = findViewById(R.id.solicitacao_ok_layout_nao_cobrar);
		layoutDetalhe = findViewById(R.id.solicitacao_ok_layout_detalhe);
		layoutCashback = findViewById(R.id.solicitacao_ok_layout_cashback);
		layoutSaldoParcial = findViewById(R.id.solicitacao_ok_layout_saldo_parcial);

		textValor = findViewById(R.id.solicitacao_ok_text_valor);
		textFormaPagamento = findViewById(R.id.solicitacao_ok_text_forma_pagamento);
		textNaoCobrarValor = findViewById(R.id.solicitacao_ok_text_nao_cobrar_valor);
		textCashback = findViewById(R.id.solicitacao_ok_label_cashback);
		textSaldoParcial = findViewById(R.id.solicitacao_ok_text_valor_saldo_parcial);

		btnAvaliacao = findViewById(R.id.solicitacao_ok_btn_avaliacao);

		anuncioView = findViewById(R.id.solicitacao_ok_anuncio_view);

		lavCashback = findViewById(R.id.solicitacao_ok_img_cashback);

		btnAvaliacao.setOnClickListener(btnAvaliacaoClickListener);
		layoutDetalhe.setOnClickListener(layoutDetalheClickListener);

		// The flag is restored before carregarAnuncio runs, so a recreated screen passes false and
		// does not reopen the ad activity.
		if (savedInstanceState != null)
		{
			showAnuncioActivity = savedInstanceState.getBoolean("STATE_SHOW_ANUNCIO_ACTIVITY");
		}

		carregarAnuncio();

		carregarDados();

		IntentFilter filter = new IntentFilter("ACTION_ANUNCIO_GET");
		// The receiver is registered on the application context, and onDestroy unregisters it from
		// the LocalBroadcastManager of that same context.
		LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mAnuncioReceiver, filter);
	}

	private void carregarDados()
	{
		// Both payment layouts start hidden, and each branch below makes exactly one of them
		// visible.
		layoutCobrar.setVisibility(View.GONE);
		layoutNaoCobrar.setVisibility(View.GONE);

		// When payment goes through the app, the "do not charge" layout shows the full total, and
		// the payment text adds the partial-balance description only when that balance is nonzero.
		if (objSolicitacaoCliente.getObjFormaPagamento().isViaApp())
		{
			layoutNaoCobrar.setVisibility(View.VISIBLE);
			textNaoCobrarValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorTotal()));

			if (objSolicitacaoCliente.getSaldoParcial() == 0)
			{
				textFormaPagamento.setText(objSolicitacaoCliente.getObjFormaPagamento().getDescricao());
			}
			else
			{
				String formaPagamento = objSolicitacaoCliente.getObjFormaPagamento().getDescricao() + " + " + objSolicitacaoCliente.getDescricaoSaldoParcial();

				textFormaPagamento.setText(formaPagamento);
			}
		}
		else
		{
			// The amount to collect is the total minus the partial balance. For example, total 30
			// and balance 10 gives 20, so the charge layout shows 20 and a balance line of 10. A
			// balance of 30 or more gives 0 or less, so the "do not charge" layout shows the full
			// 30.
			double totalPagar = objSolicitacaoCliente.getValorTotal() - objSolicitacaoCliente.getSaldoParcial();

			if (totalPagar <= 0)
			{
				layoutNaoCobrar.setVisibility(View.VISIBLE);
				textNaoCobrarValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorTotal()));
			}
			else
			{
				layoutCobrar.setVisibility(View.VISIBLE);
				textValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorTotal() - objSolicitacaoCliente.getSaldoParcial()));
				textFormaPagamento.setText(objSolicitacaoCliente.getObjFormaPagamento().getDescricao());

				// The balance line appears only for a positive balance; otherwise the layout keeps
				// the visibility it had in the XML.
				if (objSolicitacaoCliente.getSaldoParcial() > 0)
				{
					layoutSaldoParcial.setVisibility(View.VISIBLE);
					textSaldoParcial.setText(getString(R.string.solicitacao_ok_text_valor_saldo_parcial, getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getSaldoParcial()), objSolicitacaoCliente.getDescricaoSaldoParcial()));
				}
			}
		}

		// The cashback block is shown only for a positive value; the message is built by the
		// request object from the given string resource.
		if (objSolicitacaoCliente.getValorCashBack() > 0)
		{
			layoutCashback.setVisibility(View.VISIBLE);

			String texto = objSolicitacaoCliente.getMensagemCashBack(getResources(), R.string.solicitacao_ok_label_cashback);

			textCashback.setText(texto);
		}
	}

	private void carregarAnuncio()
	{
		anuncioView.setVisibility(View.GONE);

		if (objModelAnuncios != null)
		{
			objModelAnuncios.showViewAndOpenActivity(activity, anuncioView, TAG, showAnuncioActivity);

			// Cleared after the first display, so only the first call ever asks for the ad
			// activity.
			showAnuncioActivity = false;
		}
	}

	private View.OnClickListener btnAvaliacaoClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(activity, AvaliacaoActivity.class);
			// The review screen receives all three objects, and finish removes this screen so that
			// going back from the review does not return here.
			intent.putExtra("EXTRA_VERIFICAR_PENDENTE", true);
			intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
			intent.putExtra(PrestadorVeiculo.EXTRA_KEY, objPrestadorVeiculo);
			intent.putExtra(ModelAnuncios.EXTRA_KEY, objModelAnuncios);
			startActivity(intent);

			finish();
		}
	};

	private View.OnClickListener layoutDetalheClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(activity, SolicitacaoOkDetalheActivity.class);
			intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
			startActivity(intent);
		}
	};

	private void verificarAvaliacaoPendente()
	{
		// This broadcast carries no extras; it only signals the check to whatever receiver listens
		// for this action.
		Intent intent = new Intent("ACTION_VERIFICAR_AVALIACAO");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	@Override
	public void onBackPressed()
	{
		// The screen is finished by super first, and the pending-review check is then broadcast.
		super.onBackPressed();

		verificarAvaliacaoPendente();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The home button sends the same check as back, then lets super handle the
				// navigation and supply the return value.
				verificarAvaliacaoPendente();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mAnuncioReceiver);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The flag is written before super so it is part of the saved state the system receives.
		outState.putBoolean("STATE_SHOW_ANUNCIO_ACTIVITY", showAnuncioActivity);

		super.onSaveInstanceState(outState);
	}

	private BroadcastReceiver mAnuncioReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			LogUtil.d(TAG, "mAnuncioReceiver: " + intent.getAction());

			// Only the ad action is handled. A missing ad extra leaves the current view unchanged,
			// and showView only draws the ad without opening its activity.
			if (intent.getAction().equals("ACTION_ANUNCIO_GET"))
			{
				ModelAnuncios modelAnuncios = (ModelAnuncios) intent.getSerializableExtra(ModelAnuncios.EXTRA_KEY);
				if (modelAnuncios != null)
				{
					modelAnuncios.showView(anuncioView, TAG);
				}
			}
		}
	};
}
