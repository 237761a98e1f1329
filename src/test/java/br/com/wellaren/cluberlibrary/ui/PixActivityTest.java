/*
 * Robolectric tests for the Pix charge screen, opened either from the Pix history or directly with
 * a Pix built from the backend's charge map. Before each test the backend is reset, a client is
 * created and its id is stored in the app preferences. Charges are made and paid through
 * DinheiroApi, so the screen sees the change on the backend. The tests check the status check on
 * open, copying and sharing the code, a payment seen through the button or through a local
 * broadcast, and a problem report with a photo that lands in ocorrenciasPix.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Pix;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.canhub.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.DinheiroApi;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class PixActivityTest {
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
        // commit writes synchronously, so USUARIO_ID is in place before any activity starts.
        clienteId = (Long) backend.store.novoCliente("Maria Silva", "maria@exemplo.com", "123", "11999990000").get("ClienteID");
        SharedPreferencesUtil.getAppSharedPreferences(host.application()).edit().putLong("USUARIO_ID", clienteId).commit();
    }

    private PixActivity abrirDoHistorico(String valor) {
        host.start(new Intent(host.application(), NavigationActivity.class));
        Activity activity = NavigationActivityTest.abrir(host, R.id.nav_pix, PixHistoricoActivity.class);
        RecyclerView list = activity.findViewById(R.id.pix_historico_recyclerView);
        // Waits for the history adapter, then opens the row whose value text matches, such as
        // 30.00.
        host.waitUntil(() -> list.getAdapter() != null);
        Linhas.linha(list, valor).performClick();
        PixActivity pix = host.waitFor(PixActivity.class);
        // Returns only once the progress dialog closes, after the screen's status check.
        host.waitUntil(() -> !pix.isShowingProgressDialog());
        return pix;
    }

    @Test
    public void chargeOpenedFromTheListIsCheckedCopiedSharedAndSeenPaid() {
        // A paid charge of 12.50 and an open one of 30 give the history two rows; the test opens
        // the open one by its value.
        Map<String, Object> pago = dinheiro.novoPix(clienteId, 0, 12.5);
        dinheiro.pagarPix((Long) pago.get("PixID"));
        Map<String, Object> cobranca = dinheiro.novoPix(clienteId, 0, 30);
        String codigo = (String) cobranca.get("QRCode");

        PixActivity pix = abrirDoHistorico("30.00");
        // Opening an unpaid charge checks its status at once and shows a toast saying the payment
        // is not yet confirmed.
        assertEquals("O pagamento ainda não foi confirmado.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.visibleTexts().containsAll(java.util.Arrays.asList("Aguardando pagamento", "R$ 30.00", codigo)));

        pix.findViewById(R.id.pix_btn_copiar).performClick();
        ClipboardManager clipboard = (ClipboardManager) pix.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(codigo, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        pix.findViewById(R.id.pix_btn_compartilhar).performClick();
        host.step();
        // Share goes through a chooser, so the text is in the intent wrapped under EXTRA_INTENT.
        assertEquals(codigo, ((Intent) host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The charge is paid on the backend only; the screen learns of it when the status button
        // is pressed, and then hides that button.
        dinheiro.pagarPix((Long) cobranca.get("PixID"));
        pix.findViewById(R.id.pix_btn_status_pix).performClick();
        host.waitUntil(() -> host.visibleTexts().contains("Pix processado"));
        assertFalse(pix.findViewById(R.id.pix_btn_status_pix).isShown());

        // Back returns to the history, which must show the charge as Pago once it reloads.
        pix.onBackPressed();
        PixHistoricoActivity historico = host.waitFor(PixHistoricoActivity.class);
        RecyclerView list = historico.findViewById(R.id.pix_historico_recyclerView);
        host.waitUntil(() -> list.getAdapter() != null && Linhas.textos(Linhas.linha(list, "30.00")).contains("Pago"));
    }

    @Test
    public void paymentArrivingWhileTheChargeIsOpenRedrawsIt() {
        Map<String, Object> cobranca = dinheiro.novoPix(clienteId, 0, 30);
        // The charge map is turned into a Pix by a JSON round trip through the backend's Gson.
        PixActivity pix = (PixActivity) host.start(new Intent(host.application(), PixActivity.class)
                .putExtra(Pix.EXTRA_KEY, Pix.decodeJson(Backend.GSON.toJson(cobranca))));

        dinheiro.pagarPix((Long) cobranca.get("PixID"));
        // What the app's messaging service does with the backend's push "36".
        LocalBroadcastManager.getInstance(host.application()).sendBroadcast(new Intent("ACTION_ATUALIZAR_PIX")
                .putExtra(Pix.EXTRA_KEY, Pix.decodeJson(Backend.GSON.toJson(cobranca))));
        // step runs the broadcast delivery, after which the screen shows the processed state and
        // hides the problem button.
        host.step();
        assertTrue(host.visibleTexts().contains("Pix processado"));
        assertFalse(pix.findViewById(R.id.pix_btn_ocorrencia).isShown());
    }

    @Test
    public void problemIsReportedWithThePhotoAndTheNote() throws Exception {
        Map<String, Object> cobranca = dinheiro.novoPix(clienteId, 0, 30);
        PixActivity pix = abrirDoHistorico("30.00");
        pix.findViewById(R.id.pix_btn_ocorrencia).performClick();
        PixOcorrenciaActivity ocorrencia = host.waitFor(PixOcorrenciaActivity.class);

        // Sending with no photo is refused with a toast.
        ocorrencia.findViewById(R.id.pix_ocorrencia_btn).performClick();
        assertEquals("Toque na imagem para escolher a foto do comprovante.", ShadowToast.getTextOfLatestToast());

        // A 40 by 60 PNG written to a temp file becomes the receipt photo; the crop screen's
        // launching intent, first in host.outside, is answered with its URI.
        File imagem = File.createTempFile("comprovante", ".png");
        try (FileOutputStream out = new FileOutputStream(imagem)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ocorrencia.findViewById(R.id.pix_ocorrencia_img_foto).performClick();
        CropImageActivity crop = host.waitFor(CropImageActivity.class);
        host.waitUntil(() -> !host.outside.isEmpty());
        shadowOf(crop).receiveResult(host.outside.get(0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imagem)));
        host.waitFor(PixOcorrenciaActivity.class);

        ((EditText) ocorrencia.findViewById(R.id.pix_ocorrencia_edit_observacao)).setText("Paguei às 10h");
        ocorrencia.findViewById(R.id.pix_ocorrencia_btn).performClick();
        host.waitUntil(() -> host.visibleTexts().contains("Recebemos a sua mensagem. Vamos verificar o pagamento."));
        // Exactly one report reaches the backend, with the note and the charge's PixID.
        assertEquals(1, dinheiro.ocorrenciasPix.size());
        assertEquals("Paguei às 10h", dinheiro.ocorrenciasPix.get(0).get("Observacao"));
        assertEquals(cobranca.get("PixID"), dinheiro.ocorrenciasPix.get(0).get("PixID"));

        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(PixActivity.class);
    }
}
