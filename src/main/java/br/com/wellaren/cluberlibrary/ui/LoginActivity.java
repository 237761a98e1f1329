/*
 * Implements a login screen that signs a customer in through a password, Facebook or Google, and
 * also offers password recovery and links to sign-up and contact screens. Each path builds a
 * parameter map and posts it through VolleyController under the tag TAG plus a request tag, so
 * onPause_onDestroy can cancel pending calls. The results arrive in the VolleyCallback fields. A
 * Cliente parsed from the JSON response is handed to loginOuContinuarCadastro. Social logins share
 * loginOAuth, which keeps the provider IDs in fields so the OAuth callback can pass them to
 * LoginOAuthDialogFragment, whose positive click comes back through onDialogPositiveClick.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cliente;
import br.com.wellaren.cluberlibrary.classe.LoginOAuthModelApp;
import br.com.wellaren.cluberlibrary.fragment.LoginOAuthDialogFragment;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the dialog listener so that a Cliente confirmed in LoginOAuthDialogFragment can
 * resume the same flow as a password login.
 */
public class LoginActivity extends BaseActivity
        implements LoginOAuthDialogFragment.LoginOAuthDialogListener {

    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Public intent extra key. A caller can set it to have exibirMensagem show a message in an OK
     * dialog when the screen opens.
     */
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    /**
     * Request code used by onActivityResult to tell the Google sign-in result apart from results
     * meant for the Facebook callback manager.
     */
    private static final int REQUEST_GOOGLE_SIGN_IN = 12321;

    /**
     * Alias of this, so anonymous listeners and callbacks can pass the activity where their own
     * this would be the listener object.
     */
    private Activity activity;
    /**
     * App preferences, read for the FCM_ID value sent with each login and for the flags that show
     * or hide the social login buttons.
     */
    private SharedPreferences sharedPreferences;

    private GoogleSignInClient mGoogleSignInClient;

    private TextInputLayout textInputUsuario;
    private TextInputLayout textInputSenha;

    private EditText editUsuario;
    private EditText editSenha;

    private Button btnLogin;
    private Button btnEsqueciSenha;
    private Button btnLoginFacebook;
    private Button btnLoginGoogle;
    private Button btnCadastroCard;
    private TextView btnCadastro;
    private TextView btnFaleConosco;

    /**
     * Set by loginOAuth and read by loginOAuthVolleyCallback. For each OAuth login, one of these
     * two fields holds the provider ID and the other is null.
     */
    private String facebookID;
    private String googleID;
    /**
     * Created only when a Facebook project is configured. Facebook login results reach it through
     * onActivityResult.
     */
    private CallbackManager facebookCallbackManager;

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Runs only when neither field is empty after trimming. Otherwise validar has already
            // shown the field errors.
            if (validar()) {
                String login = editUsuario.getText().toString().trim();
                String senha = editSenha.getText().toString().trim();
                // Falls back to an empty string when no FCM id has been stored yet, so the
                // parameter is always present.
                String fcmId = sharedPreferences.getString("FCM_ID", "");

                String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/Login";
                Map<String, String> params = new HashMap<>();
                params.put("login", login);
                params.put("senha", senha);
                params.put("fcmId", fcmId);
                params.put("plataforma", "A");
                params.put("versaoDispositivo", AppUtil.getAndroidVersion());
                params.put("modeloDispositivo", AppUtil.getDeviceName());
                params.put("versionCodeLib", String.valueOf(214));
                params.put("versionNameLib", "7.5.1");

                showProgressDialog(activity, "", getString(R.string.msg_login_processando), true);
                // The tags TAG and "LOGIN" let onPause_onDestroy cancel this request if the screen
                // pauses or closes before the response arrives.
                VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, loginVolleyCallback, TAG, "LOGIN");
            }
        }
    };

    private View.OnClickListener btnLoginFacebookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            limparErros();
            // Clears the field errors of any earlier password attempt. The result comes back
            // through onActivityResult to the callback registered in prepararFacebook.
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email", "public_profile"));
        }
    };

    private View.OnClickListener btnLoginGoogleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            limparErros();
            // mGoogleSignInClient is set in prepararGoogle during onCreate, so it exists by the
            // time this button can be tapped.
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, REQUEST_GOOGLE_SIGN_IN);
        }
    };

    private View.OnClickListener btnEsqueciSenhaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            limparErros();

            // The text is not trimmed, unlike in validar. A field holding only spaces passes the
            // empty check and is sent as the email.
            String email = editUsuario.getText().toString();

            if (email.isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.msg_login_esqueci_senha_vazio, Toast.LENGTH_LONG).show();
            } else {

                // The email goes in the query string, URL-encoded, so characters such as + or @
                // survive. The POST body map stays empty.
                String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/EsqueciMinhaSenha?email=" + Uri.encode(email);
                Map<String, String> params;

                params = new HashMap<>();

                showProgressDialog(activity, "", getString(R.string.msg_login_esqueci_senha_processando), true);
                VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, esqueciSenhaVolleyCallback, TAG, "ESQUECI_SENHA");
            }
        }
    };

    private View.OnClickListener btnCadastroCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivity(new Intent(activity, CadastroActivity.class));
        }
    };

    /**
     * Attached as a span to only the link part of the sign-up text in prepararViews, so taps on
     * the leading label do nothing.
     */
    private ClickableSpan btnCadastroClickListener = new ClickableSpan() {
        @Override
        public void onClick(View view) {
            startActivity(new Intent(activity, CadastroActivity.class));
        }
    };

    private ClickableSpan btnFaleConoscoClickListener = new ClickableSpan() {
        @Override
        public void onClick(View view) {
            startActivity(new Intent(activity, FaleConoscoActivity.class));
        }
    };

    /**
     * Handles the response to the password login. A missing "Cliente" key makes getString throw
     * the declared JSONException.
     */
    private VolleyCallback loginVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {

            dismissProgressDialog();

            // The "Cliente" value is read as a string and parsed by Gson into a Cliente. That
            // object then decides whether to finish the login or to continue registration.
            Cliente clienteLogado = new Gson().fromJson(response.getString("Cliente"), Cliente.class);
            clienteLogado.loginOuContinuarCadastro(activity);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {

            LogUtil.d(TAG, "loginVolleyCallback: onError: " + errorMessage);

            dismissProgressDialog();
            showErrorToast(getApplicationContext(), errorMessage, getString(R.string.msg_login_erro_default));
            // Clears the password after a failed attempt so the user retypes it. The username is
            // kept.
            editSenha.setText("");
        }
    };

    /**
     * Handles the response to the social login. It branches on which key is present, and when
     * neither key is present it only dismisses the progress dialog.
     */
    private VolleyCallback loginOAuthVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {

            dismissProgressDialog();

            if (response.has("Cliente")) {
                Cliente clienteLogado = new Gson().fromJson(response.getString("Cliente"), Cliente.class);
                // An empty password on the returned Cliente sends the user to
                // LoginOAuthDialogFragment, which receives the provider IDs saved by loginOAuth.
                // Any other password continues the login directly.
                if (clienteLogado.getSenha().equals("")) {
                    LoginOAuthDialogFragment.newInstance(clienteLogado, facebookID, googleID)
                            .show(getSupportFragmentManager(), "LoginOAuthDialogFragment");
                } else {
                    clienteLogado.loginOuContinuarCadastro(activity);
                }
            } else if (response.has("LoginOAuthModelApp")) {
                LoginOAuthModelApp loginOAuthModelApp = new Gson().fromJson(response.getString("LoginOAuthModelApp"), LoginOAuthModelApp.class);
                Intent it = new Intent(activity, CadastroActivity.class);
                it.putExtra(LoginOAuthModelApp.EXTRA_KEY, loginOAuthModelApp);
                startActivity(it);
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {

            LogUtil.d(TAG, "loginVolleyCallback: onError: " + errorMessage);

            dismissProgressDialog();
            showErrorToast(getApplicationContext(), errorMessage, getString(R.string.msg_login_erro_default));
            editSenha.setText("");
        }
    };

    private VolleyCallback esqueciSenhaVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            dismissProgressDialog();

            String mensagem = response.getString("mensagem");
            // An empty "mensagem" from the server is replaced by the default success text, so the
            // toast is never blank.
            if (mensagem.isEmpty()) {
                mensagem = getString(R.string.msg_login_esqueci_senha_ok_default);
            }
            Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {

            LogUtil.d(TAG, "esqueciSenhaVolleyCallback: onError: " + errorMessage);

            dismissProgressDialog();
            showErrorToast(getApplicationContext(), errorMessage, getString(R.string.msg_login_esqueci_senha_erro_default));
            editSenha.setText("");
        }
    };

    /**
     * Cancels the password login, the OAuth login and the recovery requests. The OAuth request
     * also uses the "LOGIN" tag, so it is covered too.
     */
    @Override
    protected void onPause_onDestroy() {
        //Cancelar requests do Volley
        VolleyController.getInstance(activity).cancelRequest(TAG, "LOGIN", "ESQUECI_SENHA");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(br.com.wellaren.cluberlibrary.R.layout.activity_login);

        // The views and preferences must be assigned before the prepare steps below run, because
        // those steps read these fields.
        this.activity = this;
        this.sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        textInputUsuario = findViewById(R.id.login_textInput_usuario);
        textInputSenha = findViewById(R.id.login_textInput_senha);
        editUsuario = findViewById(R.id.login_edit_usuario);
        editSenha = findViewById(R.id.login_edit_senha);
        btnLogin = findViewById(R.id.login_btn);
        btnEsqueciSenha = findViewById(R.id.login_btn_esqueci_senha);
        btnCadastro = findViewById(R.id.login_btn_cadastrar);
        btnFaleConosco = findViewById(R.id.login_btn_fale_conosco);
        btnLoginFacebook = findViewById(R.id.login_btn_facebook);
        btnLoginGoogle = findViewById(R.id.login_btn_google);
        btnCadastroCard = findViewById(R.id.login_btn_cadastrar_card);

        btnLogin.setOnClickListener(btnClickListener);
        btnEsqueciSenha.setOnClickListener(btnEsqueciSenhaClickListener);
        btnLoginFacebook.setOnClickListener(btnLoginFacebookClickListener);
        btnLoginGoogle.setOnClickListener(btnLoginGoogleClickListener);
        btnCadastroCard.setOnClickListener(btnCadastroCardClickListener);

        // prepararGoogle must run before any tap on the Google button, since that listener uses
        // mGoogleSignInClient.
        prepararViews();
        prepararFacebook();
        prepararGoogle();
        exibirMensagem();
    }

    /**
     * Builds the two text links, each a label followed by a space and a clickable part, and sets
     * which login and sign-up controls are visible.
     */
    private void prepararViews() {
        String btn_cadastro = getString(R.string.login_btn_cadastro) + " ";
        String btn_cadastro_click = getString(R.string.login_btn_cadastro_click);
        boolean utilizaLoginFacebook = sharedPreferences.
                getBoolean("UTILIZA_LOGIN_FACEBOOK", false);
        boolean utilizaLoginGoogle = sharedPreferences.
                getBoolean("UTILIZA_LOGIN_GOOGLE", false);

        SpannableString spannableString = new SpannableString(btn_cadastro + btn_cadastro_click);
        // The span starts at the label length, space included, and runs to the end. For example, a
        // 10-character label plus its space and an 8-character link gives a span from 10 to 19.
        spannableString.setSpan(btnCadastroClickListener, btn_cadastro.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link_cadastro)), btn_cadastro.length(), spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), btn_cadastro.length(), spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        btnCadastro.setText(spannableString);
        // LinkMovementMethod is required for the ClickableSpan to receive taps in a plain
        // TextView.
        btnCadastro.setMovementMethod(LinkMovementMethod.getInstance());

        String btn_fale_conosco = getString(R.string.login_btn_fale_conosco) + " ";
        String btn_fale_conosco_click = getString(R.string.login_btn_fale_conosco_click);

        SpannableString spannableStringFaleConosco = new SpannableString(btn_fale_conosco + btn_fale_conosco_click);
        spannableStringFaleConosco.setSpan(btnFaleConoscoClickListener, btn_fale_conosco.length(), spannableStringFaleConosco.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringFaleConosco.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link_cadastro)), btn_fale_conosco.length(), spannableStringFaleConosco.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringFaleConosco.setSpan(new StyleSpan(Typeface.BOLD), btn_fale_conosco.length(), spannableStringFaleConosco.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        btnFaleConosco.setText(spannableStringFaleConosco);
        btnFaleConosco.setMovementMethod(LinkMovementMethod.getInstance());

        //Exibir ou ocultar botão Login Facebook
        if (!AppUtil.hasFacebookProject(getResources()) || !utilizaLoginFacebook) {
            // The button is hidden when the app has no Facebook project or the preference is off.
            // A missing preference counts as off, since its default is false.
            btnLoginFacebook.setVisibility(View.GONE);
        }

        //Exibir ou ocultar botão Login Google
        if (!utilizaLoginGoogle) {
            // Google has no project check, so only the preference decides. It also defaults to
            // hidden.
            btnLoginGoogle.setVisibility(View.GONE);
        }

        //Botão Cadastrar para Cartão/Evento
        if (AppConfig.Defaults.LOGIN_BTN_CADASTRO_CARD) {
            // The config flag picks exactly one sign-up control: the card button when true, the
            // text link when false.
            btnCadastro.setVisibility(View.GONE);
            btnCadastroCard.setVisibility(View.VISIBLE);
        } else {
            btnCadastro.setVisibility(View.VISIBLE);
            btnCadastroCard.setVisibility(View.GONE);
        }
    }

    private void exibirMensagem() {
        String extraMessage = getIntent().getStringExtra(EXTRA_MESSAGE);

        // Both null and empty extras are ignored. Only a non-empty message opens the dialog.
        if (!TextUtils.isEmpty(extraMessage)) {
            AppUtil.showAlertDialogOK(activity, extraMessage);
        }
    }

    /**
     * Checks both fields on every call without stopping early, so both errors can show at once.
     * Because of the trim, a field holding only spaces counts as empty.
     */
    private boolean validar() {
        limparErros();
        String usuario = editUsuario.getText().toString().trim();
        String senha = editSenha.getText().toString().trim();

        boolean valido = true;

        if (usuario.isEmpty()) {
            textInputUsuario.setError(getString(R.string.msg_login_usuario_vazio));
            valido = false;
        }

        if (senha.isEmpty()) {
            textInputSenha.setError(getString(R.string.msg_login_senha_vazio));
            valido = false;
        }

        return valido;
    }

    private void limparErros() {
        textInputUsuario.setError(null);
        // Disabling the error also removes the space the layout keeps for the error text, beyond
        // clearing the message.
        textInputUsuario.setErrorEnabled(false);
        textInputSenha.setError(null);
        textInputSenha.setErrorEnabled(false);
    }

    private void prepararGoogle() {
        // Configure sign-in to request the user's ID, email address, basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // Signing out right after building the client clears any account remembered from an
        // earlier session, so each tap starts a fresh sign-in.
        googleSignOut();
    }

    private void prepararFacebook() {
        // Without a Facebook project, no callback manager is created and no callback is
        // registered.
        if (AppUtil.hasFacebookProject(getResources())) {
            facebookCallbackManager = CallbackManager.Factory.create();

            // Ends any valid Facebook session left from before, so the login button always goes
            // through the Facebook login flow.
            facebookLogout();

            // Callback registration
            LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    LogUtil.d(TAG, "facebook:onSuccess:" + loginResult);

                    // Clears the username field, because the social login sends the Facebook email
                    // as the login.
                    editUsuario.setText("");

                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    executaLoginFacebook(object, response);
                                }
                            });
                    Bundle parameters = new Bundle();
                    // Asks the Graph API for only the id, name and email of the signed-in user.
                    // The callback runs executaLoginFacebook when the async request finishes.
                    parameters.putString("fields", "id, name, email");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                @Override
                public void onCancel() {
                    LogUtil.w(TAG, "Facebook Login: onCancel");
                }

                @Override
                public void onError(FacebookException exception) {
                    // The error is only printed. No message is shown to the user for a Facebook
                    // failure.
                    exception.printStackTrace();
                }
            });
        }
    }

    /**
     * Reads the Graph response and starts the OAuth login, then ends the Facebook session in every
     * case, so the session lasts only for this exchange.
     */
    private void executaLoginFacebook(JSONObject object, GraphResponse response) {
        LogUtil.e(TAG, object.toString());
        LogUtil.e(TAG, response.toString());

        String id, email, name;

        try {
            // getString throws when "id" is absent, which lands in the catch and shows the generic
            // Facebook error. Email and name use optString and become empty strings when absent.
            id = object.getString("id");
            email = object.optString("email");
            name = object.optString("name");

            if (!TextUtils.isEmpty(id)) {
                // Facebook logins pass the ID in the first argument and null for the Google ID.
                loginOAuth(id, null, email, name);
            } else {
                Toast.makeText(activity, R.string.msg_login_erro_facebook_id, Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.msg_login_erro_facebook, Toast.LENGTH_LONG).show();
        }

        //Logout do Facebook
        facebookLogout();
    }

    /**
     * Reads the account from the sign-in result intent and starts the OAuth login, then signs out
     * of Google so the account is not kept signed in.
     */
    private void executaLoginGoogle(Intent data) {
        // The Task returned from this call is always completed, no need to attach
        // a listener.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

        try {
            // Throws ApiException when the sign-in failed or was cancelled. Both cases show the
            // same toast as a missing ID.
            GoogleSignInAccount signedIn = task.getResult(ApiException.class);
            String id = signedIn.getId();
            String email = signedIn.getEmail();
            String name = signedIn.getDisplayName();

            if (!TextUtils.isEmpty(id)) {
                loginOAuth(null, id, email, name);
            } else {
                Toast.makeText(activity, R.string.msg_login_erro_google_id, Toast.LENGTH_LONG).show();
            }
        } catch (ApiException e) {
            LogUtil.w(TAG, "Google sign in failed", e);
            Toast.makeText(activity, R.string.msg_login_erro_google_id, Toast.LENGTH_LONG).show();
        }

        //Logout do Google
        googleSignOut();
    }

    /**
     * Shared by both providers. The email is sent as the login with an empty password, together
     * with the provider ID, so the server can identify the account.
     */
    private void loginOAuth(String facebookID, String googleID, String email, String nome) {

        String fcmId = sharedPreferences.getString("FCM_ID", "");

        // Saved so loginOAuthVolleyCallback can hand the same IDs to LoginOAuthDialogFragment once
        // the response arrives.
        this.facebookID = facebookID;
        this.googleID = googleID;

        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/LoginOauth";
        Map<String, String> params = new HashMap<>();
        params.put("login", email);
        params.put("senha", "");
        params.put("fcmId", fcmId);
        params.put("plataforma", "A");
        params.put("versaoDispositivo", AppUtil.getAndroidVersion());
        params.put("modeloDispositivo", AppUtil.getDeviceName());
        params.put("versionCodeLib", String.valueOf(214));
        params.put("versionNameLib", "7.5.1");
        params.put("facebookID", this.facebookID);
        params.put("googleID", this.googleID);
        params.put("usuarioNome", nome);

        showProgressDialog(activity, "", getString(R.string.msg_login_processando), true);
        // Uses the "LOGIN" tag, like the password login, so the same cancel call in
        // onPause_onDestroy also stops this request.
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, loginOAuthVolleyCallback, TAG, "LOGIN");
    }

    private void facebookLogout() {
        // Calls logOut only when a token exists and has not expired. With no current session,
        // nothing happens.
        boolean isLoggedIn = AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired();

        if (isLoggedIn) {
            // Facebook Logout
            LoginManager.getInstance().logOut();
        }
    }

    /**
     * Signs out of Google with an empty completion listener, bound to this activity.
     */
    private void googleSignOut() {
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Google request code goes to executaLoginGoogle. Every other result goes to the
        // Facebook callback manager, which picks out its own login result.
        if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
            executaLoginGoogle(data);
        } else {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the user confirms in LoginOAuthDialogFragment. The Cliente it returns continues
     * exactly as a successful password login does.
     */
    @Override
    public void onDialogPositiveClick(Cliente clienteLogado) {
        clienteLogado.loginOuContinuarCadastro(activity);
    }
}
