/*
 * Lets the user pick a scheduling date and time and returns it to the caller only if it falls
 * inside the allowed window. onCreate reads an optional starting date from the intent and the
 * maximum number of days from the app's shared preferences. It fixes the minimum lead time at 10
 * minutes and shows or hides one rule label per limit. The OK handler parses the text field and
 * checks the minimum first, then the maximum. Only when both pass does it send the Date back with
 * RESULT_OK.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;
import java.util.Date;

public class DataAgendamentoActivity extends BaseActivity {
    private static final String TAG = DataAgendamentoActivity.class.getSimpleName();
    public static final String EXTRA_DATA_AGENDAMENTO = "EXTRA_DATA_AGENDAMENTO";

    private Activity activity;
    private EditText editDataAgendamento;
    private Button btnOK;
    private Button btnCancelar;
    private TextView textRegraMinima;
    private TextView textRegraMaxima;
    private TextInputLayout textInputDataAgendamento;
    /**
     * Minimum lead time in minutes; a value of 0 or less turns off both the rule label and the
     * minimum check.
     */
    private int MinimoMinutosAgendamento;
    /**
     * Maximum number of days ahead; a value of 0 or less turns off both the rule label and the
     * maximum check.
     */
    private int MaximoDiasAgendamento;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_data_agendamento);
        activity = this;
        Intent intent = getIntent();
        Date dataAgendamento = (Date) intent.getSerializableExtra(DataAgendamentoActivity.EXTRA_DATA_AGENDAMENTO);
        editDataAgendamento = findViewById(R.id.data_agendamento_edit_data);
        btnOK = findViewById(R.id.data_agendamento_btn_ok);
        btnCancelar = findViewById(R.id.data_agendamento_btn_cancelar);
        textRegraMinima = findViewById(R.id.data_agendamento_text_regra_minima);
        textRegraMaxima = findViewById(R.id.data_agendamento_text_regra_maxima);
        textInputDataAgendamento = findViewById(R.id.data_agendamento_textInput_data);
        editDataAgendamento.setOnClickListener(editDataAgendamentoClickListener);
        btnOK.setOnClickListener(btnOKClickListener);
        btnCancelar.setOnClickListener(btnCancelarClickListener);


        SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        // A missing key yields 0, so with no stored setting the maximum rule is hidden and never
        // enforced.
        MaximoDiasAgendamento = sharedPreferences.getInt("MAXIMO_DIAS_AGENDAMENTO", 0);
        MinimoMinutosAgendamento = 10;

        if (MaximoDiasAgendamento > 0) {
            textRegraMaxima.setVisibility(View.VISIBLE);
            textRegraMaxima.setText(getString(R.string.data_agendamento_msg_data_maxima, MaximoDiasAgendamento));
        } else {
            textRegraMaxima.setVisibility(View.GONE);
        }

        if (MinimoMinutosAgendamento > 0) {
            textRegraMinima.setVisibility(View.VISIBLE);
            textRegraMinima.setText(getString(R.string.data_agendamento_msg_data_minima, MinimoMinutosAgendamento));
        } else {
            textRegraMinima.setVisibility(View.GONE);
        }

        // With a starting date, the field is pre-filled in the same pattern the picker writes, and
        // the picker opens at once through the click listener.
        if (dataAgendamento != null) {
            editDataAgendamento.setText(AppUtil.formatDateTime(dataAgendamento, "dd/MM/yyyy HH:mm"));
            editDataAgendamento.performClick();
        }
    }

    private View.OnClickListener editDataAgendamentoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears any earlier validation error so a new pick starts from a clean field.
            textInputDataAgendamento.setError(null);
            textInputDataAgendamento.setErrorEnabled(false);
            AppUtil.showDateTimePicker(activity, editDataAgendamento);
        }
    };

    private View.OnClickListener btnOKClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty field makes OK do nothing, so the screen stays open until a date is chosen.
            if (!editDataAgendamento.getText().toString().isEmpty()) {
                Date today = Calendar.getInstance().getTime();
                Date dataAgendamento = AppUtil.parseDateTime(String.valueOf(editDataAgendamento.getText()));
                long diffInMilli = dataAgendamento.getTime() - today.getTime();
                // Integer division truncates, so 9 min 59 s ahead gives 9, which is under the
                // minimum of 10 and rejected. Past dates give negative values and are always
                // rejected while the minimum is above 0.
                long diffInMinutes = diffInMilli / 1000 / 60;
                boolean isMinimaInvalida = (MinimoMinutosAgendamento > 0 && diffInMinutes < MinimoMinutosAgendamento);
                boolean isMaximaInvalida = false;
                if (isMinimaInvalida) {
                    textInputDataAgendamento.setError(getString(R.string.data_agendamento_msg_erro_data_minima));
                } else {
                    // The day difference is computed only when the minimum passes, so at most one
                    // error message appears at a time.
                    int diffInDays = AppUtil.getDaysDifference(today, dataAgendamento);
                    // The comparison is strict: with a maximum of 30, a difference of 30 days
                    // passes and 31 fails.
                    isMaximaInvalida = (MaximoDiasAgendamento > 0 && diffInDays > MaximoDiasAgendamento);
                    if (isMaximaInvalida) {
                        textInputDataAgendamento.setError(getString(R.string.data_agendamento_msg_erro_data_maximo));
                    }
                }
                if (!isMinimaInvalida && !isMaximaInvalida) {
                    Intent data = new Intent();
                    // The result uses the same extra key as the input, carrying a Date object
                    // rather than the displayed text.
                    data.putExtra(EXTRA_DATA_AGENDAMENTO, dataAgendamento);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }
    };

    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

}
