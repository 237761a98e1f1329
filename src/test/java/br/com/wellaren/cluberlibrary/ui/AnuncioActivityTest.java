/*
 * Tests the full-screen ads that open over the home. Before each test the ads flag in
 * AppConfig.Defaults is turned on, and semAnuncios turns it off afterwards. Ads are placed in the
 * push area by group, and only the AnunciosPrincipal group is expected on this screen. relatado
 * checks the tracking area for an action of a given type on an ad. The tests use type 2 after an
 * ad is shown and type 3 after a click. Reloading through AnuncioService either swaps in the new
 * ads or, when the main group is empty, closes the screen back to the home.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.service.AnuncioService;

import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.AcompanharApi;
import backend.Backend;
import backend.PushApi;
import host.Host;

/** The home's ads, full screen when the home opens in an app with ads. */
@RunWith(RobolectricTestRunner.class)
public class AnuncioActivityTest {
    private static Backend backend;
    private final Host host = new Host();
    private PushApi push;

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
        push = backend.area(PushApi.class);
        // The flag is a static default, so semAnuncios puts it back to false after every test.
        AppConfig.Defaults.EXIBE_ANUNCIO = true;
    }

    @After
    public void semAnuncios() {
        AppConfig.Defaults.EXIBE_ANUNCIO = false;
    }

    /**
     * True when AcompanharApi holds an action with this ad's AnuncioID and the given Tipo. tipo is
     * boxed to Long, so it only equals Tipo values stored as Long.
     */
    private boolean relatado(Map<String, Object> anuncio, long tipo) {
        return backend.area(AcompanharApi.class).anuncioAcoes.stream()
                .anyMatch(a -> a.get("AnuncioID").equals(anuncio.get("AnuncioID")) && a.get("Tipo").equals(tipo));
    }

    @Test
    public void adsShowInTurnForTheirTimeReportViewAndClickAndClose() {
        // Two ads go into the main group and one into another group; only the first two may
        // appear, and the first one carries a link.
        Map<String, Object> sexta = push.novoAnuncio("AnunciosPrincipal", "Sexta com 10% de desconto", "https://cluber.com.br/sexta", 1);
        Map<String, Object> moto = push.novoAnuncio("AnunciosPrincipal", "Agora também de moto", null, 1);
        push.novoAnuncio("AnunciosAvaliacao", "Avalie e ganhe", null, 1);
        NavigationActivityTest.entrar(host, backend);
        AnuncioActivity anuncio = host.waitFor(AnuncioActivity.class);
        assertTrue(host.visibleTexts().contains("Sexta com 10% de desconto"));
        host.waitUntil(() -> relatado(sexta, 2));

        host.waitUntil(() -> host.visibleTexts().contains("Agora também de moto"));
        host.waitUntil(() -> relatado(moto, 2));
        // After the second ad the first comes back, so the two alternate on the screen.
        host.waitUntil(() -> host.visibleTexts().contains("Sexta com 10% de desconto"));
        assertTrue(!host.visibleTexts().contains("Avalie e ganhe"));
        anuncio.findViewById(R.id.anuncio_layout).performClick();
        host.waitUntil(() -> relatado(sexta, 3));
        // Clicking the ad that has a link records a type 3 action and sends a view intent carrying
        // that link out of the app.
        assertEquals("https://cluber.com.br/sexta", host.outside.get(0).getDataString());

        // Ads loaded again take the place of the shown ones from the next turn.
        push.anuncios.clear();
        push.novoAnuncio("AnunciosPrincipal", "Indique e ganhe", null, 1);
        // Asks the ad service to load again; the one new main ad must replace the ones shown
        // before.
        AnuncioService.enqueueWorkMode(host.application(), 1, 0);
        host.waitUntil(() -> host.visibleTexts().contains("Indique e ganhe"));

        anuncio.findViewById(R.id.anuncio_btn).performClick();
        host.waitFor(NavigationActivity.class);
    }

    @Test
    public void adsLoadedAgainWithNoneForTheScreenCloseItAtTheEndOfTheTurn() {
        push.novoAnuncio("AnunciosPrincipal", "Sexta com 10% de desconto", null, 1);
        NavigationActivityTest.entrar(host, backend);
        host.waitFor(AnuncioActivity.class);
        // Empties only the main group, so the reload leaves the screen nothing to show and it must
        // close back to the home.
        push.anuncios.get("AnunciosPrincipal").clear();
        AnuncioService.enqueueWorkMode(host.application(), 1, 0);
        host.waitFor(NavigationActivity.class);
    }

    @Test
    public void homeWithoutAdsOpensNoneAndTheScreenWithoutAdsCloses() {
        push.novoAnuncio("AnunciosAvaliacao", "Avalie e ganhe", null, 1);
        NavigationActivityTest.entrar(host, backend);
        // With only a non-main ad, a full second of settling must still leave the home in front.
        host.settle(1000);
        assertTrue(host.current() instanceof NavigationActivity);

        // Opened directly while no main-group ad exists, the screen must return to the home.
        host.start(new Intent(host.application(), AnuncioActivity.class));
        host.waitFor(NavigationActivity.class);
    }
}
