/*
 * Robolectric tests drive the delivery summary screen against a backend that is started once per
 * class and reset before each test. Each test first seeds a draft through EntregaApi, then opens
 * the deliveries tab and taps Next to reach the summary. From there it picks a payment method in
 * the payment picker and confirms. Afterwards it checks the stored solicitation or the screen the
 * flow lands on. The helpers share the static backend and the per-test entrega, clienteId and tab
 * fields. pagar returns only once the summary is on top again, so a test can read the summary's
 * labels straight after it.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;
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
import backend.EntregaApi;
import host.Host;

/** The summary of a delivery: services priced, payment, coupon, confirmation and what the gateway asks. */
@RunWith(RobolectricTestRunner.class)
public class EntregaResumoActivityTest {
    /**
     * Shared by every test in the class: startBackend creates it once, stopBackend stops it, and
     * resetBackend resets it before each test so data does not leak between tests.
     */
    private static Backend backend;
    private final Host host = new Host();
    private EntregaApi entrega;
    private long clienteId;
    /**
     * Set by resumo and used by the first test to check that the OK button on the confirmation
     * screen leads back to this same tab.
     */
    private EntregaTabActivity tab;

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
        // Reset runs first, so the client created two steps below is not wiped along with the
        // previous test's data.
        backend.reset();
        entrega = backend.area(EntregaApi.class);
        clienteId = Corrida.cliente(host, backend);
    }

    /** A draft of a van from Avenida Paulista to Rua Vergueiro with goods of the weight given; its id. */
    private long carga(double peso) {
        Map<String, Object> rascunho = entrega.novoRascunho(clienteId, 2, "Avenida Paulista", "Rua Vergueiro");
        entrega.novaMercadoria(rascunho, 0, "Geladeira", peso);
        // The id is the key the tests later use to find the confirmed solicitation in
        // backend.store.solicitacoes.
        return (Long) rascunho.get("SolicitacaoID");
    }

    /** The deliveries screen, with the draft, and Next. */
    private EntregaResumoActivity resumo() {
        tab = Entrega.abrir(host);
        // Next is clicked only once it is shown, after the tab has loaded the draft seeded in the
        // backend.
        host.waitUntil(() -> tab.findViewById(R.id.entrega_ins_btn_proximo).isShown());
        tab.findViewById(R.id.entrega_ins_btn_proximo).performClick();
        return host.waitFor(EntregaResumoActivity.class);
    }

    private static String texto(Activity activity, int id) {
        // Works for any TextView subclass, so it also reads the payment button's label after
        // pagar.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The summary once a service is selected. */
    private EntregaResumoActivity resumoPrecificado() {
        EntregaResumoActivity resumo = resumo();
        // The service label stays empty until pricing has chosen a service, so waiting on it
        // guarantees a priced summary; the no-service test uses plain resumo because this label
        // never fills there.
        host.waitUntil(() -> !texto(resumo, R.id.entrega_resumo_text_tipo_servico).isEmpty());
        return resumo;
    }

    private void pagar(EntregaResumoActivity resumo, String forma) {
        resumo.findViewById(R.id.entrega_resumo_btn_forma_pagamento).performClick();
        Activity pagamento = host.waitFor(FormaPagamentoActivity.class);
        // The row is matched by its text, so forma can be a method name or a card's last digits,
        // as with "1111" in the card test.
        Linhas.linha(Entrega.lista(host, pagamento, R.id.forma_pagamento_recyclerView), forma).performClick();
        host.waitUntil(() -> host.current() == resumo);
    }

    private void confirmar(EntregaResumoActivity resumo) {
        // The same button confirms the delivery or, while no payment is chosen, only shows a
        // toast, as the first test checks.
        resumo.findViewById(R.id.entrega_resumo_btn_tipo_servico_proximo).performClick();
    }

    @Test
    public void servicesArePricedPaymentChosenAndTheDeliveryConfirmed() {
        // With 80 both Fiorino and Caminhão 3/4 are offered, whereas 5000 in the last test leaves
        // no service at all.
        long id = carga(80);
        EntregaResumoActivity resumo = resumoPrecificado();
        RecyclerView servicos = resumo.findViewById(R.id.entrega_resumo_recyclerView);
        assertTrue(Linhas.todas(servicos).containsAll(List.of("Fiorino", "Caminhão 3/4")));
        assertEquals("Fiorino", texto(resumo, R.id.entrega_resumo_text_tipo_servico));

        // The selected service tapped again shows its price breakdown.
        Linhas.linha(servicos, "Fiorino").performClick();
        host.waitFor(ServicoItemDetalheActivity.class).onBackPressed();
        host.waitUntil(() -> host.current() == resumo);

        confirmar(resumo);
        // Confirming before any payment is chosen stays on the summary and only shows the
        // missing-payment toast.
        assertEquals(resumo.getString(R.string.msg_entrega_resumo_forma_pagamento_nao_selecionado), ShadowToast.getTextOfLatestToast());
        pagar(resumo, "Dinheiro");
        assertEquals("Dinheiro", texto(resumo, R.id.entrega_resumo_btn_forma_pagamento));
        confirmar(resumo);

        EntregaOkActivity ok = host.waitFor(EntregaOkActivity.class);
        // The confirmation screen shows the number returned by carga.
        assertTrue(host.visibleTexts().containsAll(List.of("Entrega nº " + id, "Procurando prestador")));
        Map<String, Object> s = backend.store.solicitacoes.get(id);
        // The stored solicitation keeps the selected service name, and confirming removes the
        // draft from entrega.rascunhos.
        assertEquals("Fiorino", s.get("ServicoNome"));
        assertEquals(4, s.get("TipoSolicitacao"));
        assertTrue(entrega.rascunhos.isEmpty());
        ok.findViewById(R.id.entrega_ok_btn).performClick();
        host.waitUntil(() -> host.current() == tab);
    }

    @Test
    public void couponIsValidatedAppliedAndRemoved() {
        carga(80);
        EntregaResumoActivity resumo = resumoPrecificado();
        // The coupon count arrives after pricing, so it gets its own wait.
        host.waitUntil(() -> texto(resumo, R.id.entrega_resumo_text_btn_cupom_count).equals("2 cupons disponíveis"));
        // Cash is chosen first, which is why the Pix-only coupon refuses the tap below.
        pagar(resumo, "Dinheiro");

        resumo.findViewById(R.id.entrega_resumo_layout_btn_cupom).performClick();
        PromocaoActivity promocao = host.waitFor(PromocaoActivity.class);
        RecyclerView cupons = Entrega.lista(host, promocao, R.id.promocao_recyclerView);
        // A coupon for Pix only tells why, and a tap on it does nothing while paying cash.
        assertTrue(Linhas.todas(cupons).contains("Este cupom vale somente para pagamento com Pix."));
        Linhas.linha(cupons, "PIX5").performClick();
        // A coupon that does not apply leaves the coupon screen open.
        assertFalse(promocao.isFinishing());

        EditText codigo = promocao.findViewById(R.id.promocao_edit_cupom);
        TextInputLayout input = promocao.findViewById(R.id.promocao_textInput_cupom);
        codigo.setText("natal");
        promocao.findViewById(R.id.promocao_btn_ok).performClick();
        // The error is set after the backend answers, hence the wait; "natal" is rejected, while
        // "entrega10" is accepted and shown as ENTREGA10.
        host.waitUntil(() -> "Cupom inválido.".equals(String.valueOf(input.getError())));
        codigo.setText("entrega10");
        promocao.findViewById(R.id.promocao_btn_ok).performClick();
        // A valid code closes the coupon screen and the summary shows the discounted value
        // together with the coupon's share.
        host.waitUntil(() -> host.current() == resumo);
        assertTrue(resumo.findViewById(R.id.entrega_resumo_text_valor_atualizado).isShown());
        assertTrue(texto(resumo, R.id.entrega_resumo_text_valor_atualizado).startsWith("Com o cupom: R$"));
        assertTrue(texto(resumo, R.id.entrega_resumo_text_valor_atualizado_complemento).startsWith("Cupom ENTREGA10: R$"));

        resumo.findViewById(R.id.entrega_resumo_layout_btn_cupom).performClick();
        PromocaoActivity aplicado = host.waitFor(PromocaoActivity.class);
        // Reopened with a coupon applied, the screen shows its code, and deleting it brings back
        // the code entry layout.
        assertEquals("ENTREGA10", texto(aplicado, R.id.promocao_text_codigo));
        aplicado.findViewById(R.id.promocao_btn_excluir).performClick();
        assertTrue(aplicado.findViewById(R.id.promocao_layout_cupom).isShown());
        aplicado.onBackPressed();
        host.waitUntil(() -> host.current() == resumo);
        // After removal, the summary hides the whole discounted-value layout.
        assertFalse(resumo.findViewById(R.id.entrega_resumo_layout_valor_atualizado).isShown());
    }

    @Test
    public void cardWithoutGatewayTokenIsTypedAgainOnceThenTheDeliveryIsConfirmed() {
        long id = carga(80);
        // The card is saved as "Aprovado" but, as the assertions below show, it only gains
        // PossuiTokenGateway after the number is typed again.
        Map<String, Object> cartao = backend.area(DinheiroApi.class).novoCartao(clienteId, "1111", 2, "Aprovado");
        EntregaResumoActivity resumo = resumoPrecificado();
        pagar(resumo, "1111");
        confirmar(resumo);

        // Confirming with this card opens the token screen; one entry of number and CVV is enough
        // for the delivery to go through.
        CartaoTokenActivity token = host.waitFor(CartaoTokenActivity.class);
        ((EditText) token.findViewById(R.id.cartao_token_edit_numero_cartao)).setText("4111111111111111");
        ((EditText) token.findViewById(R.id.cartao_token_edit_cvv)).setText("123");
        token.findViewById(R.id.cartao_token_btn_ok).performClick();
        host.waitFor(EntregaOkActivity.class);
        assertEquals(true, cartao.get("PossuiTokenGateway"));
        // The solicitation records the same CartaoID as the card that was chosen.
        assertEquals(cartao.get("CartaoID"), backend.store.solicitacoes.get(id).get("CartaoID"));
    }

    @Test
    public void cashAtDeliveryWithSeveralDestinationsAsksWhereItIsCollected() {
        // Three addresses are given: the origin and two destinations; the assertion below expects
        // the second destination, Praça da Sé, to become the collection point.
        Map<String, Object> rascunho = entrega.novoRascunho(clienteId, 1, "Avenida Paulista", "Rua Augusta", "Praça da Sé");
        EntregaResumoActivity resumo = resumoPrecificado();
        pagar(resumo, "Dinheiro na entrega");
        confirmar(resumo);

        // Cash at delivery with more than one destination opens a screen to choose where the
        // payment is collected.
        Activity cobrar = host.waitFor(EntregaDestinosCobrarActivity.class);
        Linhas.linha(cobrar.findViewById(R.id.entrega_destinos_cobrar_recyclerView), "Praça da Sé").performClick();
        host.waitFor(EntregaOkActivity.class);
        Map<String, Object> s = backend.store.solicitacoes.get(rascunho.get("SolicitacaoID"));
        assertEquals(((List<Map<String, Object>>) s.get("lstDestino")).get(1).get("DestinoID"), s.get("DestinoCobrancaID"));
        assertEquals("Moto Entrega", s.get("ServicoNome"));
    }

    @Test
    public void theLastPaymentMethodUsedComesChosen() {
        Map<String, Object> anterior = entrega.novoRascunho(clienteId, 1, "Avenida Paulista", "Rua Augusta");
        // Confirming an earlier draft with these values makes it the client's last delivery; 40 is
        // the TipoPagamentoAcertoID that the acerto picker returns for Pix in
        // FormaPagamentoAcertoActivityTest, and the new summary comes with Pix chosen.
        entrega.confirmar((Long) anterior.get("SolicitacaoID"), 11, 40, 0, 0);
        carga(80);
        EntregaResumoActivity resumo = resumoPrecificado();
        host.waitUntil(() -> texto(resumo, R.id.entrega_resumo_btn_forma_pagamento).equals("Pix"));
    }

    @Test
    public void goodsNoServiceCarriesLeaveNoServiceToChoose() {
        carga(5000);
        EntregaResumoActivity resumo = resumo();
        // With no service to offer, the summary shows the empty-services message and hides the
        // service view.
        host.waitUntil(() -> host.visibleTexts().contains(resumo.getString(R.string.msg_entrega_resumo_tipo_servico_vazio_produtos)));
        assertFalse(resumo.findViewById(R.id.entrega_resumo_view_tipo_servico).isShown());
    }
}
