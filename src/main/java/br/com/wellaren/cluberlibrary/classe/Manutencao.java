package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

/**
 * Maintenance notice of the API (AppConfig.Defaults.objManutencao); the splash screen clears it at
 * every start.
 */
public class Manutencao implements Serializable {
}
