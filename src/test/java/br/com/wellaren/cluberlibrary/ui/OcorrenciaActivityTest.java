/*
 * Robolectric tests that drive the problem-report screen for a ride that has been accepted and
 * then finished on the test backend. The backend is reset before each test and the ride map s is
 * rebuilt. The ride is passed to the screen as an extra, and a reason is picked through the dialog
 * helper. The tests then check what reached the backend: a report with reason, note and photo in
 * one case, and a return request with no report in the other.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;

import com.canhub.cropper.CropImageActivity;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.AcompanharApi;
import backend.Backend;
import host.Host;

/** Reporting a problem with a finished ride; a lost object asks for its return. */
@RunWith(RobolectricTestRunner.class)
public class OcorrenciaActivityTest {
    private static Backend backend;
    private final Host host = new Host();
    private AcompanharApi acompanhar;
    /**
     * The accepted ride as the backend gave it; the tests compare its SolicitacaoID with what the
     * screen sends.
     */
    private Map<String, Object> s;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Host.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void finishedRide() throws Exception {
        backend.reset();
        acompanhar = backend.area(AcompanharApi.class);
        // Accepts a ride with Viagem.DINHEIRO for the client from Corrida.cliente, then finishes
        // it, so each test starts from a ride that is over.
        s = Viagem.aceita(backend, Corrida.cliente(host, backend), Viagem.DINHEIRO, "Estação da Luz");
        Viagem.finalizar(backend, s);
    }

    private OcorrenciaActivity ocorrencia() {
        OcorrenciaActivity ocorrencia = (OcorrenciaActivity) host.start(new Intent(host.application(), OcorrenciaActivity.class)
                .putExtra(SolicitacaoCliente.EXTRA_KEY, Viagem.objeto(backend, s)));
        // Returns only after the progress dialog is gone, so tests do not click while the screen
        // is still loading.
        host.waitUntil(() -> !ocorrencia.isShowingProgressDialog());
        return ocorrencia;
    }

    /** Opens the reason list and picks the reason; gives the reasons offered. */
    private List<CharSequence> motivo(OcorrenciaActivity ocorrencia, String motivo) {
        // Clicking the reason field opens an AlertDialog list; its adapter items are copied so the
        // caller can check which reasons were offered.
        ocorrencia.findViewById(R.id.ocorrencia_edit_motivo).performClick();
        ListView lista = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<CharSequence> itens = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            itens.add((CharSequence) lista.getAdapter().getItem(i));
        }
        // The reason is clicked by its position in that list, so it must be one of the offered
        // items.
        lista.performItemClick(null, itens.indexOf(motivo), itens.indexOf(motivo));
        host.step();
        return itens;
    }

    @Test
    public void problemIsSentWithReasonNoteAndPhoto() throws Exception {
        OcorrenciaActivity ocorrencia = ocorrencia();
        // Sending with no reason chosen shows an error on the reason field.
        ocorrencia.findViewById(R.id.ocorrencia_btn).performClick();
        assertEquals("Escolha o motivo.", String.valueOf(((TextInputLayout) ocorrencia.findViewById(R.id.ocorrencia_textInput_motivo)).getError()));

        List<CharSequence> itens = motivo(ocorrencia, "Problema com o motorista");
        // This test does not turn on the two settings that the lost-object test enables, and here
        // the lost-object reason is not offered.
        assertFalse(itens.contains("Esqueci um objeto no veículo"));
        ((EditText) ocorrencia.findViewById(R.id.ocorrencia_edit_observacao)).setText("Não parou no endereço");
        // A 40 by 60 PNG written to a temp file becomes the photo that the crop screen returns.
        File imagem = File.createTempFile("ocorrencia", ".png");
        try (FileOutputStream out = new FileOutputStream(imagem)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ocorrencia.findViewById(R.id.ocorrencia_img_foto).performClick();
        CropImageActivity crop = host.waitFor(CropImageActivity.class);
        // The first intent in host.outside is the one the crop screen launched; answering it with
        // RESULT_OK and the file URI returns the photo to the report screen.
        host.waitUntil(() -> !host.outside.isEmpty());
        shadowOf(crop).receiveResult(host.outside.get(0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imagem)));
        host.waitFor(OcorrenciaActivity.class);

        ocorrencia.findViewById(R.id.ocorrencia_btn).performClick();
        host.waitUntil(() -> host.visibleTexts().contains("Recebemos o seu relato. Obrigado!"));
        // The report carries the ride id, MotivoID 2 for the chosen reason and the typed note, and
        // Arquivo holds the attached photo.
        Map<String, Object> enviada = acompanhar.ocorrencias.get(0);
        assertEquals(List.of(s.get("SolicitacaoID"), 2L, "Não parou no endereço"),
                List.of(enviada.get("SolicitacaoID"), enviada.get("MotivoID"), enviada.get("Observacao")));
        assertNotNull(enviada.get("Arquivo"));
        Viagem.confirmar();
        assertTrue(ocorrencia.isFinishing());
    }

    @Test
    public void lostObjectAsksForItsReturn() {
        // Both settings are turned on before the screen starts, and with them the lost-object
        // reason is offered.
        Viagem.config(host, "UTILIZA_MOBILIDADE", true);
        Viagem.config(host, "UTILIZA_ITENS_PERDIDOS", true);
        OcorrenciaActivity ocorrencia = ocorrencia();
        motivo(ocorrencia, "Esqueci um objeto no veículo");
        // For a lost object the photo area is hidden and the object description becomes required.
        assertFalse(ocorrencia.findViewById(R.id.ocorrencia_layout_foto).isShown());
        ocorrencia.findViewById(R.id.ocorrencia_btn).performClick();
        assertEquals("Descreva o objeto.", String.valueOf(((TextInputLayout) ocorrencia.findViewById(R.id.ocorrencia_textInput_objeto)).getError()));

        ((EditText) ocorrencia.findViewById(R.id.ocorrencia_edit_objeto)).setText("Mochila preta");
        ((EditText) ocorrencia.findViewById(R.id.ocorrencia_edit_observacao)).setText("No banco de trás");
        ocorrencia.findViewById(R.id.ocorrencia_btn).performClick();
        // A valid lost-object form opens the return screen instead of sending a report; that
        // screen shows the object and the note, and hides its request button.
        DevolucaoInsActivity devolucao = host.waitFor(DevolucaoInsActivity.class);
        assertTrue(host.visibleTexts().containsAll(List.of("Mochila preta", "No banco de trás")));
        assertFalse(devolucao.findViewById(R.id.devolucao_ins_btn_solicitacao).isShown());

        devolucao.findViewById(R.id.devolucao_ins_btn_ok).performClick();
        host.waitUntil(ocorrencia::isFinishing);
        // reduce keeps the last request in the store's iteration order, which the test expects to
        // be this return request; get throws if the store is empty.
        Map<String, Object> retorno = backend.store.solicitacoes.values().stream().reduce((a, b) -> b).get();
        assertEquals(List.of(2, "Mochila preta", s.get("SolicitacaoID")),
                List.of(retorno.get("TipoSolicitacao"), retorno.get("DevolucaoObjeto"), retorno.get("SolicitacaoViagemID")));
        // No report reaches the backend for a lost object, because the return request takes its
        // place.
        assertTrue(acompanhar.ocorrencias.isEmpty());
    }
}
