/*
 * Tests the payment picker opened for a solicitation, and the Cartao helpers that turn a payment
 * error response into an intent for the card token screen or for a web page. abrir starts the
 * picker with the solicitation extras. Here each fixed method shows a hint line besides its name,
 * and cards are listed after them. Choosing an approved card finishes the picker with a
 * FormaPagamento result, while a card under review leaves it open. The last test drives the token
 * screen to success, which changes the card's stored status.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cartao;
import br.com.wellaren.cluberlibrary.classe.FormaPagamento;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.DinheiroApi;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class FormaPagamentoActivityTest {
    private static Backend backend;
    private final Host host = new Host();
    private DinheiroApi dinheiro;
    private long clienteId;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Host.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void resetBackend() {
        backend.reset();
        dinheiro = backend.area(DinheiroApi.class);
        clienteId = (Long) backend.store.novoCliente("Maria Silva", "maria@exemplo.com", "123", "11999990000").get("ClienteID");
        // commit writes synchronously, so the client id is stored before abrir starts the picker.
        SharedPreferencesUtil.getAppSharedPreferences(host.application()).edit().putLong("USUARIO_ID", clienteId).commit();
    }

    private RecyclerView abrir() {
        Activity activity = host.start(new Intent(host.application(), FormaPagamentoActivity.class)
                .putExtra("EXTRA_SOLICITACAO", true)
                .putExtra("EXTRA_TIPO_SOLICITACAO", 1)
                .putExtra("EXTRA_SERVICO_ITEM_ID", 5L)
                .putExtra("EXTRA_LATITUDE", "-23.55")
                .putExtra("EXTRA_LONGITUDE", "-46.63")
                .putExtra("EXTRA_VALOR", 25.0));
        RecyclerView list = activity.findViewById(R.id.forma_pagamento_recyclerView);
        host.waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void pickerReturnsTheApprovedMethodChosen() {
        Map<String, Object> cartao = dinheiro.novoCartao(clienteId, "1111", 2, "Aprovado");
        dinheiro.novoCartao(clienteId, "2222", 1, "Em análise");
        RecyclerView list = abrir();
        Activity activity = host.current();
        // Unlike the acerto list, Dinheiro and Pix each carry a hint line here.
        assertEquals("[Dinheiro, Pague ao motorista, Pix, O código é gerado ao confirmar, **** **** **** 1111, Crédito - CLIENTE, Validade: 12/2099, "
                + "**** **** **** 2222, Crédito - CLIENTE, Validade: 12/2099, Em análise, + Cartão de Crédito]", Linhas.todas(list).toString());

        Linhas.linha(list, "2222").performClick();
        assertFalse(activity.isFinishing());

        Linhas.linha(list, "1111").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        FormaPagamento escolhida = (FormaPagamento) shadowOf(activity).getResultIntent().getSerializableExtra(FormaPagamento.EXTRA_KEY);
        // For a card, the result holds type 1, the card's id, a description built from "Cartão de
        // Crédito" and the last four digits, and the via-app flag.
        assertEquals(1, escolhida.getTipoPagamentoID());
        assertEquals((long) (Long) cartao.get("CartaoID"), escolhida.getCartaoID());
        assertEquals("Cartão de Crédito **** 1111", escolhida.getDescricao());
        assertTrue(escolhida.isViaApp());
    }

    @Test
    public void cardAddedFromThePickerIsListed() {
        RecyclerView list = abrir();
        Linhas.linha(list, "+ Cartão de Crédito").performClick();
        CartaoCadastroActivity cadastro = host.waitFor(CartaoCadastroActivity.class);
        ((EditText) cadastro.findViewById(R.id.cartao_cadastro_edit_numero_cartao)).setText("5555 5555 5555 4444");
        ((EditText) cadastro.findViewById(R.id.cartao_cadastro_edit_nome)).setText("Maria");
        ((EditText) cadastro.findViewById(R.id.cartao_cadastro_edit_validade_mes)).setText("01");
        ((EditText) cadastro.findViewById(R.id.cartao_cadastro_edit_validade_ano)).setText("99");
        ((EditText) cadastro.findViewById(R.id.cartao_cadastro_edit_cvv)).setText("321");
        // The number typed with spaces and the two-digit year are still accepted, and the card
        // ending 4444 is listed on return.
        cadastro.findViewById(R.id.cartao_cadastro_btn_ok).performClick();

        host.waitFor(FormaPagamentoActivity.class);
        host.waitUntil(() -> list.getAdapter() != null && Linhas.todas(list).contains("**** **** **** 4444"));
    }

    @Test
    public void paymentErrorsOpenTheCardTokenOrFingerprintScreenOnlyWhenAsked() throws Exception {
        // A response carrying only a Message gives no intent from either helper.
        assertNull(Cartao.getIntentCartaoToken(host.application(), new JSONObject("{\"Message\":\"Saldo insuficiente\"}"), clienteId));
        assertNull(Cartao.getIntentGetnetDeviceID(host.application(), new JSONObject("{\"Message\":\"Saldo insuficiente\"}"), clienteId));

        Intent web = Cartao.getIntentGetnetDeviceID(host.application(), new JSONObject("{\"GetnetDeviceIDUrl\":\"" + backend.url() + "Getnet\"}"), clienteId);
        // The URL from GetnetDeviceIDUrl gets the client id appended as usuarioID, and the intent
        // opens WebViewActivity.
        assertEquals(backend.url() + "Getnet?usuarioID=" + clienteId, web.getStringExtra(WebViewActivity.EXTRA_URL));
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());

        Map<String, Object> cartao = dinheiro.novoCartao(clienteId, "1111", 1, "Token vencido");
        // The seeded card map is serialized with Gson under CartaoToken, and the resulting intent
        // opens the token screen showing that card.
        Intent token = Cartao.getIntentCartaoToken(host.application(),
                new JSONObject(new Gson().toJson(Backend.obj("Message", "Confirme o cartão", "CartaoToken", cartao, "FilialID", 3))), clienteId);
        Activity tela = host.start(token);
        assertTrue(host.visibleTexts().contains("**** **** **** 1111"));

        ((EditText) tela.findViewById(R.id.cartao_token_edit_numero_cartao)).setText("4111111111112222");
        ((EditText) tela.findViewById(R.id.cartao_token_edit_cvv)).setText("123");
        tela.findViewById(R.id.cartao_token_btn_ok).performClick();
        // The toast appears only after the backend answers, so the test waits for any toast before
        // checking its text.
        host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Cartão recusado pela operadora.", ShadowToast.getTextOfLatestToast());

        ((EditText) tela.findViewById(R.id.cartao_token_edit_numero_cartao)).setText("4111111111111111");
        tela.findViewById(R.id.cartao_token_btn_ok).performClick();
        // With the accepted number the screen finishes with RESULT_OK, and the card's
        // StatusCartaoID moves from the seeded 1 to 2.
        host.waitUntil(tela::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        assertEquals(2, ((Number) cartao.get("StatusCartaoID")).intValue());
    }
}
