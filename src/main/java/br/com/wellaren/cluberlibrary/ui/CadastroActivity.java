package br.com.wellaren.cluberlibrary.ui;

import br.com.wellaren.cluberlibrary.BaseActivity;

/**
 * Sign-up.
 */
public class CadastroActivity extends BaseActivity {
}
