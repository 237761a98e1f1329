package br.com.wellaren.cluberlibrary.view;

import android.content.Context;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import br.com.wellaren.cluberlibrary.AppConfig;

import java.text.NumberFormat;

/**
 * A field for a decimal number, typed with a comma or a point; the value set is shown with the
 * locale's decimal separator.
 */
public class NumericEditText extends AppCompatEditText {

    public NumericEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
    }

    public void setNumericValue(double value) {
        NumberFormat format = NumberFormat.getNumberInstance(AppConfig.Defaults.LOCALE);
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(3);
        setText(format.format(value));
    }

    /**
     * The number typed, or 0 when there is none.
     */
    public double getNumericValue() {
        return getNumericValue(0);
    }

    /**
     * The number typed, or the default when there is none.
     */
    public double getNumericValue(double defaultValue) {
        try {
            return Double.parseDouble(getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
