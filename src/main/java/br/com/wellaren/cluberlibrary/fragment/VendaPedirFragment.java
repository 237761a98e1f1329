/*
 * Starts the purchase flow in two steps. The button opens EnderecoActivity for a result, along
 * with a prompt message. When that screen returns RESULT_OK, onActivityResult takes the Geocode it
 * sent back and passes it to VendaInsActivity. VendaInsActivity is started without a request code,
 * so nothing comes back here afterward.
 */
package br.com.wellaren.cluberlibrary.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import br.com.wellaren.cluberlibrary.BaseFragment;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.location.Geocode;
import br.com.wellaren.cluberlibrary.ui.EnderecoActivity;
import br.com.wellaren.cluberlibrary.ui.VendaInsActivity;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

public class VendaPedirFragment extends BaseFragment
{
    private static final String TAG = VendaPedirFragment.class.getSimpleName();
    //**********************************************************************************************
    public static final int REQUEST_CRUD = 1000;
    /**
     * Request code for the address step; onActivityResult matches it before reading the returned
     * location.
     */
    public static final int REQUEST_ENDERECO = 1001;
    //**********************************************************************************************
    private Activity activity;
    private SharedPreferences sharedPreferences;
    //**********************************************************************************************
    private Button btnComprar;
    //**********************************************************************************************

    public VendaPedirFragment()
    {
        // Required empty public constructor
    }

    public static VendaPedirFragment newInstance()
    {
        return new VendaPedirFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_venda_pedir, container, false);
        //**********************************************************************************************
        activity = getActivity();
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());
        //**********************************************************************************************
        btnComprar = rootView.findViewById(R.id.venda_pedir_btn);
        //**********************************************************************************************
        btnComprar.setOnClickListener(btnComprarClickListener);
        //**********************************************************************************************
        return rootView;
    }

    //**********************************************************************************************
    /*
        Listeners
    */
    //**********************************************************************************************
    private View.OnClickListener btnComprarClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Intent intent = new Intent(activity, EnderecoActivity.class);
            // "EXTRA_MSG" carries the location-selection prompt from the string resources to the
            // address screen.
            intent.putExtra("EXTRA_MSG", getString(R.string.msg_venda_ins_local_selecione));

            startActivityForResult(intent, REQUEST_ENDERECO);
        }
    };

    //**********************************************************************************************
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code, or an address step that was not RESULT_OK, does nothing.
        if (requestCode == REQUEST_ENDERECO)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The selected location is read under Geocode.EXTRA_KEY and forwarded to
                // VendaInsActivity under the same key.
                Geocode objGeocode = (Geocode) data.getSerializableExtra(Geocode.EXTRA_KEY);

                Intent intent = new Intent(activity, VendaInsActivity.class);
                intent.putExtra(Geocode.EXTRA_KEY, objGeocode);
                startActivity(intent);
            }
        }
    }
}
