package backend;

/**
 * Makes every area of the backend; each one registers its endpoints in its constructor.
 */
class Api {
    static void registerAll(Backend b) {
        b.add(new InicioApi(b));
        b.add(new CorridaApi(b));
        b.add(new ContaApi(b));
        b.add(new PerfilApi(b));
        b.add(new CepApi(b));
        b.add(new DinheiroApi(b));
        b.add(new AcompanharApi(b));
        b.add(new ParceriaApi(b));
        b.add(new DevolucaoApi(b));
        b.add(new EntregaApi(b));
        b.add(new HistoricoApi(b));
        b.add(new VendaApi(b));
        b.add(new PushApi(b));
        b.add(new ChatApi(b));
    }
}
