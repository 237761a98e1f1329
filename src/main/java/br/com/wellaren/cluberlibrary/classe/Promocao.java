package br.com.wellaren.cluberlibrary.classe;

import android.content.res.Resources;

import br.com.wellaren.cluberlibrary.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A discount coupon, as the server sends it: a percentage or an amount off, held only for its
 * payment kind and service when it names them (0 = any) and from its minimum value on.
 */
public class Promocao implements Serializable {
    public static final String EXTRA_KEY = Promocao.class.getName();

    private long PromocaoID;
    private String Cupom;
    private String Descricao;
    private boolean Percentual;
    private double Desconto;
    private double ValorMinimo;
    private long TipoPagamentoID;
    private String TipoPagamentoDesc;
    private long ServicoItemID;
    private String ServicoNome;

    public static Promocao decodeJson(String json) {
        return new Gson().fromJson(json, Promocao.class);
    }

    public static List<Promocao> decodeJsonList(String json) {
        return new Gson().fromJson(json, new TypeToken<ArrayList<Promocao>>(){}.getType());
    }

    public long getPromocaoID() {
        return PromocaoID;
    }

    public String getCupom() {
        return Cupom;
    }

    public String getDescricao() {
        return Descricao;
    }

    /**
     * Whether the coupon holds for the payment kind, service and value given; what is not yet
     * known (0) is not checked.
     */
    public boolean isValido(long tipoPagamentoID, long servicoItemID, double valor) {
        return getMsgAlertaResId(tipoPagamentoID, servicoItemID, valor) == 0;
    }

    /**
     * Why the coupon does not hold for the payment kind, service and value given; null when it
     * does.
     */
    public String getMsgAlerta(Resources resources, long tipoPagamentoID, long servicoItemID, double valor) {
        int resId = getMsgAlertaResId(tipoPagamentoID, servicoItemID, valor);
        if (resId == R.string.msg_promocao_alerta_pagamento) {
            return resources.getString(resId, TipoPagamentoDesc);
        } else if (resId == R.string.msg_promocao_alerta_servico) {
            return resources.getString(resId, ServicoNome);
        } else if (resId != 0) {
            return resources.getString(resId, valorText(resources, ValorMinimo));
        }
        return null;
    }

    private int getMsgAlertaResId(long tipoPagamentoID, long servicoItemID, double valor) {
        if (TipoPagamentoID > 0 && tipoPagamentoID > 0 && TipoPagamentoID != tipoPagamentoID) {
            return R.string.msg_promocao_alerta_pagamento;
        }
        if (ServicoItemID > 0 && servicoItemID > 0 && ServicoItemID != servicoItemID) {
            return R.string.msg_promocao_alerta_servico;
        }
        if (valor > 0 && valor < ValorMinimo) {
            return R.string.msg_promocao_alerta_valor_minimo;
        }
        return 0;
    }

    /**
     * The amount taken off the service's value, never more than the value.
     */
    public double getValorDesconto(CalculoServicoItem objCalculoServicoItem) {
        double valor = objCalculoServicoItem.getValorTotal();
        return Math.min(valor, Percentual ? Math.round(valor * Desconto) / 100.0 : Desconto);
    }

    /**
     * The service's value with the discount.
     */
    public String getTextDesconto(Resources resources, CalculoServicoItem objCalculoServicoItem) {
        return resources.getString(R.string.promocao_valor_com_desconto,
                valorText(resources, objCalculoServicoItem.getValorTotal() - getValorDesconto(objCalculoServicoItem)));
    }

    /**
     * The coupon and what it takes off.
     */
    public String getTextDescontoComplemento(Resources resources, CalculoServicoItem objCalculoServicoItem) {
        return resources.getString(R.string.promocao_desconto_complemento, Cupom,
                valorText(resources, getValorDesconto(objCalculoServicoItem)));
    }

    private static String valorText(Resources resources, double valor) {
        return resources.getString(R.string.valor, resources.getString(R.string.moeda), valor);
    }
}
