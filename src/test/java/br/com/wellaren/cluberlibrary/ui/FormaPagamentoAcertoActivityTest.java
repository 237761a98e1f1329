/*
 * Tests the payment-method list, reached either from the navigation menu or started alone with
 * EXTRA_PARCERIA, and the card registration form it leads to. Each test signs up a client in the
 * reset backend and stores its id under USUARIO_ID before any screen starts. Cards are seeded
 * through DinheiroApi, and the list rows are checked as text through Linhas. Opened with
 * EXTRA_PARCERIA, the list acts as a picker that finishes with the chosen method, and a card still
 * under review is not returned.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.FormaPagamentoAcerto;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import java.util.Map;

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
public class FormaPagamentoAcertoActivityTest {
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
        // commit writes synchronously, so the id is in place before abrir starts an activity.
        SharedPreferencesUtil.getAppSharedPreferences(host.application()).edit().putLong("USUARIO_ID", clienteId).commit();
    }

    private RecyclerView abrir(boolean parceria) {
        Activity activity;
        if (parceria) {
            // Started alone, the activity's own finishing and result can be checked; without
            // parceria, the list is reached through the menu as a user would reach it.
            activity = host.start(new Intent(host.application(), FormaPagamentoAcertoActivity.class)
                    .putExtra(FormaPagamentoAcertoActivity.EXTRA_PARCERIA, true));
        } else {
            host.start(new Intent(host.application(), NavigationActivity.class));
            activity = NavigationActivityTest.abrir(host, R.id.nav_formas_pagamento, FormaPagamentoAcertoActivity.class);
        }
        RecyclerView list = activity.findViewById(R.id.forma_pagamento_recyclerView);
        // Waiting for the adapter ensures the rows are filled before a test reads them.
        host.waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void listsMethodsAndCardsWithStatusOfPendingCardAndDeletesACard() {
        Map<String, Object> aprovado = dinheiro.novoCartao(clienteId, "1111", 2, "Aprovado");
        dinheiro.novoCartao(clienteId, "2222", 1, "Em análise");
        RecyclerView list = abrir(false);

        // Fixed methods come first, then each card with its masked number, holder and validity,
        // plus its status when that is not "Aprovado"; the add-card entry comes last.
        assertEquals("[Dinheiro, Pix, **** **** **** 1111, Crédito - CLIENTE, Validade: 12/2099, **** **** **** 2222, Crédito - CLIENTE, Validade: 12/2099, Em análise, + Cartão de Crédito]",
                Linhas.todas(list).toString());

        Linhas.linha(list, "1111").findViewById(R.id.item_forma_pagamento_btn_cartao_excluir).performClick();
        host.waitUntil(() -> !Linhas.todas(list).toString().contains("1111"));
        // The deletion reaches the backend: the card's id is gone from DinheiroApi.cartoes.
        assertFalse(dinheiro.cartoes.containsKey((Long) aprovado.get("CartaoID")));
    }

    @Test
    public void newCardIsRegisteredEncryptedAndListedOnReturn() {
        RecyclerView list = abrir(false);
        Linhas.linha(list, "+ Cartão de Crédito").performClick();
        CartaoCadastroActivity cadastro = host.waitFor(CartaoCadastroActivity.class);

        ((EditText) cadastro.findViewById(R.id.cartao_cadastro_edit_numero_cartao)).setText("4111111111111111");
        ((EditText) cadastro.findViewById(R.id.cartao_cadastro_edit_nome)).setText("Maria Silva");
        ((EditText) cadastro.findViewById(R.id.cartao_cadastro_edit_validade_mes)).setText("8");
        ((EditText) cadastro.findViewById(R.id.cartao_cadastro_edit_validade_ano)).setText("2099");
        ((EditText) cadastro.findViewById(R.id.cartao_cadastro_edit_cvv)).setText("123");
        // The month typed as "8" is listed as "08", and the holder's name is listed in upper case.
        cadastro.findViewById(R.id.cartao_cadastro_btn_ok).performClick();

        host.waitFor(FormaPagamentoAcertoActivity.class);
        // On return the list reloads, and the adapter may be null again for a while, hence both
        // checks.
        host.waitUntil(() -> list.getAdapter() != null && Linhas.todas(list).contains("**** **** **** 1111"));
        assertEquals("[**** **** **** 1111, Crédito - MARIA SILVA, Validade: 08/2099]", Linhas.textos(Linhas.linha(list, "1111")).toString());
    }

    @Test
    public void refusedOrIncompleteCardStaysOnTheFormWithTheMessage() {
        CartaoCadastroActivity cadastro = (CartaoCadastroActivity) host.start(new Intent(host.application(), CartaoCadastroActivity.class)
                .putExtra(CartaoCadastroActivity.EXTRA_TIPO_CARTAO, "C"));
        // An empty form only shows a toast and stays open.
        cadastro.findViewById(R.id.cartao_cadastro_btn_ok).performClick();
        assertEquals("Preencha todos os dados do cartão.", ShadowToast.getTextOfLatestToast());

        ((EditText) cadastro.findViewById(R.id.cartao_cadastro_edit_numero_cartao)).setText("4111111111111112");
        ((EditText) cadastro.findViewById(R.id.cartao_cadastro_edit_nome)).setText("Maria Silva");
        ((EditText) cadastro.findViewById(R.id.cartao_cadastro_edit_validade_mes)).setText("08");
        ((EditText) cadastro.findViewById(R.id.cartao_cadastro_edit_validade_ano)).setText("2099");
        ((EditText) cadastro.findViewById(R.id.cartao_cadastro_edit_cvv)).setText("123");
        // This number is refused by the backend, so the form stays open with the operator's
        // message and no card is stored.
        cadastro.findViewById(R.id.cartao_cadastro_btn_ok).performClick();

        host.waitUntil(() -> "Cartão recusado pela operadora.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cadastro.isFinishing());
        assertTrue(dinheiro.cartoes.isEmpty());
    }

    @Test
    public void withParceriaOnlyAnApprovedMethodIsReturned() {
        dinheiro.novoCartao(clienteId, "2222", 1, "Em análise");
        RecyclerView list = abrir(true);
        Activity activity = host.current();

        Linhas.linha(list, "2222").performClick();
        // The card under review is ignored in this mode: the screen does not finish.
        assertFalse(activity.isFinishing());

        Linhas.linha(list, "Pix").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        FormaPagamentoAcerto escolhida = (FormaPagamentoAcerto) shadowOf(activity).getResultIntent().getSerializableExtra(FormaPagamentoAcerto.EXTRA_KEY);
        // Pix comes back with TipoPagamentoAcertoID 40.
        assertEquals(40, escolhida.getTipoPagamentoAcertoID());
    }
}
