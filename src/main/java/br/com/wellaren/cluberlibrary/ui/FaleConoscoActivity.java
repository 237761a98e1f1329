package br.com.wellaren.cluberlibrary.ui;

import br.com.wellaren.cluberlibrary.BaseActivity;

/**
 * Contact.
 */
public class FaleConoscoActivity extends BaseActivity {
}
