package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

/**
 * The weight totals of a destination's goods, as the server answers a saved goods item; the goods
 * form hands them to its caller, and no screen reads them yet.
 */
public class MercadoriaPesos implements Serializable {
    public static final String EXTRA_KEY = MercadoriaPesos.class.getName();
}
