/*
 * Tests rating a finished ride and the tip offered after five stars. Before each test a client is
 * set up through Corrida.cliente. Each test creates an accepted ride with Viagem.aceita and a
 * payment type. The rating screen is reached either from the ride's end summary or by opening it
 * with only the ride id through avaliar. nota sets the stars and comment, and the tracking and
 * money areas of the backend are read to confirm what was sent. The tests cover a tip by amount
 * button, a tip paid through a Pix charge, and the comment rule below five stars. They also cover
 * the blacklist box at one star and a second rating of the same ride being refused.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;

import br.com.wellaren.cluberlibrary.R;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.AcompanharApi;
import backend.Backend;
import backend.DinheiroApi;
import host.Host;

/** Rating the provider of a finished ride, the tip after 5 stars, and the rules of a rating. */
@RunWith(RobolectricTestRunner.class)
public class AvaliacaoActivityTest {
    private static Backend backend;
    private final Host host = new Host();
    /**
     * Tracking area whose avaliacoes list holds each rating received, read at index 0 for the
     * first one.
     */
    private AcompanharApi acompanhar;
    /**
     * Set in resetBackend after the reset, so each test has its client before it creates a ride.
     */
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
        acompanhar = backend.area(AcompanharApi.class);
        clienteId = Corrida.cliente(host, backend);
    }

    /** A finished ride rated from its id alone: the screen loads the ride and its provider. */
    private AvaliacaoActivity avaliar(Map<String, Object> s) {
        // Finishes the ride in the backend first; the intent then carries only its SolicitacaoID
        // as a Long extra.
        Viagem.finalizar(backend, s);
        AvaliacaoActivity avaliacao = (AvaliacaoActivity) host.start(new Intent(host.application(), AvaliacaoActivity.class)
                .putExtra("EXTRA_SOLICITACAO_ID", (Long) s.get("SolicitacaoID")));
        // The rate button being shown is used as the sign that the ride and provider have loaded.
        host.waitUntil(() -> avaliacao.findViewById(R.id.avaliacao_btn).isShown());
        return avaliacao;
    }

    private void nota(AvaliacaoActivity avaliacao, int nota, String comentario) {
        RatingBar rating = avaliacao.findViewById(R.id.avaliacao_rating_nota);
        // setRating notifies the listener with fromUser false, so the listener is called again
        // with fromUser true to act like a user's touch; with no listener set, only the value
        // changes.
        rating.setRating(nota);
        if (rating.getOnRatingBarChangeListener() != null) {
            rating.getOnRatingBarChangeListener().onRatingChanged(rating, nota, true);
        }
        ((EditText) avaliacao.findViewById(R.id.avaliacao_edit_comentario)).setText(comentario);
    }

    @Test
    public void fiveStarsFromTheSummaryThenATip() throws Exception {
        Map<String, Object> s = Viagem.aceita(backend, clienteId, Viagem.DINHEIRO, "Estação da Luz");
        // fim opens the end-of-ride summary for this ride, and the rating screen is entered from
        // its rate button.
        SolicitacaoOkActivityTest.fim(host, backend, s).findViewById(R.id.solicitacao_ok_btn_avaliacao).performClick();
        AvaliacaoActivity avaliacao = host.waitFor(AvaliacaoActivity.class);
        assertTrue(host.visibleTexts().containsAll(List.of("João Motorista", String.valueOf(s.get("SolicitacaoID")),
                "Avenida Paulista, 1000 - Bela Vista", "Estação da Luz - Luz")));

        nota(avaliacao, 5, "");
        avaliacao.findViewById(R.id.avaliacao_btn).performClick();
        GorjetaActivity gorjeta = host.waitFor(GorjetaActivity.class);
        assertEquals("Obrigado pela avaliação!", ShadowToast.getTextOfLatestToast());
        assertEquals(5, acompanhar.avaliacoes.get(0).get("Nota"));
        // Five stars lead to the tip screen, with four fixed amounts and a skip option.
        assertTrue(host.visibleTexts().containsAll(List.of("R$ 1.00", "R$ 3.00", "R$ 5.00", "R$ 10.00", "Agora não")));

        // The second amount button; the ride's ValorGorjeta must then be 3.0.
        gorjeta.findViewById(R.id.gorjeta_btn_valor_2).performClick();
        host.waitUntil(gorjeta::isFinishing);
        assertEquals("Gorjeta enviada. Obrigado!", ShadowToast.getTextOfLatestToast());
        assertEquals(3.0, s.get("ValorGorjeta"));
    }

    @Test
    public void tipOfARidePaidByPixIsPaidByPix() throws Exception {
        Map<String, Object> s = Viagem.aceita(backend, clienteId, Viagem.PIX, "Estação da Luz");
        AvaliacaoActivity avaliacao = avaliar(s);
        nota(avaliacao, 5, "Ótimo");
        avaliacao.findViewById(R.id.avaliacao_btn).performClick();
        // On a Pix ride the first amount, 1.0, opens a Pix charge instead of sending the tip right
        // away.
        host.waitFor(GorjetaActivity.class).findViewById(R.id.gorjeta_btn_valor_1).performClick();

        PixActivity pix = host.waitFor(PixActivity.class);
        DinheiroApi dinheiro = backend.area(DinheiroApi.class);
        // Reads the one charge the tip created; its PixID is paid in the money area before the
        // status button is tapped.
        Map<String, Object> cobranca = dinheiro.pix.values().iterator().next();
        assertEquals(1.0, cobranca.get("Valor"));
        dinheiro.pagarPix((Long) cobranca.get("PixID"));
        pix.findViewById(R.id.pix_btn_status_pix).performClick();
        host.waitUntil(() -> host.visibleTexts().contains("Pix processado"));
        // Leaving the Pix screen after the paid status gives the tip-sent toast.
        pix.onBackPressed();
        host.waitUntil(() -> "Gorjeta enviada. Obrigado!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void belowFiveNeedsACommentOneStarMayBlacklistAndARideIsRatedOnce() throws Exception {
        // Turns on the blacklist option that the one-star checkbox depends on.
        Viagem.config(host, "UTILIZA_BLACKLIST", true);
        Map<String, Object> s = Viagem.aceita(backend, clienteId, Viagem.DINHEIRO, "Estação da Luz");
        AvaliacaoActivity avaliacao = avaliar(s);
        // With no stars set, the screen refuses at once with a toast, so no wait is needed.
        avaliacao.findViewById(R.id.avaliacao_btn).performClick();
        assertEquals("Dê uma nota de 1 a 5 estrelas.", ShadowToast.getTextOfLatestToast());
        // A comment of a single space counts as empty below five stars, so the save is refused
        // again.
        nota(avaliacao, 4, " ");
        avaliacao.findViewById(R.id.avaliacao_btn).performClick();
        assertEquals("Conte o que aconteceu: abaixo de 5 estrelas o comentário é obrigatório.", ShadowToast.getTextOfLatestToast());
        CheckBox blacklist = avaliacao.findViewById(R.id.avaliacao_check_blacklist);
        // At 4 stars the blacklist box stays hidden; it appears only once the rating drops to 1.
        assertFalse(blacklist.isShown());

        nota(avaliacao, 1, "Direção perigosa");
        assertTrue(blacklist.isShown());
        blacklist.setChecked(true);
        avaliacao.findViewById(R.id.avaliacao_btn).performClick();
        host.waitUntil(avaliacao::isFinishing);
        Map<String, Object> dada = acompanhar.avaliacoes.get(0);
        assertEquals(List.of(1, "Direção perigosa", true), List.of(dada.get("Nota"), dada.get("Comentario"), dada.get("BlackList")));
        // One more step after the screen finishes must still leave no tip screen, because the
        // rating was below five.
        host.step();
        assertFalse(host.current() instanceof GorjetaActivity);

        // Rating the same ride again, even with five stars, must be refused with a toast while the
        // screen stays open.
        AvaliacaoActivity outra = avaliar(s);
        nota(outra, 5, "");
        outra.findViewById(R.id.avaliacao_btn).performClick();
        host.waitUntil(() -> "Esta viagem já foi avaliada.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(outra.isFinishing());
    }
}
