/*
 * Holds one vehicle type's id, description and pin image, which arrives as a Base64 string.
 * createPinBitmap decodes that string into a Bitmap, and getPinBitmap then scales it to a square
 * of the requested size. @Keep stops the code shrinker from removing or renaming the class.
 */
package br.com.wellaren.cluberlibrary.classe;

import android.graphics.Bitmap;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import br.com.wellaren.cluberlibrary.util.FotoUtil;

@Keep
public class TipoVeiculo {

    private long TipoVeiculoID;
    private String TipoVeiculoDesc;
    private String Pin;
    private String PinBase64;
    private Bitmap PinBitmap;

    public long getTipoVeiculoID() {
        return TipoVeiculoID;
    }

    public String getTipoVeiculoDesc() {
        return TipoVeiculoDesc;
    }

    public String getPin() {
        return Pin;
    }

    /**
     * PinBitmap stays null until createPinBitmap has run. Any exception from the resize is printed
     * and null is returned instead.
     */
    public Bitmap getPinBitmap(int size) {
        try {
            return FotoUtil.resizeScaled(PinBitmap, size, size);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getPinBase64() {
        return PinBase64;
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out PinBase64 and the decoded bitmap, so the output stays short.
        return "TipoVeiculo{" +
                "TipoVeiculoID=" + TipoVeiculoID +
                ", TipoVeiculoDesc='" + TipoVeiculoDesc + '\'' +
                ", Pin='" + Pin + '\'' +
                '}';
    }

    public void createPinBitmap() {
        PinBitmap = FotoUtil.getBitmapFromBase64String(PinBase64);
    }
}
