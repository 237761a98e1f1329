package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;

import org.robolectric.shadows.ShadowDialog;

import host.Host;

/** What the delivery tests share: the deliveries screen from the home menu, and the dialogs. */
class Entrega {
    /** A logged client at Avenida Paulista (Corrida.cliente) on the deliveries entry of the home menu. */
    static EntregaTabActivity abrir(Host host) {
        host.start(new Intent(host.application(), NavigationActivity.class));
        return NavigationActivityTest.abrir(host, R.id.nav_entregas, EntregaTabActivity.class);
    }

    /** The list once its adapter is set. */
    static RecyclerView lista(Host host, Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** The dialog on top, once shown. */
    static Dialog dialogo(Host host) {
        host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static void confirmar(Host host) {
        ((AlertDialog) dialogo(host)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks on the address screen the address found by the text, then gives the contact's name. */
    static void endereco(Host host, String texto, String linha, String contato) {
        EntregaEnderecoActivity endereco = host.waitFor(EntregaEnderecoActivity.class);
        EditText selecionado = endereco.findViewById(R.id.endereco_edit_pesquisa_readonly);
        if (texto != null) {
            selecionado.performClick();
            ((EditText) endereco.findViewById(R.id.endereco_edit_pesquisa)).setText(texto);
            RecyclerView list = endereco.findViewById(R.id.endereco_recyclerView);
            host.waitUntil(() -> Corrida.linha(list, linha) != null);
            Corrida.linha(list, linha).performClick();
        }
        host.waitUntil(() -> selecionado.getText().toString().startsWith(linha));
        endereco.findViewById(R.id.endereco_btn).performClick();
        Dialog dialog = dialogo(host);
        ((EditText) dialog.findViewById(R.id.entrega_contato_edit_nome)).setText(contato);
        ((EditText) dialog.findViewById(R.id.entrega_contato_edit_celular)).setText("11988887777");
        confirmar(host);
        host.waitUntil(() -> host.current() != endereco);
    }
}
