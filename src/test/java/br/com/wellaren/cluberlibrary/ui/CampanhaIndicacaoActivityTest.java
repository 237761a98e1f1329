/*
 * Robolectric tests that drive the referral campaign screens against an in-process backend. The
 * backend is started once for the class and reset before each test. Each test then creates a
 * client and stores that client's id and an admin URL in the app's shared preferences, so the
 * screens see a logged-in user. The tests cover three things: generating and sharing a referral
 * code, paging through the referral history with its balance, and the check that rejects a date
 * range whose start is after its end.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;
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
public class CampanhaIndicacaoActivityTest {
    /**
     * Shared by every test in the class: started in startBackend, stopped in stopBackend, and
     * emptied by reset before each test.
     */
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
        // The cast to Long relies on the store returning the new client's id under ClienteID.
        clienteId = (Long) backend.store.novoCliente("Maria Silva", "maria@exemplo.com", "123", "11999990000").get("ClienteID");
        // commit() writes synchronously, so the user id and admin URL are in place before any
        // activity is started.
        SharedPreferencesUtil.getAppSharedPreferences(host.application()).edit().putLong("USUARIO_ID", clienteId)
                .putString("URL_ADMIN", "https://admin.exemplo.com").commit();
    }

    @Test
    public void campaignsUnderSectionsGenerateAndShareTheCode() {
        host.start(new Intent(host.application(), NavigationActivity.class));
        Activity activity = NavigationActivityTest.abrir(host, R.id.nav_indique, CampanhaIndicacaoActivity.class);
        RecyclerView list = activity.findViewById(R.id.campanha_indicacao_recyclerView);
        host.waitUntil(() -> list.getAdapter() != null);
        // Each campaign yields three row texts in order: title, description with both bonus
        // values, and the button label.
        assertEquals("[Indique clientes, Indique o app para os seus amigos.\nVocê ganha R$ 10.00 e quem você indicar ganha R$ 5.00., Gerar código, "
                + "Indique motoristas, Indique motoristas para dirigir com a gente.\nVocê ganha R$ 20.00 e quem você indicar ganha R$ 0.00., Gerar código]",
                Linhas.todas(list).toString());

        Linhas.linha(list, "amigos").findViewById(R.id.item_campanha_indicacao_btn_gerar).performClick();
        // Waits until the backend has recorded the referral and the list also shows its code, so
        // the row lookup below finds it.
        host.waitUntil(() -> !dinheiro.indicacoes.isEmpty() && Linhas.todas(list).contains(dinheiro.indicacoes.get(0).get("Codigo")));
        String codigo = (String) dinheiro.indicacoes.get(0).get("Codigo");
        // The client was created as "Maria Silva", and the generated code must start with that
        // first name in upper case.
        assertTrue(codigo.startsWith("MARIA"));

        Linhas.linha(list, codigo).findViewById(R.id.item_campanha_indicacao_btn_share).performClick();
        // One step lets the share chooser start; the first intent sent outside the app carries the
        // actual share intent in EXTRA_INTENT.
        host.step();
        Intent share = host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        // The link is the stored admin URL plus /Compartilhar/1/ and the code.
        assertEquals("Use o meu código " + codigo + " e ganhe bônus: https://admin.exemplo.com/Compartilhar/1/" + codigo,
                share.getStringExtra(Intent.EXTRA_TEXT));

        // With no campaigns left in the backend, generating for the drivers' campaign must fail
        // with the toast below.
        dinheiro.campanhas.clear();
        Linhas.linha(list, "motoristas para").findViewById(R.id.item_campanha_indicacao_btn_gerar).performClick();
        host.waitUntil(() -> "Campanha não encontrada.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void historyOfReferralsForAPeriodInPagesOf50() {
        Map<String, Object> campanha = dinheiro.campanhas.values().iterator().next();
        Activity activity = host.start(new Intent(host.application(), CampanhaIndicacaoActivity.class));
        RecyclerView campanhas = activity.findViewById(R.id.campanha_indicacao_recyclerView);
        host.waitUntil(() -> campanhas.getAdapter() != null);
        Linhas.linha(campanhas, "amigos").findViewById(R.id.item_campanha_indicacao_btn_gerar).performClick();
        host.waitUntil(() -> !dinheiro.indicacoes.isEmpty());
        String codigo = (String) dinheiro.indicacoes.get(0).get("Codigo");
        // 55 uses two days back: a full page of 50 plus 5 more, all inside the default period.
        for (int i = 1; i <= 55; i++) {
            dinheiro.usarCodigo(codigo, "Amigo " + i, SaldoHistoricoActivityTest.diasAtras(2));
        }

        shadowOf(activity).clickMenuItem(R.id.menu_campanha_indicacao_historico);
        IndicacaoHistoricoActivity historico = host.waitFor(IndicacaoHistoricoActivity.class);
        RecyclerView list = historico.findViewById(R.id.indicacao_historico_recyclerView);
        host.waitUntil(() -> list.getAdapter() != null);
        assertEquals(50, list.getAdapter().getItemCount());
        assertTrue(Linhas.textos(Linhas.linha(list, "Amigo 55")).contains("Amigo 55 usou o seu código " + codigo));
        // Reading every row walks the list to its end, after which the remaining 5 are expected to
        // load.
        Linhas.todas(list);
        host.waitUntil(() -> list.getAdapter().getItemCount() == 55);
        // Each use credits the campaign's ValorDE once, so the last balance entry is 55 times it
        // (tolerance 0.001 for doubles).
        assertEquals(55 * (Double) campanha.get("ValorDE"),
                (Double) dinheiro.saldoHistorico.get(dinheiro.saldoHistorico.size() - 1).get("Saldo"), 0.001);

        // An end date eight days back falls before the period's start, which the screen must
        // reject with the message below.
        SaldoHistoricoActivityTest.escolherData(host, historico.findViewById(R.id.indicacao_historico_edit_filtro_data_fim), SaldoHistoricoActivityTest.diasAtras(8));
        host.waitUntil(() -> host.visibleTexts().contains("Período inválido: a data inicial deve ser anterior à final."));
    }

    @Test
    public void dateChosenWhileTheHistoryLoadsIsChecked() {
        Activity historico = host.start(new Intent(host.application(), IndicacaoHistoricoActivity.class));
        // A start date after the end is picked while the page asked for by the end date just picked is in flight.
        SaldoHistoricoActivityTest.marcarData(historico.findViewById(R.id.indicacao_historico_edit_filtro_data_fim), SaldoHistoricoActivityTest.diasAtras(2));
        // Start one day back against an end two days back makes start after end, so the same error
        // must appear.
        SaldoHistoricoActivityTest.escolherData(host, historico.findViewById(R.id.indicacao_historico_edit_filtro_data_inicio), SaldoHistoricoActivityTest.diasAtras(1));
        host.waitUntil(() -> host.visibleTexts().contains("Período inválido: a data inicial deve ser anterior à final."));
    }
}
