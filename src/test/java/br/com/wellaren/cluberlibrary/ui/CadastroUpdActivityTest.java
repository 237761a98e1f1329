/*
 * Tests the profile screen opened from the home menu. It covers saving name, document, gender and
 * address, and confirming again a changed phone or email. It also covers the CEP lookup that fills
 * the address, screen recreation, and the profile photo taken from a pick or from the camera.
 * Helpers act on whichever activity is current: abrirPerfil waits for the load, digitar and texto
 * set and read fields, escolher picks from a select dialog, and salvarEConfirmar saves and accepts
 * the follow-up dialog. Each test then checks what was stored in the client map from entrar, in
 * shared preferences, and in the backend's CEP, account and profile areas.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.canhub.cropper.CropImageActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.CepApi;
import backend.ContaApi;
import backend.PerfilApi;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class CadastroUpdActivityTest {
    /**
     * Started once for the class and reset before each test, since all tests share this one
     * instance.
     */
    private static Backend backend;
    private final Host host = new Host();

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
    }

    /** The profile screen, opened from the home menu, once its lists and the user are loaded. */
    private CadastroUpdActivity abrirPerfil() {
        CadastroUpdActivity perfil = NavigationActivityTest.abrir(host, R.id.nav_perfil, CadastroUpdActivity.class);
        // Both conditions must hold: the email field shows the signed-in user's address and no
        // progress dialog is showing.
        host.waitUntil(() -> texto(R.id.perfil_text_email).equals("maria@exemplo.com") && !perfil.isShowingProgressDialog());
        return perfil;
    }

    /**
     * Reads by id from host.current(), so it follows whichever screen is in front when it is
     * called.
     */
    private String texto(int id) {
        return ((android.widget.TextView) host.current().findViewById(id)).getText().toString();
    }

    private void digitar(int id, String text) {
        ((EditText) host.current().findViewById(id)).setText(text);
    }

    /** Taps a select field and chooses the item with that label. */
    private void escolher(int id, String label) {
        host.current().findViewById(id).performClick();
        // The select field opens an AlertDialog list, taken as the latest dialog Robolectric
        // recorded.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Compares each adapter item's toString with the label and clicks the first match; if none
        // matches, the test fails with an AssertionError.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                // The view argument is null; both position and id are passed as i.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(label + " not in the list");
    }

    private CharSequence erro(int textInputId) {
        return ((TextInputLayout) host.current().findViewById(textInputId)).getError();
    }

    @Test
    public void saveProfileUpdatesBackendAndHeader() {
        Map<String, Object> cliente = NavigationActivityTest.entrar(host, backend);
        abrirPerfil();

        digitar(R.id.cadastro_upd_edit_nome, "Maria Souza Lima");
        // A valid CPF typed as eleven digits is shown masked, yet the backend must receive the
        // bare digits.
        digitar(R.id.cadastro_upd_edit_documento, "52998224725");
        assertEquals("529.982.247-25", texto(R.id.cadastro_upd_edit_documento));
        // Choosing Feminino must store GeneroUsuarioID 1L on the client.
        escolher(R.id.cadastro_upd_edit_genero, "Feminino");
        host.current().findViewById(R.id.cadastro_upd_btn).performClick();

        host.waitFor(NavigationActivity.class);
        assertEquals(host.current().getString(R.string.msg_cadastro_upd_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("Maria Souza Lima", cliente.get("ClienteNome"));
        assertEquals("52998224725", cliente.get("CPFouCNPJ"));
        assertEquals(1L, cliente.get("GeneroUsuarioID"));
        // No CEP was typed, so no address is stored.
        assertNull(cliente.get("Endereco"));
        assertEquals(true, cliente.get("TelefoneValido"));
        // The home header's name updates after the return, so it is polled.
        host.waitUntil(() -> NavigationActivityTest.headerNome(host.current()).getText().toString().equals("Maria Souza Lima"));
    }

    /** Saves the profile and confirms the dialog that tells the user to confirm the change. */
    private void salvarEConfirmar() {
        host.current().findViewById(R.id.cadastro_upd_btn).performClick();
        // Waits until an AlertDialog is the latest dialog and is showing, then presses its
        // positive button.
        host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void changedPhoneOrEmailMustBeConfirmedAgain() {
        Map<String, Object> cliente = NavigationActivityTest.entrar(host, backend);
        abrirPerfil();
        // Every saving test types a valid document first; the client's document starts empty, as
        // the invalid-document test shows.
        digitar(R.id.cadastro_upd_edit_documento, "52998224725");
        digitar(R.id.cadastro_upd_edit_celular, "11912345678");
        salvarEConfirmar();
        ValidarActivity validar = host.waitFor(ValidarActivity.class);
        assertEquals(false, cliente.get("TelefoneValido"));
        // The preference is read with a default of true, so a missing key fails the check just as
        // a true value would.
        assertFalse(SharedPreferencesUtil.getAppSharedPreferences(host.application()).getBoolean("TELEFONE_VALIDO", true));
        // Types the SMS code that the account area holds for this client, which validates the new
        // number.
        digitar(R.id.validar_edit_codigo, String.valueOf(backend.area(ContaApi.class).codigosSms.get(cliente.get("ClienteID"))));
        validar.findViewById(R.id.validar_btn).performClick();
        host.waitFor(NavigationActivity.class);
        assertEquals(true, cliente.get("TelefoneValido"));

        // Enters again for the email case, and the new cliente map is the one checked afterwards.
        cliente = NavigationActivityTest.entrar(host, backend);
        abrirPerfil();
        digitar(R.id.cadastro_upd_edit_documento, "52998224725");
        digitar(R.id.cadastro_upd_edit_email, "maria.lima@exemplo.com");
        salvarEConfirmar();
        host.waitFor(ValidarEmailActivity.class);
        assertEquals(false, cliente.get("EmailValido"));
        assertFalse(SharedPreferencesUtil.getAppSharedPreferences(host.application()).getBoolean("EMAIL_VALIDO", true));
    }

    @Test
    public void invalidDocumentShowsFieldErrorAndSendsNothing() {
        Map<String, Object> cliente = NavigationActivityTest.entrar(host, backend);
        abrirPerfil();
        digitar(R.id.cadastro_upd_edit_documento, "52998224726");
        host.current().findViewById(R.id.cadastro_upd_btn).performClick();
        // The document is rejected on the screen, so there is nothing to await; 300 ms of settling
        // is given before the checks.
        host.settle(300);

        assertEquals(host.current().getString(R.string.msg_cadastro_documento_invalido), erro(R.id.cadastro_upd_textInput_documento));
        assertTrue(host.current() instanceof CadastroUpdActivity);
        // The stored document is still empty, which shows nothing was sent.
        assertEquals("", cliente.get("CPFouCNPJ"));
    }

    @Test
    public void cepFillsTheAddressWhichIsSaved() {
        Map<String, Object> cliente = NavigationActivityTest.entrar(host, backend);
        abrirPerfil();
        digitar(R.id.cadastro_upd_edit_documento, "52998224725");
        // Typing the eight digits starts the lookup, and the field then shows them masked as
        // 01310-100.
        digitar(R.id.cadastro_upd_edit_cep, "01310100");
        host.waitUntil(() -> texto(R.id.cadastro_upd_edit_cidade).equals("São Paulo"));
        assertEquals("01310-100", texto(R.id.cadastro_upd_edit_cep));
        assertEquals("Avenida Paulista", texto(R.id.cadastro_upd_edit_logradouro));
        assertEquals("Bela Vista", texto(R.id.cadastro_upd_edit_bairro));
        assertEquals("São Paulo", texto(R.id.cadastro_upd_edit_estado));

        digitar(R.id.cadastro_upd_edit_numero, "1000");
        host.current().findViewById(R.id.cadastro_upd_btn).performClick();
        host.waitFor(NavigationActivity.class);
        Map<?, ?> endereco = (Map<?, ?>) cliente.get("Endereco");
        assertEquals("Avenida Paulista", endereco.get("Logradouro"));
        assertEquals("1000", endereco.get("Numero"));
        assertEquals("01310100", endereco.get("CEP"));
        // The saved address carries the state and city as numeric ids, 35L and 3550308L for this
        // CEP, and the CEP without its dash.
        assertEquals(35L, endereco.get("EstadoID"));
        assertEquals(3550308L, endereco.get("CidadeID"));
    }

    @Test
    public void recreatedScreenKeepsItsChoicesAndSaves() {
        Map<String, Object> cliente = NavigationActivityTest.entrar(host, backend);
        abrirPerfil();
        digitar(R.id.cadastro_upd_edit_documento, "52998224725");
        digitar(R.id.cadastro_upd_edit_cep, "30130010");
        host.waitUntil(() -> texto(R.id.cadastro_upd_edit_cidade).equals("Belo Horizonte"));
        digitar(R.id.cadastro_upd_edit_numero, "500");

        // After recreation the looked-up city is still on screen and still saves as CidadeID
        // 3106200L.
        host.recreate();
        assertEquals("Belo Horizonte", texto(R.id.cadastro_upd_edit_cidade));
        host.current().findViewById(R.id.cadastro_upd_btn).performClick();
        host.waitFor(NavigationActivity.class);
        assertEquals(3106200L, ((Map<?, ?>) cliente.get("Endereco")).get("CidadeID"));

        // The stored address, saved again from a recreated screen, is edited, not added anew.
        Object enderecoId = ((Map<?, ?>) cliente.get("Endereco")).get("EnderecoID");
        // Reopens the profile with the stored address, recreates it and saves without edits; the
        // EnderecoID must stay the same.
        abrirPerfil();
        host.recreate();
        host.current().findViewById(R.id.cadastro_upd_btn).performClick();
        host.waitFor(NavigationActivity.class);
        assertEquals(enderecoId, ((Map<?, ?>) cliente.get("Endereco")).get("EnderecoID"));
    }

    @Test
    public void cepFallsBackToTheOtherServicesAndTellsWhenNoneKnowsIt() {
        NavigationActivityTest.entrar(host, backend);
        abrirPerfil();
        // With two CEP sources marked down, the lookup must still fill the address from another
        // source.
        backend.area(CepApi.class).foraDoAr.add("viacep");
        backend.area(CepApi.class).foraDoAr.add("postmon");
        digitar(R.id.cadastro_upd_edit_cep, "20040020");
        host.waitUntil(() -> texto(R.id.cadastro_upd_edit_cidade).equals("Rio de Janeiro"));
        assertEquals("Avenida Rio Branco", texto(R.id.cadastro_upd_edit_logradouro));

        backend.area(CepApi.class).foraDoAr.clear();
        // An unknown CEP, with every source up again, must end in the default CEP error toast.
        digitar(R.id.cadastro_upd_edit_cep, "99999999");
        host.waitUntil(() -> host.current().getString(R.string.msg_cadastro_upd_cep_erro_default).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void photoIsCroppedSentAndShownInTheHeader() throws Exception {
        Map<String, Object> cliente = NavigationActivityTest.entrar(host, backend);
        CadastroUpdActivity perfil = abrirPerfil();
        File imagem = File.createTempFile("foto", ".jpg");
        // An 800x600 JPEG in a temp file serves as the image the user picks.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", imagem);

        perfil.findViewById(R.id.perfil_img).performClick();
        // Tapping the photo opens the cropper, which sends a get-content intent out of the app to
        // pick an image.
        CropImageActivity crop = host.waitFor(CropImageActivity.class);
        host.waitUntil(() -> !host.outside.isEmpty());
        Intent pick = host.outside.get(0);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the cropper's pick with the temp file's uri, as if the user had chosen it.
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imagem)));

        // Foto is empty until the cropped photo has been uploaded, so the test polls for that
        // change.
        host.waitUntil(() -> !"".equals(cliente.get("Foto")));
        byte[] enviada = backend.area(PerfilApi.class).fotos.values().iterator().next();
        BufferedImage recortada = ImageIO.read(new java.io.ByteArrayInputStream(enviada));
        // The uploaded image is 640 by 640 although the source was 800 by 600.
        assertEquals(640, recortada.getWidth());
        assertEquals(640, recortada.getHeight());
        // Closing the profile returns to the home, whose header photo and FOTO preference are
        // checked next.
        host.current().finish();
        NavigationActivity navigation = host.waitFor(NavigationActivity.class);
        NavigationView menu = navigation.findViewById(R.id.navigation_view);
        ImageView foto = menu.getHeaderView(0).findViewById(R.id.navigation_header_img);
        assertEquals(cliente.get("Foto"), SharedPreferencesUtil.getAppSharedPreferences(host.application()).getString("FOTO", ""));
        // The header image is set some time after the home returns, so the test polls until it
        // holds a BitmapDrawable.
        host.waitUntil(() -> foto.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void requiredSelfieComesFromTheCameraAndIsChecked() throws Exception {
        Map<String, Object> cliente = NavigationActivityTest.entrar(host, backend);
        // commit writes synchronously, so the selfie requirement is stored before the profile
        // opens.
        SharedPreferencesUtil.getAppSharedPreferences(host.application()).edit().putBoolean("EXIGE_SELFIE", true).commit();
        CadastroUpdActivity perfil = abrirPerfil();

        // With a selfie required, the edit button sends an image-capture intent out of the app.
        perfil.findViewById(R.id.perfil_img_edit).performClick();
        host.waitUntil(() -> !host.outside.isEmpty());
        Intent camera = host.outside.get(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture intent names an output uri, and the test writes a 480x640 JPEG there as the
        // taken picture.
        Uri saida = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = host.application().getContentResolver().openOutputStream(saida)) {
            ImageIO.write(new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        // The result data is null, so the screen has to read the picture from the output uri it
        // passed.
        shadowOf(perfil).receiveResult(camera, Activity.RESULT_OK, null);

        // Foto is no longer empty once the captured picture has been sent.
        host.waitUntil(() -> !"".equals(cliente.get("Foto")));
    }
}
