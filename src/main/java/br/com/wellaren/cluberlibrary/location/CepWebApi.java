package br.com.wellaren.cluberlibrary.location;

/**
 * The address a CEP service gave for a CEP; the state is an abbreviation or a name, as the
 * service gives it.
 */
public class CepWebApi {
    private final String logradouro;
    private final String bairro;
    private final String cidade;
    private final String estado;
    private final String cep;

    public CepWebApi(String logradouro, String bairro, String cidade, String estado, String cep) {
        this.logradouro = logradouro;
        this.bairro = bairro;
        this.cidade = cidade;
        this.estado = estado;
        this.cep = cep;
    }

    public String getLogradouro() {
        return logradouro;
    }

    public String getBairro() {
        return bairro;
    }

    public String getCidade() {
        return cidade;
    }

    public String getEstado() {
        return estado;
    }

    @Override
    public String toString() {
        return cep + ": " + logradouro + ", " + bairro + ", " + cidade + "/" + estado;
    }
}
