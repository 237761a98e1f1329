package backend;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static backend.Backend.obj;

/**
 * Money: payment methods and the client's saved cards (the card gateway, a billing service, is
 * played plainly: a well-formed card number is approved), Pix charges, the client's balance
 * statement and referral campaigns. Card data arrives encrypted with the app's key
 * (cluber.crypto.key/iv, the setting the app's native library hands to CryptoSecurity).
 * Kinds of payment (TipoPagamentoID, TipoPagamentoAcertoID): 1 credit card, 2 cash, 3 billed,
 * 40 Pix. Lists are paged by cursor: newest first, rows after ultimoID, at most qtdRetorno.
 */
public class DinheiroApi {
    static final long CARTAO = 1, DINHEIRO = 2, PIX = 40;
    static final long PIX_VALIDO = 1, PIX_PAGO = 2, PIX_INVALIDO = 3;

    /** Saved cards by CartaoID (with ClienteID); only the masked number is kept. */
    public final Map<Long, Map<String, Object>> cartoes = new LinkedHashMap<>();
    /** Pix charges by PixID (with ClienteID and SolicitacaoID). */
    public final Map<Long, Map<String, Object>> pix = new LinkedHashMap<>();
    /** Problems reported about Pix charges. */
    public final List<Map<String, Object>> ocorrenciasPix = new ArrayList<>();
    /** Balance statement entries of all clients (with ClienteID), oldest first. */
    public final List<Map<String, Object>> saldoHistorico = new ArrayList<>();
    /** Referral campaigns by CampanhaIndicacaoID. */
    public final Map<Long, Map<String, Object>> campanhas = new LinkedHashMap<>();
    /** Referral codes given (CampanhaIndicacaoID, TipoEntidadeID, UsuarioID, Codigo). */
    public final List<Map<String, Object>> indicacoes = new ArrayList<>();
    /** Referral events of all users (with TipoEntidadeID, UsuarioID), oldest first. */
    public final List<Map<String, Object>> indicacaoHistorico = new ArrayList<>();

    private final Backend b;

    DinheiroApi(Backend b) {
        this.b = b;
        novaCampanha("Indique o app para os seus amigos.", 1, 10, 5);
        novaCampanha("Indique motoristas para dirigir com a gente.", 2, 20, 0);

        b.get("TipoPagamentoAcerto/FormasPagamentoCompleta", req -> {
            long clienteId = req.getLong("usuarioID");
            b.store.cliente(clienteId);
            List<Object> list = new ArrayList<>();
            list.add(obj("TipoPagamentoAcertoID", DINHEIRO, "TipoPagamentoAcertoDesc", "Dinheiro", "Icone", ""));
            if (Boolean.parseBoolean(req.opt("pix", "false"))) {
                list.add(obj("TipoPagamentoAcertoID", PIX, "TipoPagamentoAcertoDesc", "Pix", "Icone", ""));
            }
            list.add(obj("TipoPagamentoAcertoID", CARTAO, "TipoPagamentoAcertoDesc", "Cartão de Crédito", "Icone", "", "Cartao", null));
            for (Map<String, Object> cartao : cartoesDe(clienteId)) {
                list.add(obj("TipoPagamentoAcertoID", CARTAO, "TipoPagamentoAcertoDesc", "Cartão de Crédito", "Icone", "", "Cartao", cartao));
            }
            return obj("FormaPagamento", list);
        });

        // The methods for a request; every kind is offered for every request type and place.
        b.get("Cliente/FormasPagamento", req -> {
            long clienteId = req.getLong("clienteID");
            b.store.cliente(clienteId);
            return obj("FormaPagamento", formasPagamento(clienteId));
        });

        b.delete("Cartao/{id}", req -> {
            if (cartoes.remove(req.getLong("id")) == null) {
                throw new Backend.Fail(404, "Cartão não encontrado.");
            }
            return obj();
        });

        b.post("Cartao", req -> {
            long clienteId = req.getLong("ClienteID");
            b.store.cliente(clienteId);
            String numero = decrypt(req.get("NumeroCartao"));
            aprovar(numero, decrypt(req.get("CvvCartao")));
            int mes = (int) req.getLong("ValidadeMes");
            int ano = (int) req.getLong("ValidadeAno");
            ano = ano < 100 ? 2000 + ano : ano;
            Calendar hoje = Calendar.getInstance();
            if (mes < 1 || mes > 12 || ano * 12 + mes < hoje.get(Calendar.YEAR) * 12 + hoje.get(Calendar.MONTH) + 1) {
                throw new Backend.Fail(400, "Cartão vencido ou validade inválida.");
            }
            Map<String, Object> cartao = obj("CartaoID", b.store.nextId(), "ClienteID", clienteId,
                    "TipoCartao", req.opt("TipoCartao", "C"), "NumeroCartao", "**** **** **** " + numero.substring(numero.length() - 4),
                    "NomeNoCartao", req.get("NomeNoCartao").toUpperCase(), "ValidadeMes", mes, "ValidadeAno", ano,
                    "StatusCartaoID", 2, "StatusCartaoDesc", "Aprovado", "BandeiraCartaoImg", "", "PossuiTokenGateway", true);
            cartoes.put((Long) cartao.get("CartaoID"), cartao);
            return obj("Cartao", cartao);
        });

        // The card typed again for a new gateway token: it must be the saved card.
        b.post("Cartao/CadastrarToken", req -> {
            Map<String, Object> cartao = cartoes.get(req.getLong("CartaoID"));
            if (cartao == null) {
                throw new Backend.Fail(404, "Cartão não encontrado.");
            }
            String numero = decrypt(req.get("NumeroCartao"));
            aprovar(numero, decrypt(req.get("CvvCartao")));
            if (!cartao.get("NumeroCartao").toString().endsWith(numero.substring(numero.length() - 4))) {
                throw new Backend.Fail(400, "O número não confere com o cartão cadastrado.");
            }
            cartao.put("StatusCartaoID", 2);
            cartao.put("StatusCartaoDesc", "Aprovado");
            cartao.put("PossuiTokenGateway", true);
            return obj();
        });

        b.get("Pix", req -> {
            long usuarioId = req.getLong("usuarioID");
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> item : pix.values()) {
                if (item.get("ClienteID").equals(usuarioId)) {
                    list.add(0, pix((Long) item.get("PixID")));
                }
            }
            return obj("Pix", list);
        });

        b.get("Pix/{id}", req -> obj("Pix", pix(req.getLong("id"))));

        b.post("Ocorrencia/CriarOcorrenciaPix", req -> {
            pix(req.getLong("PixID"));
            byte[] arquivo;
            try {
                arquivo = Base64.getMimeDecoder().decode(req.opt("Arquivo", ""));
            } catch (IllegalArgumentException e) {
                arquivo = new byte[0];
            }
            if (arquivo.length == 0) {
                throw new Backend.Fail(400, "Envie a foto do comprovante.");
            }
            ocorrenciasPix.add(obj("OcorrenciaID", b.store.nextId(), "PixID", req.getLong("PixID"),
                    "Observacao", req.opt("Observacao", ""), "Arquivo", arquivo, "NomeArquivo", req.opt("NomeArquivo", "")));
            return obj();
        });

        b.get("SaldoClienteHistorico", req -> {
            long clienteId = req.getLong("clienteID");
            return obj("SaldoHistorico", pagina(saldoHistorico, "SaldoHistoricoID", req,
                    item -> item.get("ClienteID").equals(clienteId)));
        });

        b.get("CampanhaIndicacao", req -> {
            long tipo = req.getLong("tipoEntidadeID");
            long usuarioId = req.getLong("usuarioID");
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> campanha : campanhas.values()) {
                Map<String, Object> item = new LinkedHashMap<>(campanha);
                Map<String, Object> indicacao = indicacao((Long) campanha.get("CampanhaIndicacaoID"), tipo, usuarioId);
                item.put("Codigo", indicacao == null ? "" : indicacao.get("Codigo"));
                list.add(item);
            }
            return obj("CampanhaIndicacao", list);
        });

        b.post("CampanhaIndicacao/GerarIndicacao", req -> {
            long campanhaId = req.getLong("campanhaIndicacaoID");
            long tipo = req.getLong("tipoEntidadeID");
            long usuarioId = req.getLong("usuarioID");
            if (!campanhas.containsKey(campanhaId)) {
                throw new Backend.Fail(404, "Campanha não encontrada.");
            }
            Map<String, Object> indicacao = indicacao(campanhaId, tipo, usuarioId);
            if (indicacao == null) {
                String nome = tipo == 1 ? String.valueOf(b.store.cliente(usuarioId).get("ClienteNome")) : "";
                String prefixo = java.text.Normalizer.normalize(nome.split(" ")[0], java.text.Normalizer.Form.NFD)
                        .replaceAll("[^A-Za-z]", "").toUpperCase();
                indicacao = obj("CampanhaIndicacaoID", campanhaId, "TipoEntidadeID", tipo, "UsuarioID", usuarioId,
                        "Codigo", prefixo.substring(0, Math.min(6, prefixo.length())) + b.store.nextId());
                indicacoes.add(indicacao);
            }
            return obj("IndicacaoDE", indicacao);
        });

        b.get("IndicacaoHistorico", req -> {
            long tipo = req.getLong("tipoEntidadeID");
            long usuarioId = req.getLong("usuarioID");
            return obj("IndicacaoHistorico", pagina(indicacaoHistorico, "IndicacaoHistoricoID", req,
                    item -> item.get("TipoEntidadeID").equals(tipo) && item.get("UsuarioID").equals(usuarioId)));
        });
    }

    // ---------------------------------------------------------------- stand-in steps and helpers

    public Map<String, Object> novaCampanha(String descricao, long paraTipoEntidadeId, double valorDe, double valorPara) {
        long id = b.store.nextId();
        Map<String, Object> campanha = obj("CampanhaIndicacaoID", id, "Descricao", descricao,
                "PARA_TipoEntidadeID", paraTipoEntidadeId, "ValorDE", valorDe, "ValorPARA", valorPara);
        campanhas.put(id, campanha);
        return campanha;
    }

    /** A card saved with the given status (1 in analysis, 2 approved, 3 refused). */
    public Map<String, Object> novoCartao(long clienteId, String final4, long status, String statusDesc) {
        Map<String, Object> cartao = obj("CartaoID", b.store.nextId(), "ClienteID", clienteId, "TipoCartao", "C",
                "NumeroCartao", "**** **** **** " + final4, "NomeNoCartao", "CLIENTE", "ValidadeMes", 12, "ValidadeAno", 2099,
                "StatusCartaoID", status, "StatusCartaoDesc", statusDesc, "BandeiraCartaoImg", "");
        cartoes.put((Long) cartao.get("CartaoID"), cartao);
        return cartao;
    }

    /** A Pix charge for a request (solicitacaoId 0 for none), waiting for payment. */
    public Map<String, Object> novoPix(long clienteId, long solicitacaoId, double valor) {
        long id = b.store.nextId();
        Map<String, Object> item = obj("PixID", id, "ClienteID", clienteId, "SolicitacaoID", solicitacaoId,
                "QRCode", codigoPix(id, valor), "Valor", valor, "StatusPixID", PIX_VALIDO, "StatusPixDesc", "Aguardando pagamento",
                "DataHoraCriacao", new Date(), "DataHoraPagamento", null);
        pix.put(id, item);
        return item;
    }

    /** The bank tells that the charge was paid: the app hears it by push ("36"). */
    public void pagarPix(long pixId) {
        Map<String, Object> item = pix(pixId);
        item.put("StatusPixID", PIX_PAGO);
        item.put("StatusPixDesc", "Pago");
        item.put("DataHoraPagamento", new Date());
        // Pushes carry dates as /Date(ms)/, as the app's messaging service reads them.
        Map<String, Object> objeto = new LinkedHashMap<>(item);
        for (Map.Entry<String, Object> e : objeto.entrySet()) {
            if (e.getValue() instanceof Date) {
                e.setValue("/Date(" + ((Date) e.getValue()).getTime() + ")/");
            }
        }
        b.push((Long) item.get("ClienteID"), obj("Identificador", "36", "Sequencia", 1, "UsuarioID", item.get("ClienteID"),
                "Titulo", "Pix", "Texto", "Pagamento Pix confirmado.", "Objeto", objeto));
    }

    /** A balance movement of a client; the balance after it is kept on the entry. */
    public Map<String, Object> lancarSaldo(long clienteId, Date data, String descricao, double valor) {
        double saldo = 0;
        for (Map<String, Object> item : saldoHistorico) {
            if (item.get("ClienteID").equals(clienteId)) {
                saldo = (Double) item.get("Saldo");
            }
        }
        Map<String, Object> item = obj("SaldoHistoricoID", b.store.nextId(), "ClienteID", clienteId, "DataHoraCriacao", data,
                "Descricao", descricao, "Valor", valor, "Saldo", saldo + valor);
        saldoHistorico.add(item);
        return item;
    }

    /**
     * Someone signed up with a referral code: the one who referred gets an event and, a client,
     * the campaign's bonus in the balance. False when no such code was given.
     */
    public boolean usarCodigo(String codigo, String nomeIndicado, Date data) {
        for (Map<String, Object> indicacao : indicacoes) {
            if (indicacao.get("Codigo").toString().equalsIgnoreCase(codigo)) {
                long usuarioId = (Long) indicacao.get("UsuarioID");
                indicacaoHistorico.add(obj("IndicacaoHistoricoID", b.store.nextId(), "TipoEntidadeID", indicacao.get("TipoEntidadeID"),
                        "UsuarioID", usuarioId, "DataHoraCriacao", data, "Descricao", nomeIndicado + " usou o seu código " + codigo));
                double bonus = (Double) campanhas.get(indicacao.get("CampanhaIndicacaoID")).get("ValorDE");
                if (indicacao.get("TipoEntidadeID").equals(1L) && bonus > 0) {
                    lancarSaldo(usuarioId, data, "Bônus de indicação: " + nomeIndicado, bonus);
                }
                return true;
            }
        }
        return false;
    }

    /** A charge, void once its request was cancelled (status 5 to 10) unpaid. */
    private Map<String, Object> pix(long pixId) {
        Map<String, Object> item = pix.get(pixId);
        if (item == null) {
            throw new Backend.Fail(404, "Cobrança Pix não encontrada.");
        }
        Map<String, Object> solicitacao = b.store.solicitacoes.get(item.get("SolicitacaoID"));
        if (item.get("StatusPixID").equals(PIX_VALIDO) && solicitacao != null
                && ((Number) solicitacao.get("StatusSolicitacaoID")).longValue() >= 5) {
            item.put("StatusPixID", PIX_INVALIDO);
            item.put("StatusPixDesc", "Cancelado");
        }
        return item;
    }

    private List<Map<String, Object>> cartoesDe(long clienteId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> cartao : cartoes.values()) {
            if (cartao.get("ClienteID").equals(clienteId)) {
                list.add(cartao);
            }
        }
        return list;
    }

    private List<Map<String, Object>> formasPagamento(long clienteId) {
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(formaPagamento(DINHEIRO, "Dinheiro", "Pague ao motorista", 2, false, null));
        list.add(formaPagamento(PIX, "Pix", "O código é gerado ao confirmar", 1, true, null));
        list.add(formaPagamento(CARTAO, "Cartão de Crédito", null, 1, true, null));
        for (Map<String, Object> cartao : cartoesDe(clienteId)) {
            list.add(formaPagamento(CARTAO, "Cartão de Crédito", null, 1, true, cartao));
        }
        return list;
    }

    /** The payment method of a request, as the client chose it (cartaoId 0: no saved card). */
    public Map<String, Object> formaPagamento(long clienteId, long tipo, long cartaoId) {
        for (Map<String, Object> forma : formasPagamento(clienteId)) {
            Object cartao = forma.get("Cartao");
            if (forma.get("TipoPagamentoID").equals(tipo) && (cartao == null ? 0L : ((Map<?, ?>) cartao).get("CartaoID")).equals(cartaoId)) {
                return forma;
            }
        }
        throw new Backend.Fail(400, "Forma de pagamento inválida.");
    }

    private static Map<String, Object> formaPagamento(long tipo, String desc, String info, int posse, boolean viaApp, Map<String, Object> cartao) {
        String descricao = cartao == null ? desc : desc + " " + cartao.get("NumeroCartao").toString().replace("**** **** ", "");
        return obj("TipoPagamentoID", tipo, "TipoPagamentoDesc", desc, "Descricao", descricao, "Informacao", info, "Icone", "",
                "Cartao", cartao, "PossePagamento", posse, "ReceberColetaOuEntrega", "C", "ViaApp", viaApp);
    }

    private Map<String, Object> indicacao(long campanhaId, long tipo, long usuarioId) {
        for (Map<String, Object> indicacao : indicacoes) {
            if (indicacao.get("CampanhaIndicacaoID").equals(campanhaId) && indicacao.get("TipoEntidadeID").equals(tipo)
                    && indicacao.get("UsuarioID").equals(usuarioId)) {
                return indicacao;
            }
        }
        return null;
    }

    /** The rows of a period (dataInicio..dataFim, whole days), newest first, after ultimoID. */
    private static List<Map<String, Object>> pagina(List<Map<String, Object>> rows, String idKey, Backend.Req req, Predicate<Map<String, Object>> filtro) {
        Date inicio = dia(req.get("dataInicio"));
        Calendar fim = Calendar.getInstance();
        fim.setTime(dia(req.get("dataFim")));
        fim.add(Calendar.DAY_OF_MONTH, 1);
        long ultimoId = req.optLong("ultimoID", 0);
        long qtd = req.optLong("qtdRetorno", 50);
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = rows.size() - 1; i >= 0 && list.size() < qtd; i--) {
            Map<String, Object> row = rows.get(i);
            Date data = (Date) row.get("DataHoraCriacao");
            if (filtro.test(row) && !data.before(inicio) && data.before(fim.getTime())
                    && (ultimoId == 0 || (Long) row.get(idKey) < ultimoId)) {
                list.add(row);
            }
        }
        return list;
    }

    private static Date dia(String text) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setLenient(false);
            return format.parse(text);
        } catch (ParseException e) {
            throw new Backend.Fail(400, "Data inválida: " + text);
        }
    }

    private static String decrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(System.getProperty("cluber.crypto.key", "").getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(System.getProperty("cluber.crypto.iv", "").getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Backend.Fail(400, "Dados do cartão ilegíveis.");
        }
    }

    /** The gateway approves a card number of 13 to 19 digits passing the Luhn check, with a CVV. */
    private static void aprovar(String numero, String cvv) {
        int soma = 0;
        for (int i = 0; i < numero.length(); i++) {
            int d = numero.charAt(numero.length() - 1 - i) - '0';
            soma += (i % 2 == 1) ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        if (!numero.matches("\\d{13,19}") || soma % 10 != 0 || !cvv.matches("\\d{3,4}")) {
            throw new Backend.Fail(400, "Cartão recusado pela operadora.");
        }
    }

    /** A Pix "copia e cola" code (BR Code: EMV fields with a CRC16 at the end). */
    private static String codigoPix(long id, double valor) {
        String conta = campo("00", "br.gov.bcb.pix") + campo("01", "pagamentos@cluber.com.br");
        String codigo = campo("00", "01") + campo("26", conta) + campo("52", "0000") + campo("53", "986")
                + campo("54", String.format(java.util.Locale.ROOT, "%.2f", valor)) + campo("58", "BR")
                + campo("59", "CLUBER") + campo("60", "SAO PAULO") + campo("62", campo("05", "CLB" + id)) + "6304";
        int crc = 0xFFFF;
        for (byte c : codigo.getBytes(StandardCharsets.US_ASCII)) {
            crc ^= (c & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return codigo + String.format("%04X", crc);
    }

    private static String campo(String id, String valor) {
        return id + String.format("%02d", valor.length()) + valor;
    }
}
